package tasks;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import xray.tun.ServiceCommand;
import xray.tun.StateBroadcaster;
import xray.tun.V2rayState;

/**
 * Posted from an xray service's onDestroy: sends the acknowledgement deferred until teardown (a
 * completed STOP, or the stored failure) and refreshes the VPN surfaces. Kind 0 is the proxy-only
 * service, kind 1 the VPN service.
 */
public final class TeardownTask implements Runnable {
    public final Service service;
    public final long generation;
    public final ServiceCommand command;
    public final Context context;
    public final boolean completedStop;
    public final boolean coreStopped;
    public final String message;
    public final int kind;

    public TeardownTask(Service service, long generation, ServiceCommand command, Context context,
                        boolean completedStop, boolean coreStopped, String message, int kind) {
        this.service = service;
        this.generation = generation;
        this.command = command;
        this.context = context;
        this.completedStop = completedStop;
        this.coreStopped = coreStopped;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (generation > 0L && command != null) {
            V2rayState state = coreStopped ? V2rayState.V2RAY_DISCONNECTED : V2rayState.V2RAY_CONNECTED;
            if (completedStop) {
                StateBroadcaster.broadcastResult(service, generation, ServiceCommand.STOP_SERVICE, true, state, null, true);
            } else {
                StateBroadcaster.broadcastResult(service, generation, command, false, state,
                        message == null ? command + " failed during service teardown" : message, coreStopped);
            }
        }
        Intent refresh = new Intent(context.getPackageName() + ".action.REFRESH_VPN_SURFACES");
        refresh.setPackage(context.getPackageName());
        try {
            context.sendBroadcast(refresh);
        } catch (Exception ignored) {
        }
    }
}
