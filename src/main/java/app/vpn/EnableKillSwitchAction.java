/*
 * Callback that receives whether a preparation step succeeded: on true it hands its stored
 * context, name, delay and result handler to VpnToggle.startConnect; on false it skips connecting
 * and reports FALSE to the handler itself.
 */
package app.vpn;

import android.content.Context;

import core.Unit;
import functions.Function1;

public final class EnableKillSwitchAction implements Function1 {
    public final Context context;
    public final String name;
    public final long delayMillis;
    public final VpnToggleHandler onResult;

    public EnableKillSwitchAction(Context context, String name, long delayMillis, VpnToggleHandler onResult) {
        this.context = context;
        this.name = name;
        this.delayMillis = delayMillis;
        this.onResult = onResult;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Boolean; null or another type throws here before the handler is
        // reached.
        boolean isPrepared = ((Boolean) obj).booleanValue();
        VpnToggleHandler handler = this.onResult;
        if (isPrepared) {
            VpnToggle.startConnect(context, name, delayMillis, handler);
        } else {
            handler.invoke(Boolean.FALSE);
        }
        return Unit.INSTANCE;
    }
}
