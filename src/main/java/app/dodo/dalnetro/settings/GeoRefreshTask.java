/*
 * Applies an auto-update setting to a GeoManager and then reports back. run writes the setting
 * under geoManager.lock, reschedules with the current interval and refreshes state, capturing any
 * Throwable as the result. On failure it posts a GeoErrorMessageTask through
 * ConnectionCheckScreens.postToMain. In every case it ends with
 * ConnectionCheckScreens.runInBackground, passing the three remaining state objects.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.GeoManager;

public final class GeoRefreshTask implements Runnable {
    public final GeoManager repository;
    public final boolean updateGeo;
    public final boolean showToast;
    public final androidx.compose.runtime.MutableState onToast;
    public final androidx.compose.runtime.MutableState cancellable;
    public final androidx.compose.runtime.MutableState updated;
    public final androidx.compose.runtime.MutableState failedToUpdate;

    public GeoRefreshTask(androidx.compose.foundation.layout.ColumnScope scope, GeoManager repository2, boolean updateGeo2, boolean showToast2, androidx.compose.runtime.MutableState onToast2, androidx.compose.runtime.MutableState cancellable2, androidx.compose.runtime.MutableState updated2, androidx.compose.runtime.MutableState failedToUpdate2) {
        this.repository = repository2;
        this.updateGeo = updateGeo2;
        this.showToast = showToast2;
        this.onToast = onToast2;
        this.cancellable = cancellable2;
        this.updated = updated2;
        this.failedToUpdate = failedToUpdate2;
    }

    @Override
    public final void run() {
        GeoManager geoManager = this.repository;
        boolean updateGeo2 = this.updateGeo;
        boolean showToast2 = this.showToast;
        androidx.compose.runtime.MutableState onToast2 = this.onToast;
        androidx.compose.runtime.MutableState cancellable2 = this.cancellable;
        androidx.compose.runtime.MutableState updated2 = this.updated;
        androidx.compose.runtime.MutableState failedToUpdate2 = this.failedToUpdate;
        Object result;
        try {
            // The cancel and the autoUpdate write share one hold of the lock, so code
            // synchronizing on geoManager.lock sees both changes or neither. If cancelScheduled
            // throws, autoUpdate keeps its old value and every later step in the try is skipped.
            synchronized (geoManager.lock) {
                if (!updateGeo2) {
                    geoManager.cancelScheduled();
                }
                geoManager.autoUpdate = updateGeo2;
            }
            int interval;
            // The lock is released and taken again here, so the interval read is whatever is
            // current now, not necessarily the value present when autoUpdate was written.
            synchronized (geoManager.lock) {
                interval = geoManager.updateInterval;
            }
            geoManager.schedule(interval, true);
            geoManager.refreshState();
            result = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        if (result instanceof kotlin.Result.Failure) {
            ConnectionCheckScreens.postToMain(new GeoErrorMessageTask(showToast2, onToast2, 1));
        }
        // Runs after both success and failure, so the three state objects are always handed on.
        ConnectionCheckScreens.runInBackground(geoManager, cancellable2, updated2, failedToUpdate2);
    }
}
