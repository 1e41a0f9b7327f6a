/*
 * Keeps a diagnostics enrollment on the device in step with a server. It records diagnostic
 * events, stores its whole state as one JSON document, and sends one request at a time:
 * enrollment, metadata, an event batch or a deletion. Entry points (startSession, snapshot,
 * delete, recordDiagnostic) take `lock` or post work through postTask, and upload tasks, retries
 * and response callbacks also run under `lock`, so the mutable fields are changed while it is
 * held. scheduleUpload queues performUpload on the scheduler's executor, performUpload hands the
 * request to the client, and the result comes back through handleResponse and releaseRequest,
 * which chains the next upload. The `generation` counter links queued work to the state it began
 * from, and a deletion marker in storage lets an interrupted deletion resume in restoreState.
 */
package app.diagnostics

import app.profile.ProfileMigrator
import app.routing.InvalidArgumentException
import app.subscription.InvalidInputException as SubscriptionInvalidInputException
import app.subscription.SubscriptionProfiles
import app.subscription.jsonNumberEquals
import store.DiagnosticsStore
import app.diagnostics.TaskHolder as ServiceHolder
import app.diagnostics.ScanFrame as DiagnosticKind
import app.diagnostics.Protocol as DiagnosticReason
import app.diagnostics.CaptureState as ExitReason
import dns.LongList as EventDetails
import app.diagnostics.EncodedPayload as HttpResponse
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * storage.target is always cast to DiagnosticsStore and scheduler.primary to
 * ScheduledExecutorService, so both holders must carry those types.
 */
