package vpn.control;

import android.app.Service;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;

/**
 * Posted when a sing-box stop left the core running: while the session is still current the stop
 * is tried again on the service executor, up to three attempts (result counts them); after that
 * the service gives up the foreground and stops with the failure recorded.
 */
public final class ServiceFinishTask implements Runnable {
    public final RalsaVoVPNService service;
    public final LifecycleLease2 session;
    public final int result;
    public final int startId;
    public final String message;
    public final int kind;

    public ServiceFinishTask(RalsaVoVPNService service, LifecycleLease2 session, int result, int startId, String message, int kind) {
        this.service = service;
        this.session = session;
        this.result = result;
        this.startId = startId;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!service.isCurrent(session, false)) {
            return;
        }
        if (result < 2) {
            RalsaVoVPNService.executor.execute(() -> service.finishSession(session, startId, result + 1, message));
            return;
        }
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf(startId);
    }
}
