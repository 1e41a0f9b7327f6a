package tasks;

import android.content.Context;
import android.content.ServiceConnection;

import app.diagnostics.ProbeManager;

import java.util.LinkedHashMap;

/**
 * Written from its caller (ProbeManager.scheduleCleanup, kind 29, posted 250 ms after a request
 * ends): once no probe request is pending, the probe service binding is released, so the service
 * can stop; the next probe binds again.
 */
public final class CallbackNotifier implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackNotifier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ProbeManager manager = (ProbeManager) target;
        if (!((LinkedHashMap) manager.pendingRequests).isEmpty() || !manager.bound) return;
        try {
            ((Context) manager.context).unbindService((ServiceConnection) manager.connection);
        } catch (Throwable unused) {
        }
        manager.bound = false;
        manager.remoteMessenger = null;
    }
}
