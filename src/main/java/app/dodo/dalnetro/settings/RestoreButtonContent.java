/*
 * Draws one restore row through GeoUtils.ToggleRow, labelled in Russian or English according to
 * russian. The action passed to the row is a stage-0 PermissionRequestAction built from this
 * object's state holders and GeoManager. That action is kept by the composer and rebuilt only when
 * geoConfig or russian changes between passes.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.GeoDatFiles;
import app.dodo.dalnetro.geo.GeoManager;
import app.dodo.dalnetro.geo.GeoUtils;

import java.util.List;

public final class RestoreButtonContent implements c3.e_2 {

    public final GeoManager geoConfig;
    public final boolean russian;
    public final androidx.compose.runtime.n0_2 loading;
    public final androidx.compose.runtime.n0_2 busy;
    public final androidx.compose.runtime.n0_2 pending;
    public final androidx.compose.runtime.n0_2 result;
    public final androidx.compose.runtime.n0_2 message;

    public RestoreButtonContent(androidx.compose.runtime.n0_2 loading, androidx.compose.runtime.n0_2 busy, androidx.compose.runtime.n0_2 pending, androidx.compose.runtime.n0_2 result, androidx.compose.runtime.n0_2 message, GeoManager geoManager, boolean russian) {
        this.russian = russian;
        this.geoConfig = geoManager;
        this.loading = loading;
        this.busy = busy;
        this.pending = pending;
        this.result = result;
        this.message = message;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.t skipComposer;
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        // The row is skipped only when the low two bits of changedObject equal 2 (for example 6 &
        // 3 = 2) and B() returns true; values such as 1 or 3 always draw it.
        if ((((Number) changedObject).intValue() & 3) == 2 && (skipComposer = (androidx.compose.runtime.t) composer).B()) {
            skipComposer.R();
        } else {
            List fileNames = GeoDatFiles.FILE_NAMES;
            boolean russian = this.russian;
            String label = russian ? "Откатить" : "Restore";
            androidx.compose.runtime.t buttonComposer = (androidx.compose.runtime.t) composer;
            buttonComposer.W(223838197);
            // The non-short-circuit | makes sure both i() and h() run on every pass, even when the
            // first already reports a change.
            boolean inputsChanged = buttonComposer.i(this.geoConfig) | buttonComposer.h(russian);
            Object remembered = buttonComposer.L();
            // A new action is built when either input changed or L() returned the
            // androidx.compose.runtime.l_2.a marker; otherwise the object from the earlier pass is
            // reused.
            if (inputsChanged || remembered == androidx.compose.runtime.l_2.a) {
                // russian goes into the requestNotifications slot, so GeoRestoreTask receives it
                // as its last argument.
                remembered = new PermissionRequestAction(this.loading, this.busy, this.pending, this.result, this.message, this.geoConfig, this.russian);
                buttonComposer.g0(remembered);
            }
            buttonComposer.p(false);
            GeoUtils.ToggleRow(label, (c3.a_2) remembered, false, 0L, buttonComposer, 0, 12);
        }
        return R2.p_2.a;
    }
}
