package tasks;

import android.content.Intent;

import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService;

/**
 * V2rayProxyOnlyService's posted jobs. Kind 0 broadcasts the delay of the proxy core (-1: the
 * proxy-only core measures nothing itself); kind 1 finishes a stop on the main thread.
 */
public final class ServiceAction implements Runnable {
    public final V2rayProxyOnlyService service;
    public final int kind;

    public ServiceAction(V2rayProxyOnlyService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            service.finishStop(0L, false);
            return;
        }
        Intent intent = new Intent(service.getPackageName() + ".CONNECTED_V2RAY_SERVER_DELAY");
        intent.setPackage(service.getPackageName());
        intent.putExtra("DELAY", -1L);
        service.sendBroadcast(intent);
    }
}
