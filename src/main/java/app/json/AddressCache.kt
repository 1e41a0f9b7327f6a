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

    @Throws(JSONException::class)
    fun save() {
        // Without a cacheFile nothing is written; file errors are swallowed, though errors while
        // building the JSON still propagate.
        val file = cacheFile ?: return
        val obj = JSONObject()
        for ((host, entry) in entries) {
            obj.put(host, JSONObject()
                .put("addresses", JSONArray(entry.entries))
                .put("savedAt", entry.timeMillis))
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
