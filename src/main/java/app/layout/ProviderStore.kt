/*
 * Keeps per-subscription provider records in memory, restores them from a validated installation
 * map and writes them back as JSON through the storage coordinator. Viewed and revoked identifiers
 * are loaded once from shared preferences, and revoked bindings are dropped when records are
 * restored. Resetting a subscription cancels its listeners, drops its timer and files, and bumps
 * its generation. invalidateAll does this for every provider and bumps the epoch so that running
 * refresh loops stop. One delayed refresh task is rebuilt from binding expiries, and separate
 * monitors guard the maps, preference loading, and file or preference writes.
 */
package app.layout

import app.diagnostics.CancellableTask
import app.json.NamedThreadFactory
import app.security.PanicWipeCoordinator
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.subscription.SubscriptionProfiles
import java.io.File
import java.security.SecureRandom
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ProviderStore(
    private val storageConfig: PanicWipeCoordinator,
    httpTransport: HttpTransport,
    private val preferences: FlutterPrefs,
) {
    /**
     * Yields whole seconds, so nowMillis always ends in three zeros: 12 s becomes 12000 ms.
     */
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L }
    private val executor: Executor = ioExecutor
    private val scheduler: SwitchingDelegate = SwitchingDelegate.shared
    private val lock = Any()
    private val prefsLock = Any()
    private val fileLock = Any()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val providers = linkedMapOf<String, ProviderRecord>()
    private val records = linkedMapOf<String, SubscriptionPayload>()
    private val timers = HashMap<String, Any>()
    private val states = HashMap<String, ConnectionState2>()
    /**
     * Counts resets per subscription: a missing entry becomes 1 on the first reset.
     */
    private val generations = HashMap<String, Int>()
    private val pendingIds = linkedSetOf<String>()
    private val callbacks = HashMap<String, Set<Listener>>()
    private val files = linkedMapOf<String, File>()
    private val viewedIds = linkedSetOf<String>()
    private val revokedIds = linkedSetOf<String>()
    private var refreshTask: CancellableTask? = null
    private var transport: HttpTransport? = null
    private var initialized = false

    /**
     * Volatile because refreshAll reads it without holding lock while invalidateAll writes it
     * under lock.
     */
    @Volatile
    private var active = true

    @Volatile
    private var epoch = 0

    // Validates the stored installation data and loads the subscription records it holds.
    @Throws(StoreException::class)
    fun restoreFromMap(map: LinkedHashMap<String, Any?>) {
        // Every check runs before any state changes, so a rejected map leaves the current records
        // untouched.
        if (!ProviderValidation.isIdentifier(map["installationId"]) || !ProviderValidation.isEncodedBytes(32, map["publicKey"])) {
            throw StoreException(null, "secure_storage")
        }
        val decoded = when (val value = map["records"]) {
            is String -> {
                // A string over 32 KiB of UTF-8 becomes null, which then fails the List check
                // below. Non-string values pass through unchanged.
                if (SubscriptionProfiles.toUtf8Bytes(value).size > 32 * 1024) {
                    null
                } else {
                    SubscriptionProfiles.parseJsonValue(value)
                }
            }

            else -> value
        }
        // Rejects anything that is not a list, and lists with more than 20 entries.
        if (decoded !is List<*> || decoded.size > 20) {
            throw StoreException(null, "secure_storage")
        }
        val decodedRecords = decoded.map { item ->
            val record = ProviderValidation.fieldsOf(
                item,
                listOf("subscriptionId", "sourceDigest", "inputDigest", "providerId", "connectorId", "binding"),
            )
            if (
                !ProviderValidation.isBoundedString(
                    256,
                    8,
                    record["subscriptionId"],
                ) || !ProviderValidation.isEncodedBytes(32, record["sourceDigest"]) || !ProviderValidation.isEncodedBytes(32, record["inputDigest"]) || !ProviderValidation.isIdentifier(
                    record["providerId"],
                ) || !ProviderValidation.isIdentifier(record["connectorId"])
            ) {
                // Bad fields inside an entry raise XrayRuntimeException, not the StoreException
                // used for container-level failures.
                throw XrayRuntimeException("provider_invalid_state")
            }
            val bindingRecord = ProviderValidation.fieldsOf(
                record["binding"],
                listOf("id", "serverEpoch", "expiresAt"),
            )
            // Parsed before the checks so that an unparseable timestamp (null) fails the same test
            // as a bad id.
            val expiresAt = ProviderValidation.parseTimestamp(
                bindingRecord["expiresAt"],
            )
            if (!ProviderValidation.isIdentifier(
                    bindingRecord["id"],
                ) || !ProviderValidation.isEncodedBytes(32, bindingRecord["serverEpoch"]) || expiresAt == null
            ) {
                throw XrayRuntimeException("provider_invalid_session")
            }
            SubscriptionPayload(
                record["subscriptionId"] as String,
                record["sourceDigest"] as String,
                record["inputDigest"] as String,
                record["providerId"] as String,
                record["connectorId"] as String,
                PanicWipeCoordinator(
                    bindingRecord["id"] as String,
                    bindingRecord["serverEpoch"] as String,
                    expiresAt,
                ),
            )
        }
        // Any duplicated subscription or binding id rejects the whole set. Two entries that share
        // a binding id give a set of size 1 against a list of size 2.
        if (
            decodedRecords.map { it.subscriptionId }.toSet().size != decodedRecords.size ||
            decodedRecords.map { it.binding.id }.toSet().size != decodedRecords.size
        ) {
            throw StoreException(null, "secure_storage")
        }
        // A new transport is created only after every entry has validated.
        transport = HttpTransport()
        synchronized(lock) {
            records.clear()
            // Uses whatever revokedIds holds now, so loadPersistedIds must run first for stored
            // revocations to be filtered.
            decodedRecords
                .filterNot { (_, _, _, _, _, binding) -> revokedIds.contains(binding.id) }
                .forEach { record -> records[record.subscriptionId] = record }
        }
    }

    fun deleteFilesWithPrefix(s: String) {
        // The prefix includes the colon, so "ab" matches "ab:1" but not "abc:1".
        files.keys.filter {
            it.startsWith("$s:")
        }.forEach {
            // The entry leaves the map at once, while the disk delete runs later on the
            // single-thread IO executor.
            files.remove(it)?.let { file ->
                executor.execute { deleteFile(file) }
            }
        }
    }

    fun loadPersistedIds() {
        synchronized(prefsLock) {
            // Only the first call loads. Later calls return without rereading preferences.
            if (initialized) return@synchronized
            initialized = true
            viewedIds.addAll(preferences.getStringList(VIEWED_KEY).orEmpty().take(400))
            // Non-identifier values are discarded before the 400-entry cap is applied.
            revokedIds.addAll(preferences.getStringList(REVOKED_KEY).orEmpty().filter { value ->
                ProviderValidation.isIdentifier(
                    value,
                )
            }.take(400))
        }
    }

    fun resetProvider(subscriptionId: String) {
        synchronized(lock) {
            // synchronized is reentrant, so callers that already hold lock, such as invalidateAll
            // and revoke, can call this.
            callbacks.remove(subscriptionId)?.forEach(Listener::cancel)
            timers.remove(subscriptionId)
            deleteFilesWithPrefix(subscriptionId)
            pendingIds.remove(subscriptionId)
            generations[subscriptionId] = (generations[subscriptionId] ?: 0) + 1
        }
    }

    @Throws(StoreException::class)
    fun cleanOrphanFiles() {
        val path = try {
            // Creates the directory if it is missing. A failed require throws, and the catch turns
            // that into StoreException.
            storageConfig.mediaDirectory.apply {
                require(isDirectory || mkdirs())
            }.canonicalPath
        } catch (e: Exception) {
            throw StoreException(null, "secure_storage")
        }
        // The canonical path must be absolute and contain no parent segment.
        if (!path.startsWith("/") || path.contains("/../")) throw StoreException(null, "secure_storage")
        File(path).listFiles().orEmpty().forEach { file ->
            val referenced = synchronized(lockedPaths) { lockedPaths.contains(file.path) }
            // Deletes only regular, unlocked files whose name is 43 URL-safe characters plus .jpg
            // or .mp4. A matching name ending in .png is kept.
            if (file.isFile && !referenced && mediaFilePattern.matches(
                    file.name,
                )
            ) {
                deleteFile(file)
            }
        }
    }

    fun notifyListeners() {
        // The copy-on-write list lets listeners register during iteration. Callers invoke this
        // outside lock.
        listeners.forEach { it() }
    }

    fun nowMillis(): Long = clock() * 1000L

    fun invalidateAll() {
        synchronized(lock) {
            active = false
            // The new epoch differs from the value a running refreshAll captured, so its loop
            // returns at the next check.
            epoch++
            refreshTask?.cancel()
            refreshTask = null
            // Iterates over a snapshot of the keys.
            providers.keys.toList().forEach(::resetProvider)
            timers.clear()
        }
        // Listeners run after lock is released.
        notifyListeners()
    }

    @Throws(StoreException::class)
    fun persistRecords() {
        // Lock order is fileLock, then lock. lock is held only for the snapshot, so JSON building
        // and saving do not block other record operations.
        synchronized(fileLock) {
            val payloads = synchronized(lock) {
                records.values.map(SubscriptionPayload::toMap)
            }
            val json = StringBuilder().also {
                SubscriptionProfiles.appendJson(
                    it,
                    payloads,
                )
            }.toString()
            try {
                // Any failure from the coordinator is reported as StoreException.
                storageConfig.saveRecords(json)
            } catch (e: Exception) {
                throw StoreException(null, "secure_storage")
            }
        }
    }

    fun disableAll() {
        synchronized(lock) {
            providers.forEach { (subscriptionId, record) ->
                records[subscriptionId]
                // Every provider is marked disabled, then states for subscriptions that are no longer
                // providers are dropped.
                states[subscriptionId] = ConnectionState2.disabled
            }
            states.keys.retainAll(providers.keys)
            scheduleRefresh()
        }
    }

    fun refreshAll() {
        loadPersistedIds()
        // Captures the epoch once. The loop returns as soon as invalidateAll has run.
        val generation = epoch
        synchronized(lock) { records.keys.toList() }.forEach { subscriptionId ->
            if (!active || generation != epoch) return
            loadPersistedIds()
            synchronized(lock) {}
        }
    }

    fun revoke(subscriptionId: String, stopVpn: Boolean) {
        val revoked = synchronized(lock) {
            // Removal and reset happen under one lock hold. The state becomes disabled even when
            // no record existed.
            records.remove(subscriptionId).also {
                resetProvider(subscriptionId)
                states[subscriptionId] = ConnectionState2.disabled
            }
        }
        notifyListeners()
        // Listeners are notified even when nothing was removed. Only the persistence steps are
        // skipped.
        revoked ?: return
        // The binding id is kept in the revoked list only while the records are rewritten.
        try {
            val revokedList = synchronized(lock) {
                revokedIds.add(revoked.binding.id)
                revokedIds.toList()
            }
            saveList(REVOKED_KEY, revokedList)
            // If writing the records throws, the catch below skips the removal, and the binding id
            // stays in the stored revoked list.
            persistRecords()
            val remainingList = synchronized(lock) {
                revokedIds.remove(revoked.binding.id)
                revokedIds.toList()
            }
            saveList(REVOKED_KEY, remainingList)
        } catch (e: Exception) {
        }
        // The refresh is rescheduled whether or not persistence succeeded.
        synchronized(lock) {
            scheduleRefresh()
        }
    }

    fun saveList(key: String, list: List<String>) {
        synchronized(fileLock) {
            // Android's apply commits to disk asynchronously. fileLock only serializes building
            // and queuing the edits.
            val editor = preferences.prefs.edit()
            PrefsEditor(editor).putStringList(key, list)
            editor.apply()
        }
    }

    // Schedules a refresh a few seconds after the first binding expiry that lies in the future.
    fun scheduleRefresh() {
        // The old task is cancelled even when the store is inactive, so no refresh survives
        // invalidation.
        refreshTask?.cancel()
        refreshTask = null
        if (!active) return
        val now = nowMillis()
        // Takes the earliest future expiry. With expiries now+100 s and then now+10 s, the 10 s
        // one is chosen.
        val next = records.values.map { it.binding.expiresAt.micros / 1_000L }.filter { it > now }
            .minOrNull() ?: return
        // A gap of 60000 gives 60 + 5 = 65.
        val delay = ((next - now) / 1_000L) + 5L
        refreshTask = scheduler.scheduleDelayed(delay) { refreshAll() }
    }

    private companion object {
        val random = SecureRandom()
        const val VIEWED_KEY = "dodo.android.provider-content.viewed.v1"
        const val REVOKED_KEY = "dodo.android.provider-content.revoked.v1"

        val reservedPaths = HashSet<String>()
        val lockedPaths = HashSet<String>()
        val storyMediaPathPattern = Regex("/stories/[0-9a-f-]{36}/media")
        val mediaFilePattern =
            Regex("[A-Za-z0-9_-]{43}\\.(?:jpg|mp4)")
        val jsonContentTypePattern =
            Regex("application/json(?:[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*;[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*charset=utf-8)?")

        /**
         * A single thread, so queued file deletions run one at a time in submission order.
         */
        val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(12))

        val statusCodes = setOf(192, 193, 194, 195, 197, 198, 199, 201, 202, 203, 205, 206, 207)

        fun deleteFile(file: File) {
            // The path is unlocked before the delete. Delete errors are swallowed so that one
            // failure does not stop a batch.
            synchronized(lockedPaths) {
                lockedPaths.remove(file.path)
            }
            runCatching { if (file.exists()) file.delete() }
        }
    }
}
