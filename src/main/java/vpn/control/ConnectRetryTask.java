/*
 * Runnable for the Amnezia service, branched by kind. Kind 0 runs ServiceActionTask 1 under the
 * lease and, if that call returns true, posts a DispatchRunnable carrying the attempt to the
 * service handler. Any other kind calls finishStop for the lease.
 */
package vpn.control;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

public final class ConnectRetryTask implements Runnable {
    public final int kind;
    public final int attempt;
    public final LifecycleLease lease;
    public final String reason;
    public final AmneziaWgRemoteService service;

    public ConnectRetryTask(AmneziaWgRemoteService amneziaWgRemoteService, LifecycleLease lifecycleLease, int i, String str, int i2) {
        this.kind = i2;
        this.service = amneziaWgRemoteService;
        this.lease = lifecycleLease;
        this.attempt = i;
        this.reason = str;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.reason;
        int i2 = this.attempt;
        LifecycleLease lifecycleLease = this.lease;
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        if (i == 0) {
            VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
            // Only a true result from runIfCurrent leads to the follow-up post; false ends the
            // task with nothing queued.
            if (amneziaWgRemoteService.runIfCurrent(lifecycleLease, true, new ServiceActionTask(amneziaWgRemoteService, str, 1))) {
                amneziaWgRemoteService.handler.post(new app.tasks.DispatchRunnable(i2, 4, amneziaWgRemoteService, lifecycleLease));
                return;
            }
            return;
        }
        VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
        // The stored int goes in as finishStop's second argument, with 0 as the third.
        amneziaWgRemoteService.finishStop(lifecycleLease, i2, 0, str);
    }
}
