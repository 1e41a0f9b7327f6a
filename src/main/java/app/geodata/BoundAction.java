package app.geodata;

import android.content.Context;

import app.functional.ResultCallback;
import vpn.control.VpnStateController;
import vpn.control.VpnToggle;

/**
 * Small actions bound to their values. Kind 5 (first: Ref.BooleanRef "closed", second: the
 * sing-box service) records the sing-box stop: stopped when the core closed, failed otherwise.
 * Kind 7 (first: Context, second: ResultCallback) ends a backend stop: the VPN is marked disabled
 * and the callback hears true.
 */
public final class BoundAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final Object first;
    public final Object second;

    public BoundAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public kotlin.Unit invoke() {
        if (kind == 5) {
            Context context = ((Context) second).getApplicationContext();
            if (((kotlin.jvm.internal.Ref.BooleanRef) first).element) {
                VpnStateController.INSTANCE.markRalsaVoStopped(context, null);
            } else {
                VpnStateController.INSTANCE.markRalsaVoFailed(context, "Failed to stop sing-box");
            }
        } else {
            VpnToggle.markVpnDisabled((Context) first);
            ((ResultCallback) second).onResult(Boolean.TRUE);
        }
        return kotlin.Unit.INSTANCE;
    }
}
