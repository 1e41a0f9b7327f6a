package app.callbacks;

import android.content.Context;

import app.functional.ResultCallback;

import java.util.Set;

import vpn.control.VpnToggle;

/** Kind 2: the disconnect of a surface command, stopping the given backends. */
public final class StopBackendsAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final Context context;
    public final Set<String> backends;
    public final ResultCallback callback;
    public final int kind;

    public StopBackendsAction(Context context, Set<String> backends, ResultCallback callback, int kind) {
        this.context = context;
        this.backends = backends;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public kotlin.Unit invoke() {
        VpnToggle.stopBackends(context, backends, callback);
        return kotlin.Unit.INSTANCE;
    }
}
