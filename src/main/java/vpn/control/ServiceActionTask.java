package vpn.control;

import android.content.Context;
import android.content.Intent;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.dodo.dalnetro.vpn.ToggleVpnReceiver;
import app.functional.a_2;

/**
 * Kind 0 writes state (false, false) with the reason. Kind 1 shows a foreground notification built
 * from the reason. Any other kind writes state (false, true) with the reason.
 */
public final class ServiceActionTask implements a_2 {
    public final int kind;
    public final String reason;
    public final AmneziaWgRemoteService service;

    public ServiceActionTask(AmneziaWgRemoteService amneziaWgRemoteService, String str, int i) {
        this.kind = i;
        this.service = amneziaWgRemoteService;
        this.reason = str;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        R5.h hVar = R5.h.a;
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        String str = this.reason;
        switch (i) {
            case 0:
                VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
                Context applicationContext = amneziaWgRemoteService.getApplicationContext();
                e6.h.d(applicationContext, "getApplicationContext(...)");
                VpnStateController.writeAmneziaState$default(vpnStateController, applicationContext, false, false, 0L, 0L, str, null, 92);
                return hVar;
            case 1:
                VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
                // Id 3001 is shared with AmneziaWgTask, so this replaces the service notification
                // rather than stacking a second one. The refresh broadcast follows the change.
                amneziaWgRemoteService.startForeground(3001, amneziaWgRemoteService.buildNotification(str, false));
                Context applicationContext2 = amneziaWgRemoteService.getApplicationContext();
                e6.h.d(applicationContext2, "getApplicationContext(...)");
                Context applicationContext3 = applicationContext2.getApplicationContext();
                applicationContext3.sendBroadcast(new Intent(applicationContext3, ToggleVpnReceiver.class).setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
                return hVar;
            default:
                VpnStateController vpnStateController3 = AmneziaWgRemoteService.tunnelManager;
                Context applicationContext4 = amneziaWgRemoteService.getApplicationContext();
                e6.h.d(applicationContext4, "getApplicationContext(...)");
                // This differs from case 0 only in the second flag, which is true here. The reason
                // is kept in both.
                VpnStateController.writeAmneziaState$default(vpnStateController3, applicationContext4, false, true, 0L, 0L, str, null, 88);
                return hVar;
        }
    }
}
