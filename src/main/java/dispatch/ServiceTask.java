package dispatch;

import android.app.Service;
import android.content.Intent;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import vpn.control.LifecycleLease2;

/**
 * Last step of a clean sing-box stop, on the main thread: while the session is still current the
 * service leaves the foreground, stops itself for its start id and refreshes the VPN surfaces.
 */
public final class ServiceTask implements Runnable {
    public final RalsaVoVPNService service;
    public final LifecycleLease2 session;
    public final int startId;

    public ServiceTask(RalsaVoVPNService service, LifecycleLease2 session, int startId) {
        this.service = service;
        this.session = session;
        this.startId = startId;
    }

    @Override
    public void run() {
        if (!service.isCurrent(session, false)) {
            return;
        }
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf(startId);
        service.sendBroadcast(new Intent("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES")
                .setClassName(service, "app.dodo.dalnetro.vpn.ToggleVpnReceiver"));
    }
}
