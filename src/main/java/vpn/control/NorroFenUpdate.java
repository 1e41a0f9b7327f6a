package vpn.control;

import android.content.Context;

import app.dodo.dalnetro.vpn.ToggleVpnReceiver;

/**
 * Mode picks the connect value for applyConnectState: 0 passes TRUE, 1 passes null, and any other
 * mode passes FALSE. The argument is cast to d6.l_2 and forwarded as the callback.
 */
public final class NorroFenUpdate implements d6.l_2 {
    public final int mode;
    public final Context context;

    public NorroFenUpdate(Context context, int i) {
        this.mode = i;
        this.context = context;
    }

    @Override
    public final Object a(Object obj) {
        switch (this.mode) {
            case 0: {
                d6.l_2 callback = (d6.l_2) obj;
                int i = ToggleVpnReceiver.requestCode;
                VpnToggle instance = VpnToggle.instance;
                VpnToggle.applyConnectState(this.context, Boolean.TRUE, callback, null, 1016);
                return R5.h.a;
            }
            case 1: {
                d6.l_2 callback2 = (d6.l_2) obj;
                int i2 = ToggleVpnReceiver.requestCode;
                VpnToggle.applyConnectState(this.context, null, callback2, null, 1016);
                return R5.h.a;
            }
            default: {
                d6.l_2 callback3 = (d6.l_2) obj;
                int i3 = ToggleVpnReceiver.requestCode;
                VpnToggle instance = VpnToggle.instance;
                VpnToggle.applyConnectState(this.context, Boolean.FALSE, callback3, null, 1016);
                return R5.h.a;
            }
        }
    }
}