internal class DiagnosticsManager(
    val storage: ProfileMigrator,
    val dispatcher: DiagnosticsClient,
    val credentialSource: () -> DiagnosticMetadata,
    val scheduler: ServiceHolder,
) {
    /**
     * Time of the last successful metadata or enrollment upload; performUpload sends events only
     * while this is less than 60 seconds old.
     */
    var metadataUploadedAt: Long? = null
    var lastUploadedAt: Long? = null
    /**
     * Set from the enrollment response; snapshot reports it only while diagnostics are enabled.
     */
    var supportCode: String? = null
    /**
     * Wire value of the last status passed to applyStatus. restoreState reads "serverRejected"
     * from it to pick the blocked status, and scheduleUpload stops deletion attempts while it is
     * set.
     */
    var failureStatus: String? = null
    /**
     * Installation id and client secret. startSession creates it, performUpload requires it, and
     * every request except enrollment sends it as authorization.
     */
    var credential: AndroidDiagnosticCredential? = null
    var uploadedMetadata: DiagnosticMetadata? = null
    /**
     * A diagnostic kept while the user could still be asked to enroll; snapshot exposes its id as
     * promptIdentifier, and pruneExpired drops it after 15 minutes.
     */
    var pendingCredential: PendingEntry? = null
    /**
     * Non-null from the moment an upload is queued until releaseRequest sees the matching token;
     * blocks new uploads and callback draining meanwhile.
     */
    var inFlightToken: Any? = null
    /**
     * Request currently being prepared or sent; its primary is the cancellation flag and its
     * secondary the list of cancel actions that cancelRequest runs.
     */
    var activeRequest: ServiceHolder? = null
    /**
     * Cancels the scheduled retry future; scheduleRetryTask keeps at most one.
     */
    var retryTask: (() -> Unit)? = null
    /**
     * Set as soon as restoreState begins, even if it then fails; scheduleUpload does nothing until
     * then.
     */
    var loaded = false
    var active = false
    /**
     * Blocks new sessions, recorded events and normal uploads; stays true during a pending
     * deletion, whose uploads scheduleUpload still allows.
     */
    var suspended = false
    var pendingDeletion = false
    var deletionRequested = false
    /**
     * Bumped only by cancelRequest; tasks capture it and do nothing if it changed before they run.
     */
    var generation = 0
    /**
     * Retry count since the last success or new session; at 6, scheduleUpload and
     * scheduleRetryTask stop.
     */
    var failureCount = 0
    var nextAttemptAt: Long? = null
    var registered = false
    var promptSuppressed = false
    var consentAcceptedAt: Long? = null
    val credentialFactory: () -> AndroidDiagnosticCredential = DiagnosticsCodec::newCredential
    /**
     * Jitter source in [0.75, 1.25); scheduleRetry also clamps it into 0.75..1.25.
     */
    val backoffPolicy: () -> Double = { 0.75 + random.nextDouble() * 0.5 }
    val enabledByConfig = true
    val lock = Any()
    /**
     * Copy-on-write so listeners can be added or removed while notifyListeners iterates.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    val pendingCallbacks = ArrayList<() -> Unit>()
    /**
     * Upper bound on events per upload; halved after a 413 response and never below 1.
     */
    var batchSize = 20
    /**
     * Holds "disabled", "enabled", "blocked" or "pendingDeletion", the only values restoreState
     * accepts.
     */
    var mode = "disabled"
    /**
     * Unsent events, oldest first; trimEvents drops from the front.
     */
    val events = ArrayList<DiagnosticEvent>()
    /**
     * Maps diagnosticKey values to the time recorded; while a key is present, recordDiagnostic
     * ignores repeats of that kind and reason.
     */
    val recentAttempts = LinkedHashMap<String, Long>()
    val promptDeclines = LinkedHashMap<String, Long>()
    var status = EnrollmentStatus.DISABLED

    /**
     * Puts the manager into a failure status. Outside a pending deletion, mode becomes "blocked",
     * which stops scheduleUpload until a new session. keepEvents false discards the queue, as for
     * authorization errors. If persisting fails, the status becomes STORAGE_ERROR instead of
     * value.
     */
    fun applyStatus(value: EnrollmentStatus, keepEvents: Boolean) {
        status = value
        failureStatus = value.dartName
        if (!pendingDeletion) mode = "blocked"
        if (!keepEvents) events.clear()
        runCatching { persistState() }.onFailure { handleStorageError() }
    }

    /**
     * Starts a fresh enrollment. It does nothing unless mode is "disabled", so calling it while
     * enabled or blocked has no effect.
     */
    fun startSession(entry: PendingEntry?) = synchronized(lock) {
        if (enabledByConfig && !suspended && !pendingDeletion && mode == "disabled" && status != EnrollmentStatus.STORAGE_ERROR) {
            try {
                // Captured before the metadata fetch, so a cancelRequest or suspension during
                // credentialSource.get() makes the session be discarded.
                val generation = generation
                val metadata = credentialSource()
                if (!suspended && generation == this.generation) {
                    // A new credential and cleared registration fields make the next upload an
                    // enrollment.
                    credential = credentialFactory()
                    consentAcceptedAt = System.currentTimeMillis()
                    registered = false
                    supportCode = null
                    uploadedMetadata = null
                    metadataUploadedAt = null
                    lastUploadedAt = null
                    failureStatus = null
                    promptSuppressed = false
                    mode = "enabled"
                    events.clear()
                    // The entry becomes the first queued event, carrying the metadata just
                    // fetched.
                    if (entry != null) {
                        events.add(
                            DiagnosticEvent(
                                DiagnosticsCodec.randomUuid(),
                                entry.attemptId,
                                entry.timestampMs,
                                entry.source as DiagnosticKind,
                                entry.profile as DiagnosticReason,
                                entry.callback as ExitReason,
                                metadata,
                                entry.timeoutMs as Long?,
                                entry.hwid as EventDetails?,
                                entry.stats as DiagnosticsReport?,
                            ),
                        )
                    }
                    // Persisted before switching to ENROLLING; if it throws, the catch below sets
                    // STORAGE_ERROR and no upload is scheduled.
                    persistState()
                    if (!suspended && generation == this.generation) {
                        failureCount = 0
                        nextAttemptAt = null
                        status = EnrollmentStatus.ENROLLING
                        scheduleUpload()
                        notifyListeners()
                    }
                }
            } catch (_: Throwable) {
                handleStorageError()
            }
        }
    }

    /**
     * Both windows are 15 minutes (900,000 ms), and a time later than now also counts as expired.
     * Example: an entry at 1,000,000 with now at 1,900,001 is 900,001 ms old and is removed.
     */
    fun pruneExpired() {
        val now = System.currentTimeMillis()
        pendingCredential?.let { if (now < it.timestampMs || now - it.timestampMs > 15L * 60L * 1000L) pendingCredential = null }
        recentAttempts.entries.removeAll { now < it.value || now - it.value > 15L * 60L * 1000L }
    }

    /**
     * STORAGE_ERROR stops startSession, scheduleUpload and recording, which all check for it;
     * cancelRequest bumps generation so in-flight results are ignored.
     */
    fun handleStorageError() {
        status = EnrollmentStatus.STORAGE_ERROR
        pendingCredential = null
        events.clear()
        cancelRequest()
        notifyListeners()
    }

    /**
     * Runs after every upload attempt, whether it succeeded, failed or returned early. The
     * identity checks keep a late callback from clearing a newer request's fields. It then chains
     * the next upload: a deletion keeps trying, and an enabled manager keeps sending while events
     * remain.
     */
    fun releaseRequest(token: Any?, request: ServiceHolder) {
        if (activeRequest === request) activeRequest = null
        if (inFlightToken === token) inFlightToken = null
        if (pendingDeletion || (mode == "enabled" && events.isNotEmpty())) scheduleUpload()
        notifyListeners()
        drainCallbacks()
    }

    /**
     * Two-phase local wipe. The marker is written as true before resetState, so if the process
     * stops in between, restoreState sees true and runs this again; the marker is cleared only
     * after the reset. Without deletionRequested it throws straight into the storage-error path.
     */
    fun clearStorage() {
        val storage = storage
        try {
            if (!deletionRequested) throw InvalidInputException("diagnostics_storage")
            (storage.target as DiagnosticsStore).writeDeletionMarker(true)
            resetState()
            (storage.target as DiagnosticsStore).clearDeletionMarker()
            pendingDeletion = false
            deletionRequested = false
            suspended = false
            status = EnrollmentStatus.DISABLED
        } catch (_: Throwable) {
            handleStorageError()
        }
    }

    /**
     * True only when idle and not enrolled; gates both prompt capture in recordDiagnostic and
     * promptIdentifier in snapshot.
     */
    fun canRegister(): Boolean =
        enabledByConfig &&
            active &&
            mode == "disabled" &&
            !promptSuppressed &&
            !suspended &&
            !pendingDeletion &&
            status == EnrollmentStatus.DISABLED

    fun snapshot(): AndroidDiagnosticsSnapshot = synchronized(lock) {
        // Pruning first keeps an expired prompt out of the snapshot.
        pruneExpired()
        val enabled = enabledByConfig &&
            mode == "enabled" &&
            !suspended &&
            !pendingDeletion &&
            status != EnrollmentStatus.STORAGE_ERROR
        AndroidDiagnosticsSnapshot(
            enabled = enabled,
            pendingDeletion = pendingDeletion,
            status = if (!enabledByConfig && status != EnrollmentStatus.STORAGE_ERROR) EnrollmentStatus.NOT_CONFIGURED else status,
            queuedCount = events.size,
            supportCode = if (enabled) supportCode else null,
            lastUploadedAt = lastUploadedAt,
            consentPromptId = if (canRegister()) pendingCredential?.id else null,
        )
    }

    fun handleResponse(
        generation: Int,
        request: ServiceHolder,
        kind: String,
        credential: AndroidDiagnosticCredential,
        metadata: DiagnosticMetadata?,
        selected: List<DiagnosticEvent>,
        response: HttpResponse,
    ) {
        // Drops responses from an older generation, after deactivation, or for a cancelled
        // request; the caller still runs releaseRequest.
        if (generation != this.generation || !active || (request.primary as AtomicBoolean).get()) return
        val code = response.version
        val body = response.bytes
        if (code == 200) {
            try {
                when (kind) {
                    "events" -> {
                        // Only ids the server acknowledged are removed; the rest of the batch
                        // stays queued for the next upload.
                        val accepted = DiagnosticsCodec.parseAckEvents(selected, body)
                        events.removeAll { it.eventId in accepted }
                        lastUploadedAt = System.currentTimeMillis()
                        persistState()
                    }
                    "metadata" -> {
                        DiagnosticsCodec.verifyOk(body)
                        uploadedMetadata = metadata
                        metadataUploadedAt = System.currentTimeMillis()
                        persistState()
                    }
                    "enrollment" -> {
                        // The reply is parsed against this credential's installationId; once
                        // registered, later uploads send metadata or events.
                        supportCode = DiagnosticsCodec.parseRegistration(credential.installationId, body)
                        registered = true
                        uploadedMetadata = metadata
                        metadataUploadedAt = System.currentTimeMillis()
                        persistState()
                    }
                    "deletion" -> {
                        // The server confirmed deletion, so the local wipe may run.
                        DiagnosticsCodec.verifyOk(body)
                        deletionRequested = true
                        clearStorage()
                    }
                }
                // Any success resets backoff.
                failureCount = 0
                nextAttemptAt = null
                // READY is set only while enabled; after a deletion, clearStorage has already set
                // DISABLED.
                if (!pendingDeletion && mode == "enabled") status = EnrollmentStatus.READY
            } catch (error: Throwable) {
                // Parse or validation errors count as a server rejection and keep the events; any
                // other failure, such as persisting, becomes a storage error.
                if (error is InvalidInputException || error is SubscriptionInvalidInputException || error is InvalidArgumentException) {
                    applyStatus(EnrollmentStatus.SERVER_REJECTED, true)
                } else {
                    handleStorageError()
                }
            }
        } else if (code == 401 || code == 410 || (code == 409 && kind != "events")) {
            applyStatus(EnrollmentStatus.AUTHORIZATION_ERROR, false)
        } else if (code == 408 || code == 425 || code == 429 || code >= 500) {
            scheduleRetry(response.timestamp)
        } else if (kind == "events" && code == 413 && selected.size > 1) {
            batchSize = max(1, selected.size / 2)
            status = EnrollmentStatus.READY
        } else {
            applyStatus(EnrollmentStatus.SERVER_REJECTED, true)
        }
    }

    /**
     * Bumping generation makes queued uploads, retries and response callbacks from before this
     * call do nothing, and retryTask cancels the scheduled future. compareAndSet sets the
     * cancellation flag once. The cancel actions are copied and cleared under the list's own lock,
     * which performUpload also takes, so each action runs at most once; failures inside them are
     * ignored.
     */
    fun cancelRequest() {
        generation++
        retryTask?.invoke()
        retryTask = null
        val request = activeRequest
        if (request != null && (request.primary as AtomicBoolean).compareAndSet(false, true)) {
            @Suppress("UNCHECKED_CAST")
            val callbacks = request.secondary as ArrayList<() -> Unit>
            val pending = synchronized(callbacks) {
                callbacks.toList().also { callbacks.clear() }
            }
            pending.forEach { cancel -> runCatching { cancel() } }
        }
    }

    /**
     * Every early exit drains waiting callbacks. Uploads need an active, loaded manager with
     * nothing in flight, no storage error, fewer than 6 failures and mode not "blocked".
     */
    fun scheduleUpload() {
        if (!active || !enabledByConfig || !loaded || inFlightToken != null || status == EnrollmentStatus.STORAGE_ERROR || failureCount >= 6 || mode == "blocked") {
            drainCallbacks()
            return
        }
        val attemptAt = nextAttemptAt
        // Before the backoff time, only make sure a retry timer exists.
        if (attemptAt != null && System.currentTimeMillis() < attemptAt) {
            scheduleRetryTask()
            drainCallbacks()
            return
        }
        // A pending deletion proceeds even while suspended, but stops once a failure status is
        // recorded; otherwise mode must be "enabled" and not suspended.
        if ((pendingDeletion && failureStatus != null) || (!pendingDeletion && (mode != "enabled" || suspended))) {
            drainCallbacks()
            return
        }
        val generation = generation
        // The token is set before posting, so another call while the task is still queued returns
        // early.
        val token = Any().also { inFlightToken = it }
        (scheduler.primary as ScheduledExecutorService).execute {
            synchronized(lock) { performUpload(generation, token) }
        }
    }

    fun notifyListeners() {
        listeners.forEach { listener -> scheduler.notifyListener(listener) }
    }

    /**
     * Rewrites the whole state each time. Above 160 KiB (163,840 UTF-8 bytes) it throws before
     * writing, leaving the stored copy unchanged; callers catch this as a storage error.
     * schemaVersion 3 must match what restoreState checks.
     */
    fun persistState() {
        val map = LinkedHashMap<String, Any?>()
        map["schemaVersion"] = 3L
        map["mode"] = mode
        map["promptSuppressed"] = promptSuppressed
        if (promptDeclines.isNotEmpty()) map["promptDeclines"] = LinkedHashMap(promptDeclines)
        map["registered"] = registered
        map["consentAcceptedAt"] = consentAcceptedAt
        map["supportCode"] = supportCode
        map["lastUploadedAt"] = lastUploadedAt
        map["metadataUploadedAt"] = metadataUploadedAt
        map["uploadedMetadata"] = uploadedMetadata?.toMap()
        map["failureStatus"] = failureStatus
        // The credential is stored because restoreState needs it to resume a pending deletion
        // after a restart.
        map["credential"] = credential?.let { mapOf("installationId" to it.installationId, "clientSecret" to it.token) }
        map["events"] = events.map(DiagnosticEvent::toMap)
        val raw = SubscriptionProfiles.toJsonString(map)
        if (SubscriptionProfiles.utf8ByteLength(raw) > 160L * 1024) throw InvalidInputException("diagnostics_storage")
        (storage.target as DiagnosticsStore).writeState(raw)
    }

    /**
     * Order matters: future-dated events and repeated ids go first, keeping the first copy of each
     * id. Then the oldest are dropped down to 200 events, then until the events JSON fits in 128
     * KiB (131,072 bytes), re-encoding after each removal. Example: 205 valid events lose their 5
     * oldest. State is persisted only if something was removed.
     */
    fun trimEvents() {
        val now = System.currentTimeMillis()
        val before = events.size
        val seen = HashSet<String>()
        // Drops events stamped in the future and repeated ids.
        events.removeAll { it.occurredAt > now || !seen.add(it.eventId) }
        while (events.size > 200) events.removeAt(0)
        while (events.isNotEmpty() && SubscriptionProfiles.utf8ByteLength(SubscriptionProfiles.toJsonString(events.map(DiagnosticEvent::toMap))) > 128L * 1024) events.removeAt(0)
        if (before != events.size) persistState()
    }

    /**
     * Flushes callbacks only when no request is in flight, handing each to the scheduler's
     * notifier.
     */
    fun drainCallbacks() {
        if (inFlightToken != null || pendingCallbacks.isEmpty()) return
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach(scheduler::notifyListener)
    }

    @Suppress("UNCHECKED_CAST")
    fun restoreState() {
        loaded = true
        try {
            val marker = (storage.target as DiagnosticsStore).readDeletionMarker()
            if (marker == true) {
                pendingDeletion = true
                suspended = true
                deletionRequested = true
                clearStorage()
                return
            }
            val raw = (storage.target as DiagnosticsStore).readState()
            // Same 160 KiB limit that persistState enforces.
            if (raw != null && SubscriptionProfiles.utf8ByteLength(raw) > 160L * 1024) throw InvalidInputException("diagnostics_storage")
            events.clear()
            if (raw == null) {
                // A deletion marker without stored state is inconsistent.
                if (marker == false) throw InvalidInputException("diagnostics_storage")
                mode = "disabled"
                promptSuppressed = false
                credential = null
                status = EnrollmentStatus.DISABLED
                return
            }
            val parsed = SubscriptionProfiles.parseJsonValue(raw)
            // Anything but a map with schema 3 and a known mode is treated as corrupt.
            if (parsed !is Map<*, *> ||
                !parsed["schemaVersion"].jsonNumberEquals(3L) ||
                parsed["mode"] !in listOf<Any?>("disabled", "enabled", "blocked", "pendingDeletion")
            ) {
                throw InvalidInputException("diagnostics_storage")
            }
            mode = parsed["mode"] as String
            promptSuppressed = parsed["promptSuppressed"] == true
            promptDeclines.clear()
            val declines = parsed["promptDeclines"] as? Map<*, *>
            if (declines != null) {
                for ((key, value) in declines) {
                    // Malformed decline entries are skipped; at most 16 are kept, with keys up to
                    // 80 characters.
                    if (key is String && key.length <= 80 && value is Long && promptDeclines.size < 16) promptDeclines[key] = value
                }
            }
            registered = parsed["registered"] == true
            // These casts throw on a wrong type, which lands in the catch below as a storage
            // error.
            consentAcceptedAt = parsed["consentAcceptedAt"] as Long?
            supportCode = parsed["supportCode"] as String?
            metadataUploadedAt = parsed["metadataUploadedAt"] as Long?
            lastUploadedAt = parsed["lastUploadedAt"] as Long?
            failureStatus = parsed["failureStatus"] as String?
            val metadataMap = parsed["uploadedMetadata"]
            uploadedMetadata = if (metadataMap != null) DiagnosticMetadata.fromMap(metadataMap as Map<String, Any?>) else null
            val credentialMap = parsed["credential"]
            credential = if (credentialMap != null) {
                credentialMap as Map<*, *>
                AndroidDiagnosticCredential(credentialMap["installationId"] as String, credentialMap["clientSecret"] as String)
            } else {
                null
            }
            // Either a false marker or a stored "pendingDeletion" mode resumes deletion. A
            // credential is required, and the marker and state are rewritten so both agree.
            pendingDeletion = marker == false || mode == "pendingDeletion"
            if (pendingDeletion) {
                suspended = true
                promptSuppressed = true
                mode = "pendingDeletion"
                if (credential == null) throw InvalidInputException("diagnostics_storage")
                (storage.target as DiagnosticsStore).writeDeletionMarker(false)
                persistState()
                status = EnrollmentStatus.PENDING_DELETION
                return
            }
            // A disabled state keeps no credential or registration.
            if (mode == "disabled") {
                credential = null
                registered = false
                supportCode = null
                status = EnrollmentStatus.DISABLED
                return
            }
            val acceptedAt = consentAcceptedAt
            val code = supportCode
            // An enabled or blocked state needs a credential, a consent time between 1 and
            // 9007199254740991, and, once registered, a support code that passes isValidCode.
            if (credential != null && acceptedAt != null && acceptedAt >= 1L && acceptedAt <= 9007199254740991L &&
                (!registered || (code != null && DiagnosticsCodec.isValidCode(code, DiagnosticsCodec.supportCodeFormat, 17)))
            ) {
                val stored = parsed["events"]
                // The same 200-event and 128 KiB limits that trimEvents keeps.
                if (stored !is List<*> || stored.size > 200 || SubscriptionProfiles.utf8ByteLength(SubscriptionProfiles.toJsonString(stored)) > 128L * 1024) {
                    throw InvalidInputException("diagnostics_storage")
                }
                events.addAll(stored.map { DiagnosticEvent.fromMap(it as Map<String, Any?>) })
                // Blocked state maps back through failureStatus; otherwise registration decides
                // between READY and ENROLLING.
                status = if (mode == "blocked") {
                    if (failureStatus == "serverRejected") EnrollmentStatus.SERVER_REJECTED else EnrollmentStatus.AUTHORIZATION_ERROR
                } else if (registered) {
                    EnrollmentStatus.READY
                } else {
                    EnrollmentStatus.ENROLLING
                }
                // Drops future-dated or duplicate stored events and persists if any were removed.
                trimEvents()
                return
            }
            throw InvalidInputException("diagnostics_storage")
        } catch (_: Throwable) {
            // On any failure, an existing marker keeps the deletion pending and suspended; if the
            // marker cannot be read at all, the manager is only suspended.
            try {
                if ((storage.target as DiagnosticsStore).readDeletionMarker() != null) {
                    pendingDeletion = true
                    suspended = true
                }
            } catch (_: Throwable) {
                suspended = true
            }
            handleStorageError()
        }
    }

    /**
     * Counts the failure and sets nextAttemptAt to the larger of jittered exponential backoff and
     * the server's Retry-After.
     */
    fun scheduleRetry(retryAfterSeconds: Long?) {
        failureCount += 1
        val value = backoffPolicy()
        val random = if (!value.isInfinite() && !value.isNaN()) value.coerceIn(0.75, 1.25) else 1.0
        // 1 shl min(n, 8) seconds: n=1 gives 2 s, n=3 gives 8 s, and n of 8 or more gives 256 s,
        // below the 300 cap; the result is then scaled by the jitter.
        val exponential = (min(300L, 1L shl min(failureCount, 8)) * 1000L * random).roundToLong()
        // Retry-After is clamped to 0..86,400 s. Example: failureCount 3 with jitter 1.1 gives
        // 8,800 ms; a Retry-After of 30 gives 30,000 ms, so the wait is 30 s.
        val minimum = (retryAfterSeconds ?: 0L).coerceIn(0L, 24L * 60L * 60L) * 1000L
        nextAttemptAt = System.currentTimeMillis() + max(exponential, minimum)
        status = if (pendingDeletion) EnrollmentStatus.PENDING_DELETION else EnrollmentStatus.WAITING_FOR_NETWORK
        scheduleRetryTask()
        notifyListeners()
    }

    /**
     * Two steps. Under the lock it suspends, drops the prompt and cancels the current request at
     * once so nothing new is sent. requestDeletion then runs later on the scheduler thread, and
     * onComplete runs after it, still under the lock.
     */
    fun delete(onComplete: () -> Unit) {
        synchronized(lock) {
            suspended = true
            pendingCredential = null
            cancelRequest()
            notifyListeners()
        }
        postTask {
            requestDeletion()
            onComplete()
        }
    }

    /**
     * Loads state first if needed. With nothing enrolled and nothing pending, only a local reset
     * is done.
     */
    fun requestDeletion() {
        if (!loaded) restoreState()
        suspended = true
        promptSuppressed = true
        events.clear()
        if (credential == null && !pendingDeletion && mode == "disabled" && status != EnrollmentStatus.STORAGE_ERROR) {
            try {
                resetState()
                suspended = false
                status = EnrollmentStatus.DISABLED
                notifyListeners()
            } catch (_: Throwable) {
                handleStorageError()
            }
            return
        }
        // Otherwise, deletion on the server is needed, starting with a clean backoff.
        pendingDeletion = true
        mode = "pendingDeletion"
        failureStatus = null
        failureCount = 0
        nextAttemptAt = null
        try {
            (storage.target as DiagnosticsStore).writeDeletionMarker(false)
            if (credential == null) {
                // Without a credential in memory, the stored state is reloaded. restoreState sees
                // the false marker and either recovers the stored credential into pending deletion
                // or ends in STORAGE_ERROR.
                restoreState()
                if (status == EnrollmentStatus.STORAGE_ERROR) return
                failureStatus = null
            }
            persistState()
            status = EnrollmentStatus.PENDING_DELETION
            scheduleUpload()
            notifyListeners()
        } catch (_: Throwable) {
            handleStorageError()
        }
    }

    /**
     * Does nothing if a timer already exists, no attempt time is set, the failure limit is
     * reached, or the manager is inactive. A past-due time gives a delay of 0.
     */
    fun scheduleRetryTask() {
        val attemptAt = nextAttemptAt
        if (!active || failureCount >= 6 || attemptAt == null || retryTask != null) return
        val generation = generation
        val delay = (attemptAt - System.currentTimeMillis()).coerceAtLeast(0L)
        val onRetry: () -> Unit = {
            synchronized(lock) {
                // A cancelRequest since scheduling makes this a no-op. retryTask is cleared before
                // scheduleUpload so that call can set a new timer.
                if (generation == this.generation) {
                    retryTask = null
                    scheduleUpload()
                }
            }
        }
        val future = (scheduler.primary as ScheduledExecutorService)
            .schedule(Runnable { onRetry() }, delay, TimeUnit.MILLISECONDS)
        // Cancels without interrupting a retry that has already started.
        retryTask = { future.cancel(false) }
    }

    /**
     * Builds exactly one request under the lock. With pendingDeletion it sends DELETE
     * /installation. Until registered it sends the enrollment POST /installations. After that it
     * sends an events batch or a metadata PUT. Every exit calls releaseRequest, directly or
     * through onResult.
     */
    fun performUpload(generation: Int, token: Any?) {
        val request = ServiceHolder(8)
        activeRequest = request
        var selected: List<DiagnosticEvent> = emptyList()
        var credential: AndroidDiagnosticCredential
        var kind: String
        var method: String
        var endpoint: String
        var body: String?
        var metadata: DiagnosticMetadata?
        try {
            // A missing credential goes to the catch below and backs off.
            credential = this.credential ?: throw InvalidInputException("diagnostics_storage")
            if (pendingDeletion) {
                status = EnrollmentStatus.PENDING_DELETION
                method = "DELETE"
                endpoint = "/installation"
                metadata = null
                body = null
                kind = "deletion"
            } else {
                val currentMetadata = credentialSource()
                metadata = currentMetadata
                // Checked after the metadata fetch, so a cancel or suspend during the fetch stops
                // this upload.
                if (generation != this.generation || suspended || !active) {
                    releaseRequest(token, request)
                    return
                }
                val previousMetadata = uploadedMetadata
                val previousUploadAt = metadataUploadedAt
                if (!registered) {
                    kind = "enrollment"
                    method = "POST"
                    endpoint = "/installations"
                    body = DiagnosticsCodec.buildConsentPayload(credential, currentMetadata, consentAcceptedAt!!)
                    status = EnrollmentStatus.ENROLLING
                } else {
                    // Events are sent only once the current metadata was uploaded within the last minute.
                    var uploadEvents = false
                    if (previousMetadata != null) {
                        val currentJson = StringBuilder()
                        SubscriptionProfiles.appendJson(currentJson, currentMetadata.toMap())
                        val previousJson = StringBuilder()
                        SubscriptionProfiles.appendJson(previousJson, previousMetadata.toMap())
                        // Metadata counts as current when its JSON encoding matches the last
                        // upload. Example: unchanged and uploaded 45 s ago sends events; 61 s ago
                        // sends a metadata PUT first, whose success lets releaseRequest queue the
                        // events.
                        uploadEvents = currentJson.toString() == previousJson.toString() &&
                            previousUploadAt != null &&
                            System.currentTimeMillis() - previousUploadAt < 60_000L
                    }
                    if (uploadEvents) {
                        trimEvents()
                        if (events.isEmpty() || generation != this.generation || suspended || !active) {
                            releaseRequest(token, request)
                            return
                        }
                        kind = "events"
                        method = "POST"
                        var encoded: String? = null
                        // Greedy batch: events are added from the front up to batchSize, stopping
                        // at the first one that makes buildEventBatch throw. The last successful
                        // encoding is the body; if even the first event fails, the throw below
                        // leads to a retry.
                        for (candidate in events.take(batchSize)) {
                            try {
                                val next = selected + candidate
                                encoded = DiagnosticsCodec.buildEventBatch(next)
                                selected = next
                            } catch (_: Throwable) {
                                break
                            }
                        }
                        if (encoded == null || selected.isEmpty()) throw InvalidInputException("diagnostics_batch")
                        body = encoded
                        status = EnrollmentStatus.UPLOADING
                        endpoint = "/events"
                    } else {
                        kind = "metadata"
                        method = "PUT"
                        endpoint = "/installation"
                        body = DiagnosticsCodec.encodeMetadata(currentMetadata)
                        status = EnrollmentStatus.UPLOADING
                    }
                }
            }
        } catch (_: Throwable) {
            // Any failure while building the request backs off, unless the work is stale or the
            // manager is inactive.
            if (generation == this.generation && active) scheduleRetry(null)
            releaseRequest(token, request)
            return
        }
        notifyListeners()
        val dispatcher = dispatcher
        val path = "/api/v3/diagnostics$endpoint"
        // Enrollment goes without authorization; every other request uses the credential.
        val authorization = if (kind == "enrollment") null else credential
        // Runs under the lock. A response goes to handleResponse; a transport failure retries
        // unless the request is stale or cancelled. releaseRequest always runs last.
        val onResult: (Result<HttpResponse>) -> Unit = { result ->
            synchronized(lock) {
                result.fold(
                    onSuccess = { handleResponse(generation, request, kind, credential, metadata, selected, it) },
                    onFailure = {
                        if (generation == this.generation && active && !(request.primary as AtomicBoolean).get()) scheduleRetry(null)
                    },
                )
                releaseRequest(token, request)
            }
        }
        // A request that fails validation takes the same path as a transport failure, so it backs
        // off.
        val failure = try {
            DiagnosticsClient.validateRequest(method, path, body, authorization)
            null
        } catch (error: Throwable) {
            Result.failure<HttpResponse>(error)
        }
        if (failure != null) {
            onResult(failure)
            return
        }
        // Registering the cancel action under the list lock closes the race with cancelRequest. If
        // the flag is already set, the action is run here instead.
        var cancelledAlready = false
        val finished = AtomicBoolean(false)
        val connection = AtomicReference<HttpURLConnection?>(null)
        // The finished flag lets this run once; it disconnects whatever connection has been stored
        // by then.
        val cancel: () -> Unit = {
            if (finished.compareAndSet(false, true)) connection.get()?.disconnect()
        }
        @Suppress("UNCHECKED_CAST")
        val cancelActions = request.secondary as ArrayList<() -> Unit>
        synchronized(cancelActions) {
            if ((request.primary as AtomicBoolean).get()) {
                cancelledAlready = true
            } else {
                cancelActions.add(cancel)
            }
        }
        if (cancelledAlready) cancel()
        // Sending happens on the client's executor, outside the lock.
        dispatcher.executor.execute {
            dispatcher.perform(method, path, body, authorization, connection, request, finished, onResult)
        }
    }

    /**
     * Runs the task on the scheduler thread under the lock; exceptions are swallowed.
     */
    fun postTask(task: () -> Unit) {
        (scheduler.primary as ScheduledExecutorService).execute {
            runCatching { synchronized(lock) { task() } }
        }
    }

    /**
     * Returns to disabled with the prompt suppressed and persists. A persist failure propagates to
     * the caller, who turns it into a storage error.
     */
    fun resetState() {
        mode = "disabled"
        credential = null
        registered = false
        consentAcceptedAt = null
        supportCode = null
        lastUploadedAt = null
        metadataUploadedAt = null
        uploadedMetadata = null
        failureStatus = null
        events.clear()
        promptSuppressed = true
        persistState()
    }

    companion object {
        @Volatile
        @JvmField
        var instance: DiagnosticsManager? = null

        @JvmField
        val random = SecureRandom()

        /**
         * Records one diagnostic asynchronously. If enrollment is possible, it becomes the pending
         * prompt; if already enabled, it is queued for upload; otherwise it is dropped.
         */
        @JvmStatic
        fun recordDiagnostic(
            manager: DiagnosticsManager,
            kind: DiagnosticKind,
            reason: DiagnosticReason,
            attemptId: String,
            stateAgeMs: Long?,
            details: EventDetails?,
            report: DiagnosticsReport?,
        ) {
            val exitReason = ExitReason.UNKNOWN
            // Generation is read under the lock and compared in the task, so a cancelRequest in
            // between drops the record.
            val (generation, now) = synchronized(manager.lock) {
                manager.generation to System.currentTimeMillis()
            }
            manager.postTask {
                if (generation != manager.generation) return@postTask
                manager.pruneExpired()
                val key = diagnosticKey(kind, reason)
                // A kind and reason pair already seen in the last 15 minutes is ignored, and the
                // key stays set even if the record is then dropped.
                if (manager.recentAttempts.containsKey(key)) return@postTask
                manager.recentAttempts[key] = now
                if (manager.canRegister()) {
                    manager.pendingCredential = PendingEntry(DiagnosticsCodec.randomUuid(), kind, reason, attemptId, now, stateAgeMs, exitReason, details, report)
                    manager.notifyListeners()
                } else if (manager.mode == "enabled" && !manager.suspended && !manager.pendingDeletion && manager.status != EnrollmentStatus.STORAGE_ERROR) {
                    manager.events.add(
                        DiagnosticEvent(
                            DiagnosticsCodec.randomUuid(),
                            attemptId,
                            now,
                            kind,
                            reason,
                            exitReason,
                            manager.credentialSource(),
                            stateAgeMs,
                            details,
                            report,
                        ),
                    )
                    // Trimming comes before persisting so the stored state stays within the limits
                    // restoreState checks.
                    manager.trimEvents()
                    manager.persistState()
                    manager.scheduleUpload()
                    manager.notifyListeners()
                }
            }
        }

        @JvmStatic
        fun diagnosticKey(kind: DiagnosticKind, reason: DiagnosticReason): String = "${kind.code}|${reason.code}"
    }
}
