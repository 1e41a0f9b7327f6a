/*
 * Callback that ignores its Boolean argument: it opens the app for permission with the stored
 * generation, then reports false.
 */
package vpn.control;

import android.content.Context;

import app.functional.l_2;

public final class StopVpnAction implements l_2 {
    public final BooleanCallback callback;
    public final Context context;
    public final long generation;

    public StopVpnAction(Context context, long j, BooleanCallback booleanCallback) {
        this.context = context;
        this.generation = j;
        this.callback = booleanCallback;
    }

    /**
     * The argument is unboxed but never used, so true and false lead to the same steps; a null
     * argument still throws on unboxing.
     */
    @Override
    public final Object a(Object obj) {
        ((Boolean) obj).booleanValue();
        VpnToggle vpnToggle = VpnToggle.instance;
        VpnToggle.openAppForPermission(this.context, this.generation, null);
        this.callback.a(false);
        return R5.h.a;
    }
}
