/*
 * Function run by the Amnezia service with a stored string, branched by kind. Kind 0 and the
 * default kind write the Amnezia state with that string as the reason and differ only in the
 * second flag. Kind 1 puts the service in the foreground with a notification built from the
 * string, then asks the toggle receiver to refresh VPN surfaces. ConnectRetryTask runs kind 1
 * through runIfCurrent.
 */
package vpn.control;

import android.content.Context;
import android.content.Intent;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

public final class ServiceActionTask implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final String reason;
    public final AmneziaWgRemoteService service;

    public ServiceActionTask(AmneziaWgRemoteService amneziaWgRemoteService, String str, int i) {
        this.kind = i;
        this.service = amneziaWgRemoteService;
        this.reason = str;
    }

    @Override
    public final kotlin.Unit invoke() {
        int i = this.kind;
        kotlin.Unit hVar = kotlin.Unit.INSTANCE;
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        String str = this.reason;
        switch (i) {
            case 0:
                VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
                Context applicationContext = amneziaWgRemoteService.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                // Both flags are false here; the default branch sets the second flag true and is
                // otherwise the same call.
                vpnStateController.writeAmneziaState(applicationContext, false, false, 0L, 0L, str, null);
                return hVar;
            case 1:
                VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
                // Uses notification id 3001, the same as AmneziaWgTask kind 2, so whichever runs
                // later replaces the other's notification; the stored string goes to
                // buildNotification with the flag false.
                amneziaWgRemoteService.startForeground(3001, amneziaWgRemoteService.buildNotification(str, false));
                Context applicationContext2 = amneziaWgRemoteService.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                Context applicationContext3 = applicationContext2.getApplicationContext();
                // The broadcast is sent only after startForeground has returned, so the refresh
                // follows the foreground change.
                applicationContext3.sendBroadcast(new Intent().setClassName(applicationContext3, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
                return hVar;
            default:
                VpnStateController vpnStateController3 = AmneziaWgRemoteService.tunnelManager;
                Context applicationContext4 = amneziaWgRemoteService.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext4, "getApplicationContext(...)");
                vpnStateController3.writeAmneziaState(applicationContext4, false, true, 0L, 0L, str, null);
                return hVar;
        }
    }
}
