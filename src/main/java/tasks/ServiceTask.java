package tasks;

import android.content.Intent;
import android.util.Log;

import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;
import libv2ray.Libv2ray;
import xray.tun.V2rayConfig;

/**
 * V2rayVPNService's posted jobs. Kind 0 measures the connected server's delay and broadcasts it
 * as "<package>.CONNECTED_V2RAY_SERVER_DELAY" (extra DELAY, -1 on failure); kind 1 stops the
 * service on the main thread.
 */
public final class ServiceTask implements Runnable {
    public final V2rayVPNService service;
    public final int kind;

    public ServiceTask(V2rayVPNService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            service.stopVpnService(0L, false);
            return;
        }
        long delay = -1L;
        V2rayConfig config = service.activeConfig;
        try {
            if (config != null) {
                delay = Libv2ray.measureOutboundDelay(config.configJson, "");
            }
        } catch (Exception e) {
            Log.w("V2rayVPNService", "Delay measurement failed", e);
        }
        Intent intent = new Intent(service.getPackageName() + ".CONNECTED_V2RAY_SERVER_DELAY");
        intent.setPackage(service.getPackageName());
        intent.putExtra("DELAY", delay);
        service.sendBroadcast(intent);
    }
}
