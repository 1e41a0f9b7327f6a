/*
 * Performs one service-state side effect chosen by mode, as a Kotlin Function0 that callers such
 * as runIfCurrent and runIfLeaseCurrent invoke. Modes 0 and 1 put the service in the foreground
 * with notification id 2001, built with false and true respectively. Mode 2 leaves the foreground.
 * Each of these three then broadcasts the refresh action to ToggleVpnReceiver. Mode 3 marks the
 * core as starting on the controller. Any other mode, used as 4 by CoreStartTask, writes the
 * persisted running state under the controller's monitor.
 */
package vpn.control;

import android.content.Context;
import android.content.Intent;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

public final class ServiceStateAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int mode;
    public final RalsaVoVPNService service;

    public ServiceStateAction(RalsaVoVPNService ralsaVoVPNService, int i) {
        this.mode = i;
        this.service = ralsaVoVPNService;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (this.mode) {
            case 0: {
                RalsaVoVPNService ralsaVoVPNService = this.service;
                ExecutorService executorService = RalsaVoVPNService.executor;
                // Modes 0 and 1 use the same id 2001, so switching between them replaces the one
                // notification instead of adding a second.
                ralsaVoVPNService.startForeground(2001, ralsaVoVPNService.buildNotification(false));
                Context applicationContext = ralsaVoVPNService.getApplicationContext();
                Context appContext = applicationContext.getApplicationContext();
                // setClassName with a Context builds an explicit intent for that receiver class in
                // this app's own package, so only that receiver gets the refresh.
                appContext.sendBroadcast(new Intent().setClassName(appContext, "app.dodo.dalnetro.vpn.ToggleVpnReceiver")
                        .setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                RalsaVoVPNService ralsaVoVPNService2 = this.service;
                ExecutorService executorService2 = RalsaVoVPNService.executor;
                ralsaVoVPNService2.startForeground(2001, ralsaVoVPNService2.buildNotification(true));
                Context applicationContext = ralsaVoVPNService2.getApplicationContext();
                Context appContext = applicationContext.getApplicationContext();
                appContext.sendBroadcast(new Intent().setClassName(appContext, "app.dodo.dalnetro.vpn.ToggleVpnReceiver")
                        .setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                RalsaVoVPNService ralsaVoVPNService3 = this.service;
                ExecutorService executorService3 = RalsaVoVPNService.executor;
                // Flag value 1 is STOP_FOREGROUND_REMOVE, so the notification is removed as the
                // service leaves the foreground.
                ralsaVoVPNService3.stopForeground(1);
                Context applicationContext = ralsaVoVPNService3.getApplicationContext();
                Context appContext = applicationContext.getApplicationContext();
                appContext.sendBroadcast(new Intent().setClassName(appContext, "app.dodo.dalnetro.vpn.ToggleVpnReceiver")
                        .setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"));
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                RalsaVoVPNService ralsaVoVPNService4 = this.service;
                ExecutorService executorService4 = RalsaVoVPNService.executor;
                VpnStateController.INSTANCE.markRalsaVoStarting(ralsaVoVPNService4);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                Context ralsaVoVPNService5 = this.service;
                ExecutorService executorService5 = RalsaVoVPNService.executor;
                VpnStateController vpnStateController = VpnStateController.INSTANCE;
                Context applicationContext = ralsaVoVPNService5.getApplicationContext();
                // Read, edit and write happen under the RALSAVO controller's monitor, so other
                // writers locking it cannot interleave and drop fields.
                synchronized (vpnStateController) {
                    Properties readRalsaVoState = VpnStateController.readRalsaVoState(applicationContext);
                    readRalsaVoState.put("running", "true");
                    readRalsaVoState.put("starting", "false");
                    readRalsaVoState.put("updated_at", String.valueOf(System.currentTimeMillis()));
                    // connected_at is written only when missing or blank, so writing the running
                    // state again does not reset the connection time.
                    String property = readRalsaVoState.getProperty("connected_at");
                    if (property == null || kotlin.text.StringsKt.isBlank(property)) {
                        readRalsaVoState.put("connected_at", String.valueOf(System.currentTimeMillis()));
                    }
                    // Traffic counters are measured from the moment the service came up
                    String property2 = readRalsaVoState.getProperty("rx_base");
                    if (property2 == null || kotlin.text.StringsKt.isBlank(property2)) {
                        // The rx and tx baselines are likewise set only when absent, so a repeated
                        // call keeps the counters measured from the first baseline.
                        readRalsaVoState.put("rx_base", String.valueOf(VpnStateController.getRxBytes(applicationContext)));
                    }
                    String property3 = readRalsaVoState.getProperty("tx_base");
                    if (property3 == null || kotlin.text.StringsKt.isBlank(property3)) {
                        readRalsaVoState.put("tx_base", String.valueOf(VpnStateController.getTxBytes(applicationContext)));
                    }
                    // The stored error is dropped because this branch records a successful start.
                    readRalsaVoState.remove("last_error");
                    // Written back before the monitor is released, so the read-modify-write cannot
                    // interleave with other writers that lock the controller.
                    VpnStateController.INSTANCE.writeState(applicationContext, readRalsaVoState);
                    return kotlin.Unit.INSTANCE;
                }
            }
        }
    }
}
