/*
 * Holds the title, c3.a_2 action, modifier, enabled flag, color and vector icon for one
 * SettingsComposables.menuItem call. f() makes that call with its composer argument and ignores
 * the second argument. All fields are final, so repeated f() calls pass identical values.
 */
package app.dodo.dalnetro.settings;

public final class ActionRowContent implements c3.e_2 {
    public final String title;
    public final c3.a_2 action;
    public final androidx.compose.ui.t modifier;
    public final boolean enabled;
    public final long color;
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    public final int flags;
    public final int extraFlags;

    public ActionRowContent(String title, c3.a_2 action, androidx.compose.ui.t modifier, boolean enabled, long color, androidx.compose.ui.graphics.vector.f_2 icon, int flags, int extraFlags) {
        this.title = title;
        this.action = action;
        this.modifier = modifier;
        this.enabled = enabled;
        this.color = color;
        this.icon = icon;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // flags | 1 feeds b_2.z, so for example flags 0 becomes 1 first; extraFlags is forwarded
        // unchanged.
        int changed = androidx.compose.runtime.b_2.z(flags | 1);
        app.dodo.dalnetro.geo.SettingsComposables.menuItem(title, action, modifier, enabled, color, icon, composer, changed, extraFlags);
        return R2.p_2.a;
    }
}
