/*
 * Keeps a host-to-address map in memory and writes it as JSON to cacheFile, each host as an object
 * with its address list and save time. Hosts are kept in insertion order so trim can drop the
 * oldest once more than 256 are held.
 */
package app.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

internal object AddressCache {
    private const val MAX_HOSTS = 256

    var cacheFile: File? = null

    // Insertion-ordered.
    val entries = LinkedHashMap<String, TimedList>(
        /* initialCapacity = */ 64,
        /* loadFactor      = */ 0.75f,
        /* accessOrder     = */ false,
    )

    /** Injectable time source; defaults to the system wall clock. */
    @Volatile var getTime: () -> Long = CurrentTimeFunction.CURRENT_TIME

    /** The time source, as NewCoreManager reads it. */
    fun clock(): Long = getTime()

    /**
     * Binds the cache to [file] and restores the addresses saved there within the last 14 days,
     * once per file (the VPN service's start; the steps of the Kotlin V2rayVPNService's onCreate).
     */
    @JvmStatic
    fun restore(file: File) {
        // Holds the entries map's monitor for the whole restore, so the file check, the reads and
        // the inserts happen as one step.
        synchronized(entries) {
            // Restores only when the cache is not already bound to this file, so a service
            // recreated in the same process does not read the file again.
            if (cacheFile == file) return
            cacheFile = file
            // A missing or malformed file gives null and skips the restore; cacheFile stays set,
            // so this file is not retried.
            val root = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull() ?: return
            val now = clock()
            val restored = ArrayList<Pair<String, TimedList>>()
            // Labelled so the character check below can jump straight to the next host.
            hosts@ for (host in root.keys()) {
                val record = root.optJSONObject(host) ?: continue
                val array = record.optJSONArray("addresses") ?: continue
                // Non-string and non-IP-literal entries are dropped, and at most 16 remain.
                val addresses = (0 until array.length())
                    .mapNotNull { array.opt(it) as? String }
                    .filter { ConfigJsonUtils.isIpLiteral(it) }
                    .take(16)
                // -1 marks a missing timestamp, which the savedAt >= 0 test below rejects.
                val savedAt = record.optLong("savedAt", -1L)
                // A host must have 1 to 253 characters and, lowercased, contain only letters,
                // digits, '-' and '.'; any other character skips the whole host.
                if (host.length !in 1..253) continue
                for (c in host.lowercase(Locale.ROOT)) {
                    if (c !in 'a'..'z' && c !in '0'..'9' && c != '-' && c != '.') continue@hosts
                }
                // Keys that are themselves IP literals, hosts with no surviving addresses and
                // records without a timestamp are not restored; entries in memory win over disk.
                if (!ConfigJsonUtils.isIpLiteral(host) && addresses.isNotEmpty() && savedAt >= 0L) {
                    val age = now - savedAt
                    if (age in 0L until 1209600000L && !entries.containsKey(host)) {
                        restored += host to TimedList(savedAt, addresses)
                    }
                }
            }
            // Sorted by save time (TimeComparator), the newest 256 are kept.
            @Suppress("UNCHECKED_CAST")
            for ((host, entry) in restored.sortedWith(TimeComparator() as Comparator<Pair<String, TimedList>>).takeLast(MAX_HOSTS)) {
                entries[host] = entry
            }
        }
    }

    @Throws(JSONException::class)
    fun save() {
        // Without a cacheFile nothing is written; file errors are swallowed, though errors while
        // building the JSON still propagate.
        val file = cacheFile ?: return
        val obj = JSONObject()
        synchronized(entries) {
            for ((host, entry) in entries) {
                obj.put(host, JSONObject()
                    .put("addresses", JSONArray(entry.entries))
                    .put("savedAt", entry.timeMillis))
            }
        }
        // Write to `.tmp` first and rename it into place.
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(obj.toString())
            if (!tmp.renameTo(file)) {
                // Fallback: write the final file directly and discard the tmp.
                file.writeText(obj.toString())
                tmp.delete()
            }
        }
    }

    fun trim(): Boolean {
        var removed = false
        // Removes from the front: with 258 hosts the two earliest-inserted go and true is
        // returned; re-putting an existing host keeps its position.
        while (entries.size > MAX_HOSTS) {
            val firstKey = entries.keys.first()
            entries.remove(firstKey)
            removed = true
        }
        return removed
    }
}
