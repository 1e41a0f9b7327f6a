package vpn.control;

import android.content.Context;

import app.functional.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends one surface command of VpnToggle, once (completed): records the terminal result of its
 * generation, answers the generation and direct callbacks, and then either runs the request queued
 * behind it or frees the in-flight slot. Widgets and tiles are refreshed last.
 */
public final class SurfaceActionCallback implements ResultCallback {
    public final boolean desired;
    public final String backend;
    public final AtomicBoolean completed;
    public final Context context;
    public final long generation;
    public final ResultCallback callback;

    public SurfaceActionCallback(boolean desired, String backend, AtomicBoolean completed, Context context,
                                 long generation, ResultCallback callback) {
        this.desired = desired;
        this.backend = backend;
        this.completed = completed;
        this.context = context;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public void onResult(Boolean result) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        boolean success = Boolean.TRUE.equals(result);
        NorroFenStore.recordTerminalResult(context, generation, desired, success);
        VpnToggle.dispatchCallback(generation, success);
        if (callback != null) {
            callback.onResult(success);
        }
        Boolean next;
        long nextGeneration = 0L;
        String nextBackend = null;
        boolean nextRestart = false;
        ResultCallback nextCallback = null;
        synchronized (VpnToggle.lock) {
            next = VpnToggle.requestedOverride;
            if (next == null || VpnToggle.pendingGeneration == null) {
                VpnToggle.requestedOverride = null;
                VpnToggle.commandInFlight.set(false);
                next = null;
            } else {
                nextGeneration = VpnToggle.pendingGeneration;
                nextBackend = VpnToggle.pendingBackend;
                nextRestart = VpnToggle.pendingRequiresRestart;
                nextCallback = VpnToggle.pendingCallback;
                VpnToggle.desiredRunning = next;
                VpnToggle.requestedOverride = null;
                VpnToggle.pendingGeneration = null;
                VpnToggle.pendingBackend = null;
                VpnToggle.pendingRequiresRestart = false;
                VpnToggle.pendingCallback = null;
            }
        }
        NorroFenStore.refreshWidgetsAndTiles(context);
        if (next != null) {
            VpnToggle.instance.executeSurfaceAction(context, next, nextGeneration, nextBackend, nextRestart, nextCallback);
        }
    }
}
