/*
 * Wraps a map from link strings to values, and kind selects what to do with it. Kinds 0 to 2 look
 * up and parse one link; any other kind persists the whole map as JSON.
 */
package app.layout

import app.network.NetworkDirectives
import app.network.ProxyLinks
import app.storage.PrefsEditor
import app.subscription.JsonValue
import app.subscription.LinkSettings
import org.json.JSONObject

class LinkRepository(private val links: Map<String, Any?>, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> {
            val link = o as String
            ProxyLinks.parseSubscription(link, links[link] as String?)
        }
        1 -> {
            val link = o as String
            LinkSettings.parseLinkSettings(link, links[link] as String?) != null
    }
        2 -> {
        val server = o as String
        // The map value, possibly null, is passed on as the kept config.
        val keptConfig = links[server]
        NetworkDirectives.parseCached(server, keptConfig as String?)
    }
        else -> {
            val store = o as PrefsEditor
            // An empty map removes the stored order key rather than writing an empty JSON object.
            if (links.isEmpty()) {
                store.remove("dodo.android.server_order.v1")
            } else {
                val json = JSONObject().apply {
                    links.forEach { put(it.key, (it.value as JsonValue).toJsonValue()) }
                }.toString()
                store.putString("dodo.android.server_order.v1", json)
            }
            Unit
        }
    }
}
