package vpn.control;

import android.content.Context;

import app.functional.ResultCallback;

/**
 * Mode picks the connect value for requestToggle: 0 passes TRUE, 1 passes null, and any other
 * mode passes FALSE. The argument is cast to ResultCallback and forwarded as the callback.
 */
public final class NorroFenUpdate implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int mode;
    public final Context context;

    public NorroFenUpdate(Context context, int i) {
        this.mode = i;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                ResultCallback callback = (ResultCallback) obj;
                VpnToggle instance = VpnToggle.instance;
                VpnToggle.requestToggle(this.context, Boolean.TRUE, callback, null, 1016);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                ResultCallback callback2 = (ResultCallback) obj;
                VpnToggle.requestToggle(this.context, null, callback2, null, 1016);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ResultCallback callback3 = (ResultCallback) obj;
                VpnToggle instance = VpnToggle.instance;
                VpnToggle.requestToggle(this.context, Boolean.FALSE, callback3, null, 1016);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
