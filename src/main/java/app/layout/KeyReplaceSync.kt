/*
 * Synchronizes provider key replacements with a backend: one background pass claims pending
 * replacements for the enabled provider ids, applies each to a matching stored subscription, and
 * posts the outcome back. requestSync funnels every pass onto a single-thread executor guarded by
 * inFlight, so passes never overlap. A ledger stored as a JSON array in shared preferences records
 * each handled replacement id with an optional failure code. That ledger makes each replacement
 * run once and keeps its result queued until the server accepts it. After a successful swap,
 * processReplacement refreshes dependent state, may reconnect a running tunnel, and shows a
 * localized notification.
 */
package app.layout

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.directory.BackendDirectory
import app.directory.Directory
import actions2.ExpiryNotificationScheduler
import actions2.RemoteNotificationManager
import connect.ReadyResult as ConnectionPrepared
import connect.ServerConnector
import app.storage.DeviceIdentifier
import app.storage.FlutterPrefs
import app.dodo.dalnetro.R
import app.dodo.dalnetro.settings.LanguageSettings
import app.layout.Entry as CacheItem
import app.layout.Replacement as KeyReplacementAlert
import app.subscription.Empty
import app.subscription.Wrapper
import app.tasks.SyncCallback
import app.subscription.SubscriptionClient
import app.v2ray.control.V2rayController
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object KeyReplaceSync {
    private const val NOTIFICATION_CHANNEL_ID = "dodo_app_updates"
    private const val LEDGER_KEY = "flutter.dodo.provider-key-replace.ledger.v1"
    private const val API_PATH = "/api/provider-push/v1/key-replacements"
    /**
     * Caps both directions: at most 16 provider entries go into a claim, and a claim response
     * listing more than 16 replacements is rejected whole.
     */
    private const val PROVIDER_WINDOW = 16
    /**
     * A stored ledger with more than 64 entries is discarded entirely by loadLedger.
     */
    private const val LEDGER_LIMIT = 64
    /**
     * Unforced passes within 60 000 ms of the previous attempt are skipped.
     */
    private const val MANUAL_INTERVAL_MILLIS: Long = 60 * 1000L

    /**
     * One named worker thread, so passes run strictly one after another.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "KeyReplaceSync") }

    /**
     * True from the moment a request is accepted until its executor loop ends; compareAndSet lets
     * only one request in at a time.
     */
    @JvmField
    val inFlight = AtomicBoolean(false)

    /**
     * Invoked on the main thread after each applied replacement; copy-on-write allows listeners to
     * be added or removed while it is being iterated.
     */
    @JvmField
    val replacementListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Set by a forced request that arrives during a pass, so the loop runs one more pass.
     */
    @JvmField
    @Volatile
    var rerunRequested: Boolean = false

    /**
     * Null until a pass clears its preconditions. It is set before the token check, so a pass that
     * stops for lack of a token still counts toward the throttle.
     */
    @JvmField
    @Volatile
    var lastAttemptAtMillis: Long? = null

    /**
     * When non-null, processReplacement reads subscriptions from this store instead of
     * SubscriptionRepository.get.
     */
    @JvmField
    @Volatile
    var deviceStoreForTest: SubscriptionRepository? = null

    @JvmField
    @Volatile
    var getCurrentLanguageCode: ((Any?) -> Any?)? = null

    /**
     * Non-forced requests made while a pass is running are dropped. The callback runs on the
     * worker thread once per accepted request, after inFlight is cleared, not once per loop pass.
     */
    @JvmStatic
    fun requestSync(context: Context, force: Boolean, callback: SyncCallback?) {
        val applicationContext = context.applicationContext
        if (!inFlight.compareAndSet(false, true)) {
            // A sync is already running; a forced request makes it run once more.
            if (force) {
                rerunRequested = true
            }
            return
        }
        executor.execute {
            var forceRun = force
            do {
                try {
                    // The flag is cleared at the top of each pass, so a forced request arriving
                    // mid-pass triggers another one. Later passes are forced so the throttle cannot
                    // skip them, and runCatching swallows any throw from a pass.
                    do {
                        rerunRequested = false
                        runCatching { syncKeyReplacements(applicationContext, forceRun) }
                        forceRun = true
                    } while (rerunRequested)
                } finally {
                    // Cleared in finally so that an unexpected throw still lets later requests start.
                    inFlight.set(false)
                }
                // A forced request that arrived just before inFlight was cleared still gets a pass.
            } while (rerunRequested && inFlight.compareAndSet(false, true))
            callback?.onFinished()
        }
    }

    /**
     * One pass: check the throttle and preconditions, flush pending results, claim new
     * replacements, then apply each one, flushing results after every one.
     */
    fun syncKeyReplacements(context: Context, force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force) {
            val previous = lastAttemptAtMillis
            // For example, previous = 1 000 and now = 30 000 gives 29 000, which is inside the
            // window, so the pass is skipped. A negative difference, from a clock moved back,
            // falls outside and the pass proceeds.
            if (previous != null && now - previous in 0 until MANUAL_INTERVAL_MILLIS) {
                return
            }
        }
        // Provider ids come from the ActionsEvent settings only when enabled and only if they pass
        // Topics.isUuidV4; disabled or missing settings give an empty list.
        // (the remote notifications opt-in and the providers of its push topics)
        val topics = FlutterPrefs(context, 0).getBool("dodo.remote_notifications.opt_in.v1")
            ?.takeIf { it }
            ?.let { RemoteNotificationManager.getInstance(context).loadTopics().map { it.removePrefix("dodo-provider-") } }
            ?.filter(TopicUtils::isUuidV4)
            .orEmpty()
        // A failure to get the installation id yields an empty string, which isValidIdentifier
        // then rejects below.
        val hwid = runCatching { DeviceIdentifier.getOrCreateId(context) }
            .getOrNull()
            ?.trim()
            ?: ""
        val hasLedger = loadLedger(context).pruneOld(now).isNotEmpty()
        // && binds tighter than ||, so the pass stops when there are no topics and no ledger
        // entries, or when hwid is invalid. With ledger entries but no topics, the pass still runs
        // just to report results.
        if (topics.isEmpty() && !hasLedger || !isValidIdentifier(hwid)) return
        lastAttemptAtMillis = now

        val token = RemoteNotificationManager.getTokenIfAllowed(RemoteNotificationManager.getInstance(context))
            ?.takeIf(::isValidToken)
            ?: return
        // Earlier outcomes are reported before claiming, even when no new replacements arrive.
        sendResults(context, token, hwid)
        val replacements = if (topics.isEmpty()) {
            emptyList()
        } else {
            // Every provider id is paired with the same hwid. The id set then restricts the parsed
            // response to providers that were actually requested.
            claimReplacements(context, topics.map { providerId -> providerId to hwid }, token, topics.toSet())
                .orEmpty()
        }
        replacements.forEach { replacement ->
            processReplacement(context, replacement)
            // Re-sends results so the ledger entry just written by processReplacement is reported
            // right away.
            sendResults(context, token, hwid)
        }
    }

    /**
     * Returns null for an invalid token, no acceptable provider, transport failure on every
     * origin, or any non-200 status.
     */
    private fun claimReplacements(
        context: Context,
        devices: List<Pair<String, String>>,
        token: String,
        allowedProviderIds: Set<String>,
    ): List<KeyReplacementAlert>? {
        val body = if (isValidToken(token)) {
            val seen = HashSet<String>()
            // Invalid pairs and repeated provider ids (first occurrence kept) are dropped before
            // take(16). For example, 20 distinct valid ids result in only the first 16 being sent.
            val accepted = devices.filter { (providerId, deviceHwid) ->
                isValidUuid(providerId) && isValidIdentifier(deviceHwid) && seen.add(providerId)
            }.take(PROVIDER_WINDOW)
            if (accepted.isNotEmpty()) {
                val array = JSONArray()
                for ((providerId, deviceHwid) in accepted) {
                    array.put(JSONObject().put("hwid", deviceHwid).put("providerId", providerId))
                }
                ("{\"devices\":" + array + ",\"schemaVersion\":1,\"token\":" + JSONObject.quote(token) + "}")
                    .toByteArray(Charsets.UTF_8)
            } else {
                null
            }
        } else {
            null
        } ?: return null
        val response = postToEndpoints(context, "$API_PATH/claim", body) ?: return null
        if (response.first != 200) return null
        return parseClaimResponse(response.second, allowedProviderIds)
    }

    /**
     * Malformed structure rejects the whole response: over 64 KiB, not an object, schemaVersion
     * not numerically 1, replacements missing or over 16, or an element that is not an object.
     * Items with missing or invalid fields are only skipped.
     */
    private fun parseClaimResponse(body: ByteArray, allowedProviderIds: Set<String>): List<KeyReplacementAlert>? {
        if (body.size > 65_536) return null
        val root = runCatching { JSONTokener(String(body, Charsets.UTF_8)).nextValue() as? JSONObject }
            .getOrNull()
            ?: return null
        val schemaVersion = root.opt("schemaVersion")
        // Compared as a double, so both 1 and 1.0 are accepted.
        if (schemaVersion !is Number || schemaVersion.toDouble() != 1.0) return null
        val array = root.opt("replacements") as? JSONArray ?: return null
        if (array.length() > PROVIDER_WINDOW) return null
        val seen = HashSet<String>()
        return buildList {
            for (index in 0 until array.length()) {
                // A return inside buildList leaves the whole function, discarding items already
                // collected.
                val item = array.opt(index) as? JSONObject ?: return null
                val id = item.opt("id") as? String ?: continue
                val providerId = item.opt("providerId") as? String ?: continue
                val code = item.opt("newUrl") as? String ?: continue
                val expiresAtText = item.opt("expiresAt") as? String ?: continue
                // Provider ids must exactly match a requested id; the comparison is
                // case-sensitive.
                if (!isValidUuid(id) || !isValidUuid(providerId) || providerId !in allowedProviderIds) continue
                if (code.length > 8192) continue
                // Items whose expiry text Instant.parse cannot read are skipped.
                val expiresAt = runCatching { Instant.parse(expiresAtText).toEpochMilli() }
                    .getOrNull()
                    ?: continue
                // The old link hash is optional: absent or JSON null gives null, a string is kept,
                // and any other type skips the item.
                val oldUrlHash = when (val value = item.opt("oldUrlHash")) {
                    is String -> value
                    null, JSONObject.NULL -> null
                    else -> continue
                }
                // For repeated ids, only the first occurrence is kept.
                if (seen.add(id)) {
                    add(
                        KeyReplacementAlert(id, providerId, code, oldUrlHash, expiresAt),
                    )
                }
            }
        }
    }

    /**
     * Skips ids already in the ledger and expired replacements. Otherwise it picks a target
     * subscription, swaps its URL through the repository, records the outcome in the ledger, then
     * refreshes, may reconnect, and notifies.
     */
    private fun processReplacement(
        context: Context,
        replacement: KeyReplacementAlert,
    ) {
        val nowMillis = System.currentTimeMillis()
        val entry = loadLedger(context)
        // The ledger is the only record of handled ids, and this check makes processing idempotent
        // across passes.
        if (entry.entries.any { it.id == replacement.id }) return
        // An expired replacement returns without a ledger entry, so no result is ever reported for
        // it.
        if (replacement.expiresAtMillis <= nowMillis) return
        val store = deviceStoreForTest ?: SubscriptionRepository.get(context)
        // A candidate's provider is the primary provider id, falling back to the secondary one.
        val candidates = store.subscriptions().map { detail ->
            DeviceKeyCandidate(
                id = detail.id,
                providerId = detail.providerLink?.first ?: detail.providerBindingHint?.first,
                subscriptionUrl = detail.subscriptionUrl,
            )
        }
        val oldLinkHash = replacement.oldUrlHash
        if (candidates.any { candidate ->
                candidate.providerId?.lowercase(Locale.ROOT) == replacement.providerId &&
                    candidate.subscriptionUrl == replacement.newUrl
            }
        ) {
            // The new link is already present; it counts as applied unless the old link is still there too.
            val oldLinkStillPresent = oldLinkHash != null && candidates.any { candidate ->
                candidate.providerId?.lowercase(Locale.ROOT) == replacement.providerId &&
                    hashLink(candidate.subscriptionUrl) == oldLinkHash
            }
            // Otherwise, when the old link still exists, the code falls through to normal
            // selection, which can locate it by hash.
            if (!oldLinkStillPresent) {
                updateLedger(context) { current -> current.markAccepted(replacement, nowMillis) }
                return
            }
        }
        val providerId = replacement.providerId
        // Both sides are lowercased here, and candidates with blank URLs never qualify.
        val matching = candidates.filter { candidate ->
            candidate.providerId?.lowercase(Locale.ROOT) == providerId.lowercase(Locale.ROOT) &&
                !candidate.subscriptionUrl.isBlank()
        }
        // With a hash, the target is the first matching candidate whose URL hash equals it.
        // Without one, exactly one matching candidate is required; for example, two subscriptions
        // for the provider give SEVERAL_KEYS_NEED_OLD_LINK.
        val outcome: TargetSelection = if (oldLinkHash != null) {
            // The old link hash has to be 64 lowercase hex characters.
            if (oldLinkHash.length == 64 && oldLinkHash.all { it in '0'..'9' || it in 'a'..'f' }) {
                matching.firstOrNull { candidate -> hashLink(candidate.subscriptionUrl) == oldLinkHash }
                    ?.let(::SelectionMatched)
                    ?: SelectionFailed(KeyMatchResult.NO_MATCHING_KEY)
            } else {
                // A malformed hash is recorded as INVALID without searching.
                SelectionFailed(KeyMatchResult.INVALID)
            }
        } else {
            when (matching.size) {
                0 -> SelectionFailed(KeyMatchResult.NO_MATCHING_KEY)
                1 -> SelectionMatched(matching.single())
                else -> SelectionFailed(KeyMatchResult.SEVERAL_KEYS_NEED_OLD_LINK)
            }
        }
        val target = when (outcome) {
            is SelectionFailed -> {
                // Recording the failure stops reprocessing of this id, and sendResults reports the
                // failure code.
                updateLedger(context) { current -> current.markFailed(replacement, outcome.reason, nowMillis) }
                return
            }
            is SelectionMatched -> outcome.candidate
        }
        val replacedStore = store.resolveChannels(
            targetDeviceId = target.id,
            oldSubscriptionUrl = target.subscriptionUrl,
            newSubscriptionUrl = replacement.newUrl,
            alteredProviderId = replacement.providerId,
        )
        // Failure returns without a ledger entry, so a later claim of the same id can try again.
        // Wrapper records its source as the failure code. Empty is the success result.
        val result = when (replacedStore) {
            is Failure -> return
            is Wrapper -> {
                Log.i("DodoKeyReplace", "key not replaced: ${replacedStore.source.value}")
                updateLedger(context) { current -> current.markFailed(replacement, replacedStore.source, nowMillis) }
                return
            }
            is Empty -> target
            else -> return
        }
        val selected = store.holdsSelected(result.id)
        // Accepted is recorded before the side effects below, so a failure in them cannot cause
        // the replacement to be reprocessed.
        updateLedger(context) { current -> current.markAccepted(replacement, nowMillis) }
        Log.i("DodoKeyReplace", "key replaced (selected: $selected)")
        // Subscriptions are re-read so the refresh steps see the new URL.
        val subscriptions = store.subscriptions()
        val replacedRecord = subscriptions.firstOrNull { detail -> detail.id == result.id }
        val changedTarget = subscriptions.firstOrNull { detail -> detail.id == result.id }
        // Each refresh step sits in its own runCatching, so one failing does not stop the rest.
        changedTarget?.let { record ->
            // (the listeners run again once the new URL's servers are stored, so the home shows them)
            runCatching { executor.execute { SubscriptionClient(context).refresh(record.id, null); Handler(Looper.getMainLooper()).post { replacementListeners.forEach { listener -> listener() } } } }
        }
        // The push topic sync (MultiProvider) and the network plans (NetworkSwitchManager) of the
        // other version are not built:
        /*
        runCatching { SubscriptionRecord.executor.execute { MultiProvider(context).execute() } }
        runCatching {
            NetworkSwitchManager.get(context).apply {
                updateSubscriptions(subscriptions, false)
                applyProviders(subscriptions, false)
            }
        }
        runCatching {
            val manager = NetworkSwitchManager.get(context)
            NetworkSwitchManager.enqueue { manager.requestSubscriptionReset(result.id) }
        }
        */
        // Listeners always run on the main thread.
        Handler(Looper.getMainLooper()).post { replacementListeners.forEach { listener -> listener() } }
        // Reconnects only when the result is selected and V2ray is running; short-circuiting means
        // the run block executes only then. If connect yields a prepared connection, the reconnect
        // is posted to the main thread while this worker waits up to 30 s. If the callback has not
        // run by then, reconnected is still false.
        val shouldReconnect = selected &&
            runCatching { V2rayController.isV2rayRunning(context) }.getOrDefault(false) &&
            run {
                val message = context.getString(R.string.auto_connect_disabled)
                val prepared = runCatching { ServerConnector.connect(context, message) }.getOrNull()
                if (prepared is ConnectionPrepared) {
                    val reconnectLatch = CountDownLatch(1)
                    var reconnected = false
                    Handler(Looper.getMainLooper()).post {
                        // The restart from outside a screen: ServerConnector has no reconnect:
                        /*
                        ServerConnector.reconnect(context) { success ->
                            reconnected = success
                            reconnectLatch.countDown()
                        }
                        */
                        reconnectLatch.countDown()
                    }
                    reconnectLatch.await(30, TimeUnit.SECONDS)
                    reconnected
                } else {
                    false
                }
            }

        // On failure the language falls back to "en". Its first two lowercased letters pick the
        // string set, and unknown languages use the English set.
        val provider = runCatching { LanguageSettings.getCurrentOption(context).languageCode }.getOrDefault("en")
        // Uses the trimmed non-empty profile title, otherwise the status.
        val replacementName = replacedRecord?.user?.username
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: replacedRecord?.serviceName
        // Control characters and line or paragraph separators become spaces, guillemets and curly
        // double quotes are removed, and the result is trimmed and capped at 60 chars; an empty
        // result means no name.
        val displayName = replacementName
            ?.map { char ->
                if (Character.getType(char) == Character.CONTROL.toInt() || char == '\n' || char == '\r' || char == '\u2028' || char == '\u2029') {
                    ' '
                } else {
                    char
                }
            }
            ?.joinToString("")
            ?.replace("\u00AB", "")
            ?.replace("\u00BB", "")
            ?.replace("\u201C", "")
            ?.replace("\u201D", "")
            ?.trim()
            ?.let { name ->
                // Do not cut a surrogate pair in half.
                if (name.length > 60 && Character.isHighSurrogate(name[59])) {
                    // For example, a 70-char name with a high surrogate at index 59 keeps 59
                    // chars.
                    name.substring(0, 59)
                } else {
                    name.take(60)
                }
            }
            ?.takeIf(String::isNotEmpty)
        val language = provider.lowercase(Locale.ROOT).take(2)
        val strings = keyReplaceNotificationStrings[language]
            ?: keyReplaceNotificationStrings.getValue("en")
        val notificationTitle = strings[0]
        // Index 0 is the title, 1 named and reconnected, 2 named, 3 unnamed and reconnected, 4
        // unnamed; @name is replaced by the display name.
        val notificationText = when {
            displayName == null && shouldReconnect -> strings[3]
            displayName == null -> strings[4]
            shouldReconnect -> strings[1].replace("@name", displayName)
            else -> strings[2].replace("@name", displayName)
        }

        val notificationId = replacement.id
        val displayedLatch = CountDownLatch(1)
        var displayed = false
        // The notice is first offered to ReplacementNotifyHandler on the main thread, waiting at
        // most 2 s. If it reports not shown, or does not answer in time, a system notification is
        // posted directly below.
        Handler(Looper.getMainLooper()).post {
            ReplacementNotifyHandler.showReplacementNotificationIfEnabled(
                titleText = notificationTitle,
                bodyText = notificationText,
                callback = { shown ->
                    displayed = shown
                    displayedLatch.countDown()
                },
            )
        }
        displayedLatch.await(2, TimeUnit.SECONDS)
        if (!displayed) {
            val notificationManager = ExpiryNotificationScheduler(context).apply {
                ensureChannel()
            }
            // Posting stops here if notifications are not permitted.
            if (!notificationManager.isNotificationPermitted()) return
            // Channels exist only from API 26; ensureChannel above creates "dodo_app_updates".
            // Tapping opens the launch activity, if one exists. The PendingIntent request code and
            // notification id both derive from the replacement id, so a repeat for the same id
            // replaces the earlier notice.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .apply {
                    intent?.let {
                        setContentIntent(
                            PendingIntent.getActivity(
                                context,
                                notificationId.hashCode(),
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    }
                }
                .build()
            try {
                NotificationManagerCompat.from(context).notify(
                    "dodo.provider-key-replace",
                    notificationId.hashCode(),
                    notification,
                )
            } catch (e: SecurityException) {
                // Notification permission is missing; nothing else to do.
            }
        }
    }

    /**
     * Read-modify-write under the object's monitor, so concurrent ledger updates through this
     * method do not lose each other's changes. The ledger is compacted with the current time
     * before saving, and apply writes asynchronously.
     */
    @Synchronized
    fun updateLedger(context: Context, mutate: (CacheBatch) -> Unit) {
        val entry = loadLedger(context)
        mutate(entry)
        entry.compact(System.currentTimeMillis())
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        editor.putString(LEDGER_KEY, ledgerKey(entry))
        editor.apply()
    }

    @JvmStatic
    fun loadLedger(context: Context): CacheBatch {
        val stored = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .all[LEDGER_KEY] as? String
        // A stored value that starts with either fixed prefix is treated as absent.
        val storedLedger = stored
            ?.takeUnless { value ->
                value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") ||
                    value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu")
            }
        val raw = storedLedger
            ?.takeIf { it.length <= 65_536 }
            ?: return CacheBatch()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return CacheBatch()
        if (array.length() > LEDGER_LIMIT) return CacheBatch()
        val parsed = (0 until array.length()).map { index ->
            val entry = array.optJSONObject(index) ?: return CacheBatch()
            val id = entry.optString("id")
            val providerId = entry.optString("providerId")
            // A null code marks success. A non-null code must be a known KeyMatchResult value, or
            // the ledger is discarded.
            val code = if (entry.isNull("code")) null else entry.optString("code")
            if (!isValidUuid(id) || !isValidUuid(providerId) || code != null && KeyMatchResult.findLevelByValue(code) == null) {
                return CacheBatch()
            }
            CacheItem(
                id = id,
                providerId = providerId,
                code = code,
                finishedAt = entry.optLong("finishedAt"),
                expiresAt = entry.optLong("expiresAt"),
                reported = entry.optBoolean("reported"),
            )
        }
        return CacheBatch(parsed.toMutableList())
    }

    /**
     * Serializes in the format loadLedger parses, joining each entry's JSONObject text into an
     * array.
     */
    private fun ledgerKey(batch: CacheBatch): String =
        batch.entries.joinToString(prefix = "[", postfix = "]") { entry ->
            JSONObject()
                .put("code", entry.code ?: JSONObject.NULL)
                .put("expiresAt", entry.expiresAt)
                .put("finishedAt", entry.finishedAt)
                .put("id", entry.id)
                .put("providerId", entry.providerId)
                .put("reported", entry.reported)
                .toString()
        }

    /**
     * Posts one result per ledger entry left after pruneOld, stopping early once every origin
     * fails.
     */
    fun sendResults(context: Context, token: String, hwid: String) {
        val ledger = loadLedger(context).pruneOld(System.currentTimeMillis())
        for (entry in ledger) {
            val id = entry.id.takeIf(::isValidUuid)
            val endpoint = id?.let { "$API_PATH/$it/result" }
            // With no level the status is "applied" and code is JSON null; otherwise it is
            // "failed" with the quoted code value.
            val level = KeyMatchResult.findLevelByValue(entry.code)
            val body = if (
                !isValidToken(token) ||
                !isValidUuid(entry.providerId) ||
                !isValidIdentifier(hwid)
            ) {
                null
            } else {
                buildResultRequestJson(
                    code = level?.let { JSONObject.quote(it.value) } ?: "null",
                    hwid = hwid,
                    providerId = entry.providerId,
                    status = if (level == null) "applied" else "failed",
                    token = token,
                ).toByteArray(Charsets.UTF_8)
            }
            // Entries that cannot form a request are dropped from the ledger instead of being
            // retried.
            if (endpoint == null || body == null) {
                updateLedger(context) { current -> current.dropEntry(entry.id) }
                continue
            }
            // Null means no origin answered; the remaining entries wait for a later pass.
            val outcome = postToEndpoints(context, endpoint, body) ?: break
            // These statuses count as final and mark the entry reported; any other status leaves
            // it for retry.
            if (outcome.first in listOf(200, 400, 404, 409)) {
                updateLedger(context) { current -> current.markReported(entry.id) }
            }
        }
    }

    /**
     * The code argument is already JSON text, a quoted string or null, and is inserted raw. The
     * status is inserted without quoting, so callers pass only fixed words.
     */
    private fun buildResultRequestJson(
        code: String,
        hwid: String,
        providerId: String,
        status: String,
        token: String,
    ): String =
        "{" +
            "\"code\":${code}," +
            "\"hwid\":${JSONObject.quote(hwid)}," +
            "\"providerId\":${JSONObject.quote(providerId)}," +
            "\"schemaVersion\":1,\"status\":\"${status}\"," +
            "\"token\":${JSONObject.quote(token)}" +
            "}"

    /**
     * Tries each https candidate origin in order. The first response with a non-retryable status
     * is returned and its origin marked good. Transport errors, oversized bodies and retryable
     * statuses mark the origin bad and move on; null means none succeeded.
     */
    @JvmStatic
    fun postToEndpoints(context: Context, endpoint: String, body: ByteArray): Pair<Int, ByteArray>? {
        val directory = BackendDirectory.getInstance(context)
        val session = PublicContentClient
        for (base in directory.candidateOrigins()) {
            if (!base.startsWith("https://")) continue
            val endpointUrl = (System.getProperty("dodo.provider_content.url") ?: base) + endpoint
            val request = HttpRequest(
                method = "POST",
                url = endpointUrl,
                headers = linkedMapOf(

                    "Content-Type" to "application/json",

                    "Accept" to "application/json",

                    "User-Agent" to "DoDoProviderPush/1",

                    "content-length" to body.size.toString(),

                ),
                body = body,
                connectTimeoutMillis = 15_000L,

                readTimeoutMillis = 15_000L,

            )
            val result = try {
                session.executeRequest(request, Listener())
            } catch (error: IOException) {
                directory.forgetOrigin(base)
                continue
            } catch (error: RuntimeException) {
                directory.forgetOrigin(base)
                continue
            }
            // The body is read in 8 KiB chunks and capped at 64 KiB; exceeding the cap throws,
            // which counts as a failure of this origin. use closes the result on every path.
            val response = try {
                result.use { value ->
                    val input = value.stream
                    val data = if (input != null) {
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            if (output.size() > 65_536) {
                                throw IOException("oversized")
                            }
                        }
                        output.toByteArray()
                    } else {
                        ByteArray(0)
                    }
                    value.code to data
                }
            } catch (error: IOException) {
                directory.forgetOrigin(base)
                continue
            } catch (error: RuntimeException) {
                directory.forgetOrigin(base)
                continue
            }
            // Directory.isRetryableStatus decides which statuses send the request on to the next
            // origin.
            if (Directory.isRetryableStatus(response.first)) {
                directory.forgetOrigin(base)
                continue
            }
            directory.markGoodOrigin(base)
            return response
        }
        return null
    }
}
