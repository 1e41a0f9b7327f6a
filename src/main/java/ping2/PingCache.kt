/*
 * Keeps ping records keyed by identity, together with a map from each logical identity to the
 * identity stored for it last. load rebuilds both maps from a serialized blob, and put adds a
 * record. Both paths hold two rules: each map has at most MAX_ENTRIES entries, and every link in
 * last points at a record that exists.
 */
package ping2

import app.json.JsonParser
import app.network.SortComparator
import delegates.StreamUtils

/**
 * Ping records by identity, plus the identity last stored for each logical identity.
 */
class PingCache(@Suppress("UNUSED_PARAMETER") kind: Int) {
    /**
     * Insertion-ordered, and put reassigns a key without moving its position.
     */
    val records = LinkedHashMap<String, PingRecord>()
    val last = LinkedHashMap<String, String>()

    /** A corrupt or oversized blob leaves the cache empty. */
    fun load(raw: String?) {
        records.clear()
        last.clear()
        // Every failure path leaves both maps empty, because they are cleared first.
        if (raw == null || raw.length > MAX_RAW_LENGTH) return
        try {
            val parser = JsonParser(raw, 2)
            parser.skipWhitespace()
            val parsed = parser.readValueStrict(0)
            parser.skipWhitespace()
            // Anything after the top-level value is an error.
            if (parser.pos != raw.length) JsonParser.invalidJson()
            // A top-level value that is not an object throws here, and the catch clears both maps.
            val root = parsed as Map<*, *>
            val rawRecords = root["records"]
            val rawLast = root["last"]
            // Either section missing, of the wrong type or larger than MAX_ENTRIES rejects the
            // whole blob, not just that part.
            if (rawRecords !is Map<*, *> || rawRecords.size > MAX_ENTRIES || rawLast !is Map<*, *> || rawLast.size > MAX_ENTRIES) return

            for ((key, value) in rawRecords) {
                if (PingCacheKeys.isValid(key) && value is Map<*, *>) {
                    // Entries with an invalid key or a record that fails to parse are dropped one
                    // at a time.
                    StreamUtils.parsePingRecord(value)?.let { r -> records[key as String] = r }
                }
            }
            // Only links that point at a loaded record are kept.
            for ((site, hash) in rawLast) {
                if (PingCacheKeys.isValid(site) && PingCacheKeys.isValid(hash) && hash in records) {
                    last[site as String] = hash as String
                }
            }
        } catch (_: Exception) {
            records.clear()
            last.clear()
        }
    }

    fun put(identity: String, logicalIdentity: String, record: PingRecord) {
        records[identity] = record
        last[logicalIdentity] = identity

        if (records.size > MAX_ENTRIES) {
            // Example: at 1503 records, n = 3, so the first three keys in SortComparator order are
            // removed, which may include the record just stored.
            val n = records.size - MAX_ENTRIES
            records.keys
                .sortedWith(SortComparator(2, this))
                .take(n)
                .forEach(records::remove)
        }
        val it = last.entries.iterator()
        // Drops links whose record was just evicted, so the rule from load holds after put as
        // well.
        while (it.hasNext()) if (it.next().value !in records) it.remove()
        // Trims from the front of iteration order, where the earliest-inserted logical identities
        // sit.
        while (last.size > MAX_ENTRIES) last.remove(last.keys.first())
    }

    companion object {
        const val MAX_RAW_LENGTH = 1024 * 1024
        const val MAX_ENTRIES = 1500
    }
}
