/*
 * Kind 0 tears down the Amnezia service for a lease that is still the current tunnel. It clears
 * the handler queue, runs AmneziaWgTask 1 to leave the foreground and refresh surfaces, then stops
 * the service for the start id. Any other kind calls finishStop with attempt 0 and no reason.
 */
package vpn.control;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

public final class ServiceStopTask implements Runnable {
    public final int kind;
    public final LifecycleLease lease;
    public final AmneziaWgRemoteService service;
    public final int startId;

    public ServiceStopTask(AmneziaWgRemoteService service, LifecycleLease lease, int startId, int kind) {
        this.kind = kind;
        this.service = service;
        this.lease = lease;
        this.startId = startId;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int startId = this.startId;
        LifecycleLease lifecycleLease = this.lease;
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        if (kind == 0) {
            if (amneziaWgRemoteService.isCurrentTunnel(lifecycleLease, false)) {
                // A null token removes every pending callback and message on this handler,
                // including any queued ReconnectTask stages.
                amneziaWgRemoteService.handler.removeCallbacksAndMessages(null);
                amneziaWgRemoteService.runIfCurrent(lifecycleLease, false, new AmneziaWgTask(amneziaWgRemoteService, 1));
                // stopSelfResult stops the service only if startId matches the most recent start
                // request.
                amneziaWgRemoteService.stopSelfResult(startId);
                return;
            }
            return;
        }
        amneziaWgRemoteService.finishStop(lifecycleLease, startId, 0, null);
    }
}
