package vpn.control;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

/**
 * Kind 0 stops the service for a current tunnel. Any other kind finishes the stop through
 * finishStop with this start id.
 */
public final class ServiceStopTask implements Runnable {
    public final int kind;
    public final LifecycleLease lease;
    public final AmneziaWgRemoteService service;
    public final int startId;

    public ServiceStopTask(AmneziaWgRemoteService amneziaWgRemoteService, LifecycleLease lifecycleLease, int i, int i2) {
        this.kind = i2;
        this.service = amneziaWgRemoteService;
        this.lease = lifecycleLease;
        this.startId = i;
    }

    @Override
    public final void run() {
        int i = this.kind;
        int i2 = this.startId;
        LifecycleLease lifecycleLease = this.lease;
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        if (i == 0) {
            VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
            if (amneziaWgRemoteService.isCurrentTunnel(lifecycleLease, false)) {
                // Clearing every pending callback first keeps queued reconnect or retry tasks from
                // running once the stop begins.
                amneziaWgRemoteService.handler.removeCallbacksAndMessages(null);
                amneziaWgRemoteService.runIfCurrent(lifecycleLease, false, new AmneziaWgTask(amneziaWgRemoteService, 1));
                // stopSelfResult stops only if startId is the latest start id, so a newer start
                // request keeps the service alive.
                amneziaWgRemoteService.stopSelfResult(i2);
                return;
            }
            return;
        }
        VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
        amneziaWgRemoteService.finishStop(lifecycleLease, i2, 0, null);
    }
}
