package vpn.control;

import android.content.Context;
import android.content.SharedPreferences;

import app.functional.ResultCallback;
import app.v2ray.control.V2rayController;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;

/**
 * Run by NorroFenStore.runIfTransitionMatches for a start. Kind 0 (backend, prefs, callback)
 * starts the backend from its saved configuration; kind 1 (before, deliver) first stops the
 * active backends and then starts the requested one through VpnToggle.startConnect.
 */
public final class LoadHandler implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final String backend;
    public final Context context;
    public final SharedPreferences prefs;
    public final long generation;
    public final ResultCallback callback;
    public final Set<String> before;

    public LoadHandler(String backend, Context context, SharedPreferences prefs, long generation, ResultCallback callback) {
        this.kind = 0;
        this.backend = backend;
        this.context = context;
        this.prefs = prefs;
        this.generation = generation;
        this.callback = callback;
        this.before = null;
    }

    public LoadHandler(Context context, Set<String> before, String backend, long generation, ResultCallback deliver) {
        this.kind = 1;
        this.backend = backend;
        this.context = context;
        this.prefs = VpnToggle.getPreferences(context);
        this.generation = generation;
        this.callback = deliver;
        this.before = before;
    }

    @Override
    public kotlin.Unit invoke() {
        if (kind == 1) {
            VpnToggle.stopBackends(context, before, stopped -> {
                if (Boolean.TRUE.equals(stopped)) {
                    VpnToggle.startConnect(context, backend, generation, (SurfaceActionCallback) callback);
                } else {
                    callback.onResult(Boolean.FALSE);
                }
            });
            return kotlin.Unit.INSTANCE;
        }
        switch (backend) {
            case "v2ray": {
                String config = prefs.getString("flutter.last_v2ray_config_json", null);
                String remark = prefs.getString("flutter.last_v2ray_remark", null);
                V2rayController.start(context, remark, config, blockedApps(), new ArrayList<String>(), 1,
                        new VpnToggleCallback(context, callback, 0));
                break;
            }
            case "ralsavo": {
                VpnStateController.INSTANCE.startRalsaVo(context,
                        prefs.getString("flutter.last_ralsavo_config_json", ""), 0, 0,
                        prefs.getString("flutter.last_ralsavo_server_name", null), false);
                VpnToggle.executor.execute(() -> finishWhenUp("ralsavo"));
                break;
            }
            case "amneziawg": {
                VpnStateController.INSTANCE.startAmnezia(context,
                        prefs.getString("flutter.last_amneziawg_config", ""),
                        prefs.getString("flutter.last_amneziawg_server_name", null), false);
                VpnToggle.executor.execute(() -> finishWhenUp("amneziawg"));
                break;
            }
            default:
                callback.onResult(Boolean.FALSE);
        }
        return kotlin.Unit.INSTANCE;
    }

    private void finishWhenUp(String name) {
        boolean up = VpnToggle.awaitBackend(context, name);
        if (up) {
            VpnToggle.markVpnEnabled(context, name);
        }
        callback.onResult(up);
    }

    /** The blocked apps saved by VpnPrefsWriter: the list prefix followed by a JSON array. */
    private ArrayList<String> blockedApps() {
        ArrayList<String> apps = new ArrayList<>();
        String raw = prefs.getString("flutter.last_blocked_apps_json", null);
        if (raw == null || raw.indexOf('[') < 0) {
            return apps;
        }
        try {
            JSONArray array = new JSONArray(raw.substring(raw.indexOf('[')));
            for (int i = 0; i < array.length(); i++) {
                apps.add(array.getString(i));
            }
        } catch (Exception ignored) {
        }
        return apps;
    }
}
