/*
 * Runs one of four service actions picked by kind when invoked. Kind 0 writes the Amnezia state
 * with the first flag set and the current time. Kind 1 leaves the foreground and cancels the
 * notification. Kind 2 enters the foreground with a notification built from the server name. Any
 * other kind writes the state with the second flag set. Kinds 1 and 2 then send an explicit
 * broadcast to the toggle receiver so VPN surfaces refresh after the foreground change.
 */
package vpn.control;

import android.content.Context;
import android.content.Intent;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

public final class AmneziaWgTask implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final AmneziaWgRemoteService service;

    public AmneziaWgTask(AmneziaWgRemoteService amneziaWgRemoteService, int i) {
        this.kind = i;
        this.service = amneziaWgRemoteService;
    }

    @Override
    public final kotlin.Unit invoke() {
        int i = this.kind;
        if (i == 0) {
            AmneziaWgRemoteService amneziaWgRemoteService = this.service;
            VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
            Context applicationContext = amneziaWgRemoteService.getApplicationContext();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            // Only this branch passes a timestamp; the last branch passes null in that position.
            vpnStateController.writeAmneziaState(applicationContext, true, false, 0L, 0L, null, System.currentTimeMillis());
        } else if (i == 1) {
            AmneziaWgRemoteService amneziaWgRemoteService2 = this.service;
            VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
            // The flag 1 is Android's STOP_FOREGROUND_REMOVE, so foreground status and its
            // notification are dropped together before cancelNotification runs.
            amneziaWgRemoteService2.stopForeground(1);
            amneziaWgRemoteService2.cancelNotification();
            Context applicationContext2 = amneziaWgRemoteService2.getApplicationContext();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
            Context applicationContext3 = applicationContext2.getApplicationContext();
            // The intent names the receiver class explicitly, so only that receiver gets the
            // refresh action.
            applicationContext3.sendBroadcast(new Intent().setClassName(applicationContext3, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
        } else if (i == 2) {
            AmneziaWgRemoteService amneziaWgRemoteService3 = this.service;
            // Notification id 3001 is also used by ServiceActionTask kind 1, so a later
            // startForeground replaces that notification instead of adding a second one.
            amneziaWgRemoteService3.startForeground(3001, amneziaWgRemoteService3.buildNotification(amneziaWgRemoteService3.serverName, true));
            Context applicationContext4 = amneziaWgRemoteService3.getApplicationContext();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext4, "getApplicationContext(...)");
            Context applicationContext5 = applicationContext4.getApplicationContext();
            applicationContext5.sendBroadcast(new Intent().setClassName(applicationContext5, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
        } else {
            AmneziaWgRemoteService amneziaWgRemoteService4 = this.service;
            // Unlike the other branches, this one passes the service itself as the context, not
            // its application context.
            AmneziaWgRemoteService.tunnelManager.writeAmneziaState(amneziaWgRemoteService4, false, true, 0L, 0L, null, null);
        }
        return kotlin.Unit.INSTANCE;
    }
}
