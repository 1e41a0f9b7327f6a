/*
 * Reads a JSON object stored as one string into a map from key to JsonValue; an absent or
 * unparseable string yields an empty map.
 */
package actions

import android.content.Context
import app.storage.FlutterPrefs
import app.subscription.JsonValue
import org.json.JSONObject

internal class ServerOrderReader(private val store: FlutterPrefs) {

    constructor(context: Context) : this(FlutterPrefs(context, 0))

    fun getServerOrder(): Map<String, JsonValue> {
        val raw = store.getString("dodo.android.server_order.v1") ?: return emptyMap()
        val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = mutableMapOf<String, JsonValue>()
        for (key in parsed.keys()) {
            // Non-string values and strings that match no entry's value are skipped, not fatal.
            val value = parsed.opt(key) as? String ?: continue
            val sort = JsonValue.entries.firstOrNull { it.value == value } ?: continue
            out[key] = sort
        }
        return out
    }
}
