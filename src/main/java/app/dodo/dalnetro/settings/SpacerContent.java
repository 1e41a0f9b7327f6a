/*
 * Calls SettingsComposables.divider with a stored long width and float height whenever f() runs,
 * always passing b_2.z(1) as the flags and ignoring f()'s second argument.
 */
package app.dodo.dalnetro.settings;

public final class SpacerContent implements c3.e_2 {
    public final long width;
    public final float height;

    public SpacerContent(long width, float height, int unused) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        int changed = androidx.compose.runtime.b_2.z(1);
        app.dodo.dalnetro.geo.SettingsComposables.divider(width, height, composer, changed);
        return R2.p_2.a;
    }
}
