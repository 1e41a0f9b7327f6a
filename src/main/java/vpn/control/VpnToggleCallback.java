/*
 * Listener for v2ray start and stop results; kind decides what payload holds. Kind 0 holds a
 * Context: on finish it marks v2ray enabled and then reports true, and on failure it reports
 * false. Other kinds hold a BoundAction that runs on finish; on failure they log and report false.
 */
package vpn.control;

import android.content.Context;
import android.util.Log;

import app.geodata.BoundAction;
import app.v2ray.control.ServiceListener;
import app.functional.ResultCallback;

public final class VpnToggleCallback implements ServiceListener {
    public final int kind;
    public final ResultCallback callback;
    public final Object payload;

    public VpnToggleCallback(Object payload, ResultCallback callback, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.callback = callback;
    }

    @Override // app.v2ray.control.ServiceListener
    public final void onFinished() {
        switch (this.kind) {
            case 0:
                VpnToggle vpnToggle = VpnToggle.instance;
                VpnToggle.markVpnEnabled((Context) this.payload, "v2ray");
                this.callback.onResult(true);
                return;
            // For this kind, finishing does not call the callback; only the BoundAction runs.
            default:
                ((BoundAction) this.payload).invoke();
                return;
        }
    }

    @Override // app.v2ray.control.ServiceListener
    public final void onFailed(String reason, String message) {
        switch (this.kind) {
            case 0:
                Log.w("DoDoVpnToggle", "StartV2ray failed (" + reason + "): " + message);
                this.callback.onResult(false);
                return;
            default:
                Log.w("DoDoVpnToggle", "StopV2ray failed (" + reason + "): " + message);
                // The stop failure is reported on VpnToggle's executor, while the start failure
                // reports on the listener's own calling thread.
                VpnToggle.executor.execute(() -> this.callback.onResult(Boolean.FALSE));
                return;
        }
    }
}
