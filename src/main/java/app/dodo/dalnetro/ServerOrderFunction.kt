/*
 * Wraps one map in a function whose mode picks the job: look up a server's latency, look up a
 * string for an id, or save every choice as JSON into preferences. The map is read directly on
 * each call, so later changes to it show up in later calls.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.ServerItem
import org.json.JSONObject
import ping2.PingResult
import prefs.PreferencesEditor
import subscription.ServerChoice

class ServerOrderFunction(private val choices: LinkedHashMap<Any?, Any?>, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return when (mode) {
            0 -> {
                val serverItem = item as ServerItem
                (choices[serverItem] as PingResult?)?.latency
            }
            // An id with no entry gives an empty string, not null.
            1 -> {
                val serverId = item as String
                (choices[serverId] as String?) ?: ""
            }
            else -> {
                val target = item as PreferencesEditor
                val jsonObject = JSONObject()
                // Keys must be strings and values ServerChoice; the whole object is stored as one
                // string under a single key.
                for ((key, value) in choices) {
                    jsonObject.put(key as String, (value as ServerChoice).toJson())
                }
                target.putString("dodo.android.server_order.v1", jsonObject.toString())
                Unit
            }
        }
    }
}
