package vpn.control;

import android.content.Context;
import android.content.Intent;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.dodo.dalnetro.vpn.ToggleVpnReceiver;
import app.functional.a_2;

/**
 * Kind 0 writes Amnezia state (true, false) stamped with the current time. Kind 1 leaves
 * foreground, kind 2 enters it, and any other value writes state (false, true).
 */
public final class AmneziaWgTask implements a_2 {
    public final int kind;
    public final AmneziaWgRemoteService service;

    public AmneziaWgTask(AmneziaWgRemoteService amneziaWgRemoteService, int i) {
        this.kind = i;
        this.service = amneziaWgRemoteService;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        if (i == 0) {
            AmneziaWgRemoteService amneziaWgRemoteService = this.service;
            VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
            Context applicationContext = amneziaWgRemoteService.getApplicationContext();
            e6.h.d(applicationContext, "getApplicationContext(...)");
            VpnStateController.writeAmneziaState$default(vpnStateController, applicationContext, true, false, 0L, 0L, null, System.currentTimeMillis(), 60);
        } else if (i == 1) {
            AmneziaWgRemoteService amneziaWgRemoteService2 = this.service;
            VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
            // Flag 1 removes the notification as the service leaves foreground.
            amneziaWgRemoteService2.stopForeground(1);
            amneziaWgRemoteService2.cancelNotification();
            Context applicationContext2 = amneziaWgRemoteService2.getApplicationContext();
            e6.h.d(applicationContext2, "getApplicationContext(...)");
            Context applicationContext3 = applicationContext2.getApplicationContext();
            // The intent is explicit, so only ToggleVpnReceiver gets this refresh.
            applicationContext3.sendBroadcast(new Intent(applicationContext3, ToggleVpnReceiver.class).setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
        } else if (i == 2) {
            AmneziaWgRemoteService amneziaWgRemoteService3 = this.service;
            // Notification id 3001 is also used by ServiceActionTask, so each call replaces the
            // single service notification instead of adding one.
            amneziaWgRemoteService3.startForeground(3001, amneziaWgRemoteService3.buildNotification(amneziaWgRemoteService3.serverName, true));
            Context applicationContext4 = amneziaWgRemoteService3.getApplicationContext();
            e6.h.d(applicationContext4, "getApplicationContext(...)");
            Context applicationContext5 = applicationContext4.getApplicationContext();
            applicationContext5.sendBroadcast(new Intent(applicationContext5, ToggleVpnReceiver.class).setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
        } else {
            AmneziaWgRemoteService amneziaWgRemoteService4 = this.service;
            VpnStateController.writeAmneziaState$default(AmneziaWgRemoteService.tunnelManager, amneziaWgRemoteService4, false, true, 0L, 0L, null, null, 120);
        }
        return R5.h.a;
    }
}
