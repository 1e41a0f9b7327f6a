/*
 * Keeps per-scope rescue channel state in one JSON file: a global record plus at most 64 host
 * records, keyed by host identifier. Each read-modify-write operation takes the process-wide LOCK,
 * rereads the file and writes through updateRecord, which edits one record and rewrites the whole
 * file. Envelopes are parsed when stored and parsed again on load. The version, checkedAt and
 * attemptedAt stamps drive the throttle in isUpdateNeeded.
 */
package app.rescue

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Base64

class RescueChannelStore(private val directory: File) {
    /**
     * Key table passed to every parseEnvelope call.
     */
    private val publicKeys: Map<Int, String> = RescueEnvelope.signingKeys
    private val key: String = "JGJQneFIt4t2mxnGJ6wm_KzQ51GGNBQfO8Xh9pQQJe8"
    private val clock: () -> Any = TimeMillisSource.clock

    /** Verifies one envelope, checks it against the stored serial and persists it; rejected ones are dropped. */
    fun storeEnvelope(envelopeBytes: ByteArray, scope: Scope, timestamp: Long) {
        // Parsing runs outside the lock, and any exception from it drops the envelope silently.
        val payload: RescuePayload = try {
            RescueEnvelope.parseEnvelope(envelopeBytes, scope, timestamp, publicKeys, key)
        } catch (e: Exception) {
            return
        }
        synchronized(LOCK) {
            val record = findScopeRecord(readStore(), scope)
            // Serial of the envelope already stored for this scope; null when there is none or it
            // is not a number.
            val latestVersion = (record?.opt("serial") as? Number)?.toLong()
            try {
                // Only a stale serial is swallowed here; any other exception from checkVersion
                // reaches the caller.
                RescueEnvelope.checkVersion(payload, latestVersion)
            } catch (e: StaleEnvelopeException) {
                return
            }
            // This still runs inside LOCK, so no other write can come between the serial check and
            // this one.
            updateRecord(scope) { record ->
                // (DispatchLambda kind 9) the envelope and its serial replace the stored ones
                (record as JSONObject).put("envelope", Base64.getEncoder().encodeToString(envelopeBytes))
                record.put("serial", payload.timestamp)
            }
        }
    }

