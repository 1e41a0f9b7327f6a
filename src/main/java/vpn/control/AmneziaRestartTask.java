/*
 * Writes the Amnezia tunnel state once when invoked, using the captured service's application
 * context, restart flag and reason, through the shared tunnelManager controller.
 */
package vpn.control;

import android.content.Context;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;
import app.functional.a_2;

public final class AmneziaRestartTask implements a_2 {
    public final AmneziaWgRemoteService service;
    public final boolean restart;
    public final String reason;

    public AmneziaRestartTask(AmneziaWgRemoteService amneziaWgRemoteService, boolean z, String str) {
        this.service = amneziaWgRemoteService;
        this.restart = z;
        this.reason = str;
    }

    @Override
    public final Object invoke() {
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
        Context applicationContext = amneziaWgRemoteService.getApplicationContext();
        e6.h.d(applicationContext, "getApplicationContext(...)");
        // The restart flag is passed as the first state flag and its negation as the second, so
        // exactly one of the two is set; the reason is passed through unchanged.
        VpnStateController.writeAmneziaState$default(vpnStateController, applicationContext, this.restart, !this.restart, 0L, 0L, this.reason, null, 88);
        return R5.h.a;
    }
}
