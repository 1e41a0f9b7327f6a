/*
 * Callback run with a Boolean result. True starts the VPN connect with the stored context, source
 * link and generation and passes the callback on. False reports false to the callback straight
 * away.
 */
package vpn.control;

import android.content.Context;

import app.functional.l_2;

public final class StartVpnAction implements l_2 {
    public final BooleanCallback callback;
    public final Context context;
    public final long generation;
    public final String sourceLink;

    public StartVpnAction(Context context, String sourceLink, long j, BooleanCallback booleanCallback) {
        this.context = context;
        this.sourceLink = sourceLink;
        this.generation = j;
        this.callback = booleanCallback;
    }

    @Override
    public final Object a(Object obj) {
        // The cast and unboxing require a non-null Boolean; null throws NullPointerException.
        if (((Boolean) obj).booleanValue()) {
            VpnToggle vpnToggle = VpnToggle.instance;
            VpnToggle.startConnect(this.context, this.sourceLink, this.generation, this.callback);
        } else {
            this.callback.a(false);
        }
        return R5.h.a;
    }
}
