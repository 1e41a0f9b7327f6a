/*
 * Fills a SharedPreferences editor with the last VPN connection. The backend, source link,
 * subscription id and disconnect label keys are written first for every backend. Then config and
 * name keys are written for the amneziawg, v2ray and ralsavo backends only; any other backend name
 * writes only the common keys. Nothing is saved until the caller applies or commits the editor.
 */
package vpn.control;

import android.content.SharedPreferences;


import java.util.List;

import org.json.JSONArray;

public final class VpnPrefsWriter implements kotlin.jvm.functions.Function1<Object, kotlin.Unit> {
    public final String backend;
    public final List blockedApps;
    public final String configJson;
    public final String disconnectLabel;
    public final String serverName;
    public final String sourceLink;
    public final String subscriptionId;

    public VpnPrefsWriter(String backend, String sourceLink, String subscriptionId, String disconnectLabel, String configJson, String serverName, List blockedApps) {
        this.backend = backend;
        this.sourceLink = sourceLink;
        this.subscriptionId = subscriptionId;
        this.disconnectLabel = disconnectLabel;
        this.configJson = configJson;
        this.serverName = serverName;
        this.blockedApps = blockedApps;
    }

    @Override
    public final kotlin.Unit invoke(Object editorObject) {
        SharedPreferences.Editor editor = (SharedPreferences.Editor) editorObject;
        // A null editor throws here, before any key is written.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editor, "<this>");
        editor.putString("flutter.last_android_vpn_backend", this.backend);
        editor.putString("flutter.last_android_vpn_source_link", this.sourceLink);
        editor.putString("flutter.last_android_vpn_subscription_id", this.subscriptionId);
        editor.putString("flutter.last_disconnect_label", this.disconnectLabel);
        // Each case matches the backend's hashCode and then confirms it with equals, so a
        // different string with the same hash falls through without writing. The backend must not
        // be null.
        switch (this.backend.hashCode()) {
            case -688029601:
                if (this.backend.equals("amneziawg")) {
                    editor.putString("flutter.last_amneziawg_config", this.configJson);
                    editor.putString("flutter.last_amneziawg_server_name", this.serverName);
                    break;
                }
                break;
            case 110577710:
                if (this.backend.equals("v2ray")) {
                    // v2ray stores the server name under a remark key, unlike the other two
                    // backends.
                    editor.putString("flutter.last_v2ray_config_json", this.configJson);
                    editor.putString("flutter.last_v2ray_remark", this.serverName);
                    List list = this.blockedApps;
                    // Blocked apps are written only for v2ray and only for a non-null list, as
                    // JSON array text appended to a fixed prefix. A null list leaves that key
                    // untouched.
                    if (list != null) {
                        editor.putString("flutter.last_blocked_apps_json", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + new JSONArray(list));
                        break;
                    }
                }
                break;
            case 2094522588:
                if (this.backend.equals("ralsavo")) {
                    editor.putString("flutter.last_ralsavo_config_json", this.configJson);
                    editor.putString("flutter.last_ralsavo_server_name", this.serverName);
                    break;
                }
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
