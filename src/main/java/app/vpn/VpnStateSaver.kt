/*
 * Stages the settings of the last v2ray connection into a SharedPreferences editor so they can be
 * read back later. It acts as a function over an editor: each call only queues puts and removes,
 * so the caller must still apply or commit the editor for anything to be saved.
 */
package app.vpn

import android.content.SharedPreferences
import org.json.JSONArray

internal class VpnStateSaver(
    private val sourceLink: String,
    private val subscriptionId: String,
    private val disconnectLabel: String,
    private val configJson: String,
    private val remark: String,
    private val geoDataScope: String?,
    private val blockedApps: List<String>,
) : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        editor
            .putString("flutter.last_android_vpn_backend", "v2ray")
            .putString("flutter.last_android_vpn_source_link", sourceLink)
            .putString("flutter.last_android_vpn_subscription_id", subscriptionId)
            .putString("flutter.last_disconnect_label", disconnectLabel)
            .putString("flutter.last_v2ray_config_json", configJson)
            .putString("flutter.last_v2ray_remark", remark)

        // A null scope removes the key instead of writing a value, so a scope saved by an earlier
        // connection does not carry over.
        if (geoDataScope == null) editor.remove("flutter.last_v2ray_geo_data_scope")
        else editor.putString("flutter.last_v2ray_geo_data_scope", geoDataScope)

        // The package list is saved as a JSON array string behind a fixed prefix, so an empty list
        // is saved as the prefix followed by "[]".
        val blockedAppsJson = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + JSONArray(blockedApps).toString()
        editor.putString("flutter.last_blocked_apps_json", blockedAppsJson)
    }
}
