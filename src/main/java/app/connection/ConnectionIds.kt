/*
 * Reads the core's connection snapshot (RustXrayNative.nativeConnectionSnapshot): a JSON array of
 * open connections, each an object with its "id" and its "network" ("tcp" or "udp"). Written from
 * its caller, app.json.NetworkChangeCallback, which closes the TCP ones after a network change.
 */
package app.connection

import org.json.JSONArray

/** The ids of the snapshot's TCP connections, or null when the snapshot is not a JSON array. */
fun parseTcpConnectionIds(snapshot: String): List<Long>? {
    val connections = runCatching { JSONArray(snapshot) }.getOrNull() ?: return null
    val ids = ArrayList<Long>()
    for (i in 0 until connections.length()) {
        val connection = connections.optJSONObject(i) ?: continue
        if (connection.optString("network").equals("tcp", ignoreCase = true) && connection.has("id")) {
            ids.add(connection.optLong("id"))
        }
    }
    return ids
}
