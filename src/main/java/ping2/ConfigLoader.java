/*
 * Clock supplier with five modes, chosen by the target field, each running one settings or probe
 * action when get() is called. Mode 0 probes addresses through the service's XrayProbe, and modes
 * 1 and 2 push edited TunnelSettings to a callback. Mode 3 validates and applies a ping endpoint,
 * and the default mode sets a state flag and starts a NetworkTask. Every mode reuses the same six
 * fields with different types, so get() casts them per mode and the constructor used must match
 * that mode.
 */
package ping2;

import android.content.Context;

import androidx.compose.runtime.v1_2;

import app.dodo.dalnetro.ping.AndroidPingProbeService;
import app.dodo.dalnetro.settings.SettingsExecutors;
import app.dodo.dalnetro.settings.SettingsPresets;

import app.diagnostics.DiagnosticLogger;
import app.diagnostics.SharedExecutors;
import functions.Clock;
import functions.Function1;
import actions.ReceiverAction;
import app.log.NetworkHelper;
import runtime.Unit;
import app.network.NetworkTask;
import tunnel.TargetMode;
import app.network.TunnelSettings;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class ConfigLoader implements Clock {
    public final int target;
    public final Object callback;
    public final Object extra;
    public final Object source;
    public final Object state;
    public final String key;

    /**
     * Generic constructor for modes 0 to 2, taking source, extra, callback, key, state and then
     * the mode.
     */
    public ConfigLoader(Object obj, Object obj2, Object obj3, String str, Object obj4, int i) {
        this.target = i;
        this.source = obj;
        this.extra = obj2;
        this.callback = obj3;
        this.key = str;
        this.state = obj4;
    }

    /**
     * Mode 4 constructor, served by the default branch; the string becomes the key handed to
     * NetworkTask.
     */
    public ConfigLoader(DiagnosticLogger appLogger, Context context, androidx.compose.runtime.n0_2 targetState, Function1 action, String str) {
        this.target = 4;
        this.source = targetState;
        this.extra = appLogger;
        this.callback = context;
        this.state = action;
        this.key = str;
    }

    /**
     * Mode 3 constructor, where the string is the value written into the error state when the
     * endpoint is rejected.
     */
    public ConfigLoader(String str, PingSettings pingSettings, Function1 function1, androidx.compose.runtime.n0_2 urlState, androidx.compose.runtime.n0_2 errorState) {
        this.target = 3;
        this.key = str;
        this.source = pingSettings;
        this.extra = function1;
        this.callback = urlState;
        this.state = errorState;
    }

    @Override
    public final Object get() {
        String pingProbeServer = this.key;
        Unit unit = Unit.INSTANCE;
        switch (this.target) {
            case 0: {
                AndroidPingProbeService service = (AndroidPingProbeService) this.source;
                JSONObject object = (JSONObject) this.extra;
                List list = (List) this.callback;
                PingProbe pingProbe = (PingProbe) this.state;
                XrayProbe selector = (XrayProbe) service.lazyNetworkSelector.getValue();
                int limit = pingProbe.limit();
                // Capped at 8, so a list of 12 passes 8 and a list of 3 passes 3.
                int min = Math.min(8, list.size());
                // Wraps the probe's expired() method as a callback for probeAddresses.
                ReceiverAction expired = new ReceiverAction(0, pingProbe, PingProbe.class, "expired", "expired()Z", 0, 13);
                // A batch mode is passed only for more than one address, and a single address gets
                // null.
                BatchMode batchMode = list.size() > 1 ? new BatchMode(0) : null;
                return XrayProbe.probeAddresses(selector, object, list, pingProbeServer, limit, min, expired, batchMode, null, 128);
            }
            case 1: {
                TunnelSettings tunnelSettings = (TunnelSettings) this.source;
                TargetMode mode = (TargetMode) this.extra;
                Function1 function1 = (Function1) this.callback;
                androidx.compose.runtime.n0_2 n0_2Var = (androidx.compose.runtime.n0_2) this.state;
                // Only a real mode change produces a new settings copy and writes the key into the
                // state; picking the current mode does nothing.
                if (tunnelSettings.mode != mode) {
                    function1.invoke(TunnelSettings.copy(tunnelSettings, null, mode, 1));
                    n0_2Var.setValue(pingProbeServer);
                }
                return unit;
            }
            case 2: {
                TunnelSettings tunnelSettings2 = (TunnelSettings) this.source;
                Integer num = (Integer) this.extra;
                Function1 targetModeState = (Function1) this.callback;
                androidx.compose.runtime.n0_2 portState = (androidx.compose.runtime.n0_2) this.state;
                // Unlike mode 1, this makes the copy with the new number and writes the state on
                // every call, even when the value is unchanged.
                targetModeState.invoke(TunnelSettings.copy(tunnelSettings2, num, null, 2));
                portState.setValue(pingProbeServer);
                return unit;
            }
            case 3: {
                PingSettings providerState = (PingSettings) this.source;
                Function1 function1 = (Function1) this.extra;
                v1_2 urlState = (androidx.compose.runtime.n0_2) this.callback;
                androidx.compose.runtime.n0_2 errorState = (androidx.compose.runtime.n0_2) this.state;
                PingSettings defaults = PingSettings.DEFAULT;
                List presets = SettingsPresets.presets;
                // A null from normalize marks the typed URL as invalid: the key is written as the
                // error and the settings are left alone.
                String endpoint = NetworkHelper.normalize((String) urlState.getValue());
                if (endpoint == null) {
                    errorState.setValue(pingProbeServer);
                } else {
                    // A valid URL clears any earlier error. The settings are rewritten only when
                    // the normalized endpoint differs, so retyping the current endpoint changes
                    // nothing.
                    errorState.setValue(null);
                    if (!endpoint.equals(providerState.endpoint)) {
                        function1.invoke(PingSettings.copy(providerState, null, endpoint, 0, 5));
                    }
                }
                return unit;
            }
            default: {
                androidx.compose.runtime.n0_2 targetState = (androidx.compose.runtime.n0_2) this.source;
                DiagnosticLogger appLogger = (DiagnosticLogger) this.extra;
                Context context = (Context) this.callback;
                Function1 action = (Function1) this.state;
                ExecutorService ioExecutor = SettingsExecutors.ioExecutor;
                // The state is set to true before the task is queued, so it already reads true
                // when get() returns and before the network work runs.
                targetState.setValue(Boolean.TRUE);
                SharedExecutors.executor.execute(new NetworkTask(appLogger, context, targetState, action, pingProbeServer));
                return unit;
            }
        }
    }
}
