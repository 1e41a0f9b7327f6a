/*
 * Records one controller request: a generation number drawn from a shared counter, the command,
 * request code, config and listeners, plus mutable progress fields such as done, attempts and the
 * timeout task; matchesOperation compares two requests.
 */
package app.v2ray.control;

import android.content.Context;

import java.util.ArrayList;
import java.util.Objects;

import xray.tun.ServiceCommand;
import xray.tun.V2rayConfig;

public final class ControllerOperation {
    public final long generation = V2rayController.generationCounter.getAndIncrement();
    public final Context appContext;
    public final ServiceCommand action;
    public final int requestCode;
    public final V2rayConfig config;
    public final boolean foreground;
    public final ArrayList<ServiceListener> listeners = new ArrayList<>();
    public boolean done;
    public int attempts;
    public long startedAt;
    public String lastError;
    public TimeoutTask timeoutTask;

    public ControllerOperation(
        Context appContext,
        ServiceCommand action,
        int requestCode,
        V2rayConfig config,
        ServiceListener listener,
        boolean foreground
    ) {
        // Stores the application context rather than the caller's, so a held operation does not
        // keep an activity alive.
        this.appContext = appContext.getApplicationContext();
        this.action = action;
        this.requestCode = requestCode;
        this.config = config;
        this.foreground = foreground;
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public final boolean matchesOperation(ControllerOperation other) {
        // Two operations match when action and request code agree and either it is a stop, or both
        // configs are non-null with equal security, id, host and port; a start with a null config
        // never matches.
        return action == other.action
            && requestCode == other.requestCode
            && (
                action == ServiceCommand.STOP_SERVICE
                    || config != null
                    && other.config != null
                    && Objects.equals(config.security, other.config.security)
                    && Objects.equals(config.id, other.config.id)
                    && Objects.equals(config.host, other.config.host)
                    && Objects.equals(config.port, other.config.port)
            );
    }
}
