/*
 * Reads the links the connectivity watchdog recorded as failing ("dodo.connection_failed_links.v1":
 * a JSON map of link to failure time in seconds). A mark holds for 12 hours (the privacy text: "a
 * server that carried no traffic is marked unavailable for 12 hours, until a later check passes"),
 * so older entries are left out; a missing or unreadable value gives no links.
 */
package app.vpn

import app.geo.install.ComposeUtils
import app.storage.FlutterPrefs
import org.json.JSONObject

internal fun ComposeUtils.Companion.loadConnectionFailedLinks(store: FlutterPrefs, nowMs: Long): Map<String, Double> {
    val json = runCatching { JSONObject(store.getString("dodo.connection_failed_links.v1") ?: return emptyMap()) }
        .getOrNull() ?: return emptyMap()
    val links = LinkedHashMap<String, Double>()
    for (link in json.keys()) {
        val failedAt = json.optDouble(link, Double.NaN)
        if (!failedAt.isNaN() && nowMs / 1000.0 - failedAt < 12 * 3600) links[link] = failedAt
    }
    return links
}