    /** Returns the items of the cached envelope for [scope], or an empty list when none is usable. */
    fun loadEnvelopes(scope: Scope): List<RescueItem> = synchronized(LOCK) {
        val stored = findScopeRecord(readStore(), scope)
        // A missing or non-string envelope means nothing is cached.
        val encoded = stored?.opt("envelope") as? String ?: return emptyList()
        val raw = try {
            Base64.getDecoder().decode(encoded)
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        val payload: RescuePayload? = try {
            // The cached bytes are parsed again, this time with a null timestamp, so an entry that
            // no longer parses gives an empty list.
            RescueEnvelope.parseEnvelope(raw, scope, null, publicKeys, key)
        } catch (e: Exception) {
            null
        }
        payload?.items ?: emptyList()
    }

    /**
     * False when [version] matches the stored one and it was checked within the last 12 h or
     * attempted within the last 30 min; true otherwise.
     */
    fun isUpdateNeeded(scope: Scope, timestamp: Long, version: String): Boolean = synchronized(LOCK) {
        val stored = findScopeRecord(readStore(), scope)
        // A missing stored version counts as empty, and a different version always needs an
        // update. For example, checkedAt 1,000 with timestamp 43,200,999 returns false; at
        // 43,201,000 the code goes on to the attempt stamp.
        if ((stored?.opt("version") as? String ?: "") == version) {
            val checkedAt = (stored?.opt("checkedAt") as? Number)?.toLong()
            // A checkedAt later than timestamp is ignored, so a clock set backwards cannot hold
            // off checks.
            if (checkedAt != null && timestamp >= checkedAt && timestamp - checkedAt < 43200000L) {
                return@synchronized false
            }
            // 30 min attempt cooldown; an attempt stamped in the future does not block.
            val attemptedAt = (stored?.opt("attemptedAt") as? Number)?.toLong()
            if (attemptedAt != null && timestamp >= attemptedAt && timestamp - attemptedAt < 1800000L) {
                return@synchronized false
            }
            return@synchronized true
        }
        true
    }

    /** Reads the channel store; a missing, over-large (> 4 MiB) or unparsable file yields an empty object. */
    fun readStore(): JSONObject {
        val file = File(directory, "rescue-channels.v1.json")
        // Takes no lock itself; the other methods of this class call it inside LOCK.
        if (!file.isFile || file.length() > 4194304L) return JSONObject()
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /** Records an attempt to check [version] at [timestamp]; a changed version drops the stored `checkedAt`. */
    fun markAttempted(scope: Scope, timestamp: Long, version: String) {
        synchronized(LOCK) {
            updateRecord(scope, ChannelRecordUpdate(time = timestamp, value = version, kind = 0))
        }
    }

    /**
     * Records a successful check of [version] at [timestamp] (epoch ms), the baseline of the 12 h
     * throttle in [isUpdateNeeded].
     */
    fun markChecked(scope: Scope, timestamp: Long, version: String) {
        synchronized(LOCK) {
            updateRecord(scope, ChannelRecordUpdate(time = timestamp, value = version, kind = 1))
        }
    }

    /**
     * Read-modify-write of one scope's record, then a temp-then-rename write. I/O failures are
     * ignored. Callers hold [LOCK].
     */
    fun updateRecord(scope: Scope, update: (Any?) -> Any?) {
        // The whole file is reread on every call, so edits made by earlier callers under LOCK are
        // kept.
        val store = readStore()
        when (scope) {
            SubscriptionErrorEvent -> {
                // A missing or non-object global record is replaced by a fresh object.
                val record = (store.opt("global") as? JSONObject) ?: JSONObject()
                update(record)
                store.put("global", record)
            }
            is Host -> {
                val hosts = (store.opt("hosts") as? JSONObject) ?: JSONObject()
                val entries = LinkedHashMap<String, JSONObject>()
                // Keep only object records under well-formed host keys.
                for (name in hosts.keys()) {
                    // Non-object values and keys that fail HASH_PATTERN are left out of the file
                    // on the next host write.
                    val value = hosts.opt(name) as? JSONObject ?: continue
                    if (RescueEnvelope.HASH_PATTERN.matches(name)) entries[name] = value
                }
                // Uses the same key as findScopeRecord, so reads and writes reach the same record.
                val record = entries[RescueChannelStore.scopeKey(scope)] ?: JSONObject()
                update(record)
                // Stamp the record so the store can keep the 64 most recently used hosts.
                val usedAt = (clock() as Number).toLong()
                record.put("usedAt", usedAt)
                entries[RescueChannelStore.scopeKey(scope)] = record
                
                // Entries are sorted by usedAt, newest first, with a missing stamp counted as 0;
                // sortedWith is stable, so ties keep their file order. For example, with 65
                // entries the one with the smallest usedAt is dropped.
                if (entries.size > 64) {
                    val sorted = entries.entries.sortedWith(
                        Comparator<Map.Entry<String, JSONObject>> { first, second ->
                            ((second.value.opt("usedAt") as? Number)?.toLong() ?: 0L)
                                .compareTo((first.value.opt("usedAt") as? Number)?.toLong() ?: 0L)
                        }
                    )
                    entries.clear()
                    val newest = sorted.take(64)
                    for (entry in newest) {
                        entries[entry.key] = entry.value
                    }
                }

                // Rebuilt from entries so that the filtering and trimming above reach the file.
                val newHosts = JSONObject()
                for (entry in entries) {
                    newHosts.put(entry.key, entry.value)
                }
                store.put("hosts", newHosts)
            }
        }
        try {
            directory.mkdirs()
            // Writing to a temp file and then renaming it keeps a partial write out of the live
            // file whenever the rename succeeds.
            val temp = File(directory, "rescue-channels.v1.json.tmp")
            temp.writeText(store.toString(), Charsets.UTF_8)
            val live = File(directory, "rescue-channels.v1.json")
            // If the rename fails, the live file is written directly and the temp file is deleted.
            if (!temp.renameTo(live)) {
                live.writeText(store.toString(), Charsets.UTF_8)
                temp.delete()
            }
        } catch (e: IOException) {
            // best effort
        }
    }

    private companion object {
        /**
         * Lives in the companion, so one lock covers every instance in the process, whatever its
         * directory.
         */
        val LOCK = Any()

        /** On-disk key: `global` for GLOBAL, the host's identifier for a HOST scope. */
        fun scopeKey(scope: Scope): String = when (scope) {
            SubscriptionErrorEvent -> "global"
            is Host -> RescueEnvelope.hostIdentifier(scope.host)
        }

        /** Returns the stored record for [scope], or null when it is missing or not an object. */
        fun findScopeRecord(root: JSONObject, scope: Scope): JSONObject? = when (scope) {
            // Returns null instead of creating anything; only updateRecord creates records.
            SubscriptionErrorEvent -> root.opt("global") as? JSONObject
            is Host -> {
                (root.opt("hosts") as? JSONObject)?.opt(RescueChannelStore.scopeKey(scope)) as? JSONObject
            }
        }
    }
}
