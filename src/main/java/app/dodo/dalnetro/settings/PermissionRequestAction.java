/*
 * Implements c3.a_2 so that a() runs one of three actions, chosen by the constructor used and kept
 * in stage, and always returns R2.p_2.a. Stage 0 clears a loading flag and queues a GeoRestoreTask
 * on ConnectionCheckScreens.executor. Stage 1 either asks for POST_NOTIFICATIONS through an
 * activity launcher or queues a PermissionTask on NotificationsScreenKt.executor. Stage 2 writes a
 * payload back into several state holders. The seven fields typed Object are shared slots whose
 * real type depends on stage, so each branch casts them back to what its constructor accepted.
 */
package app.dodo.dalnetro.settings;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import actions2.RemoteNotificationManager;
import app.dodo.dalnetro.geo.GeoManager;
import app.network.PermissionTask;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

public final class PermissionRequestAction implements c3.a_2 {

    /**
     * Selects the branch in a(): each constructor fixes it to 0, 1 or 2, and a() treats any value
     * other than 0 or 1 as stage 2.
     */
    public final int stage;
    /**
     * Holds an androidx.activity.compose.l_2 launcher in stage 1 and an n0_2 state holder in the
     * other stages; a() casts it to match, so a mismatched object would throw ClassCastException.
     */
    public final Object loading;
    public final Object payload;
    public final boolean requestNotifications;
    public final androidx.compose.runtime.n0_2 busy;
    public final Object pending;
    public final Object result;
    public final Object message;

    /**
     * Stage 1 constructor: pending, result and message carry the RemoteNotificationManager,
     * Context and String that a() hands to PermissionTask, together with the l0_2 stored in
     * payload.
     */
    public PermissionRequestAction(boolean requestNotifications, androidx.activity.compose.l_2 loading, androidx.compose.runtime.m0 busy, RemoteNotificationManager pending, Context result, String message, androidx.compose.runtime.l0_2 payload) {
        this.stage = 1;
        this.requestNotifications = requestNotifications;
        this.loading = loading;
        this.busy = busy;
        this.pending = pending;
        this.result = result;
        this.message = message;
        this.payload = payload;
    }

    /**
     * Stage 2 constructor: payload is the Serializable value that a() may write into the text
     * state.
     */
    public PermissionRequestAction(boolean requestNotifications, Serializable payload, androidx.compose.runtime.n0_2 loading, androidx.compose.runtime.n0_2 busy, androidx.compose.runtime.n0_2 pending, androidx.compose.runtime.n0_2 result, androidx.compose.runtime.n0_2 message) {
        this.stage = 2;
        this.requestNotifications = requestNotifications;
        this.payload = payload;
        this.loading = loading;
        this.busy = busy;
        this.pending = pending;
        this.result = result;
        this.message = message;
    }

    /**
     * Stage 0 constructor: payload holds the GeoManager that a() passes to GeoRestoreTask.
     */
    public PermissionRequestAction(androidx.compose.runtime.n0_2 loading, androidx.compose.runtime.n0_2 busy, androidx.compose.runtime.n0_2 pending, androidx.compose.runtime.n0_2 result, androidx.compose.runtime.n0_2 message, GeoManager geoManager, boolean requestNotifications) {
        this.stage = 0;
        this.loading = loading;
        this.payload = geoManager;
        this.requestNotifications = requestNotifications;
        this.busy = busy;
        this.pending = pending;
        this.result = result;
        this.message = message;
    }

    @Override
    public final Object a() {
        int stage = this.stage;
        androidx.compose.runtime.n0_2 busy = this.busy;
        boolean requestNotifications = this.requestNotifications;
        Object message = this.message;
        Object result = this.result;
        Object pending = this.pending;
        Object loading = this.loading;
        Object payload = this.payload;
        R2.p_2 unit = R2.p_2.a;
        switch (stage) {
            case 0:
                androidx.compose.runtime.n0_2 loadingState = (androidx.compose.runtime.n0_2) loading;
                GeoManager geoConfig = (GeoManager) payload;
                androidx.compose.runtime.n0_2 pendingState = (androidx.compose.runtime.n0_2) pending;
                androidx.compose.runtime.n0_2 resultState = (androidx.compose.runtime.n0_2) result;
                androidx.compose.runtime.n0_2 messageState = (androidx.compose.runtime.n0_2) message;
                ExecutorService executorService = ConnectionCheckScreens.executor;
                // The loading flag is cleared on the calling thread before execute is called, so
                // it is already false by the time the task can start.
                loadingState.setValue(Boolean.FALSE);
                ConnectionCheckScreens.executor.execute(new GeoRestoreTask(busy, pendingState, resultState, messageState, geoConfig, requestNotifications));
                return unit;
            case 1:
                androidx.activity.compose.l_2 launcher = (androidx.activity.compose.l_2) loading;
                // API level 33 is the first level where POST_NOTIFICATIONS is a runtime
                // permission. Below it, or when requestNotifications is false, the launcher is
                // skipped and PermissionTask is queued directly.
                if (requestNotifications && Build.VERSION.SDK_INT >= 33) {
                    // elapsedRealtime counts milliseconds since boot and is not moved by
                    // wall-clock changes, so the value stored into busy stays comparable with
                    // later readings.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    ((androidx.compose.runtime.t0_2) ((androidx.compose.runtime.m0) busy)).i(elapsedRealtime);
                    d.g activityLauncher = (d.g) launcher.q.a;
                    // launcher.q.a is read on every invocation, and if it is still null the call
                    // throws instead of doing nothing.
                    if (activityLauncher == null) {
                        throw new IllegalStateException("Launcher has not been initialized");
                    }
                    activityLauncher.Q("android.permission.POST_NOTIFICATIONS");
                    return unit;
                }
                // On this path the fourth PermissionTask argument is always false.
                NotificationsScreenKt.executor.execute(new PermissionTask((RemoteNotificationManager) pending, (Context) result, (String) message, false, (androidx.compose.runtime.l0_2) payload, (androidx.compose.runtime.m0) busy));
                return unit;
            default:
                androidx.compose.runtime.n0_2 enabledState = (androidx.compose.runtime.n0_2) loading;
                androidx.compose.runtime.n0_2 editingState = (androidx.compose.runtime.n0_2) pending;
                androidx.compose.runtime.n0_2 textState = (androidx.compose.runtime.n0_2) result;
                androidx.compose.runtime.n0_2 errorState = (androidx.compose.runtime.n0_2) message;
                ExecutorService executorService2 = NotificationsScreenKt.executor;
                // Stage 2 always writes requestNotifications into enabledState and clears busy,
                // whatever the payload holds.
                enabledState.setValue(Boolean.valueOf(requestNotifications));
                busy.setValue(Boolean.FALSE);
                // The payload can only replace the text when editingState is true or the text is
                // empty. For example, text "" with editing false still takes the payload, while
                // "abc" with editing false is kept and errorState is not touched.
                if (((Boolean) editingState.getValue()).booleanValue() || ((String) textState.getValue()).length() == 0) {
                    // A payload that is an R2.k_2 is not cast to String. Any other payload is
                    // cast, so a value that is not a String would throw ClassCastException here.
                    if (!(payload instanceof R2.k_2)) {
                        textState.setValue((String) payload);
                        errorState.setValue(Boolean.FALSE);
                    }
                    // This check is independent of the one above, so a payload for which R2.l_2.a
                    // returns non-null sets errorState to true even when the text was not
                    // replaced.
                    if (R2.l_2.a(payload) != null) {
                        errorState.setValue(Boolean.TRUE);
                    }
                }
                return unit;
        }
    }
}
