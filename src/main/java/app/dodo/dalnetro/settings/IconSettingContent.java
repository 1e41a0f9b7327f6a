/*
 * Defers one AppUiHelpers.IconListItem call. The constructor stores the vector, the two strings,
 * the enabled flag, the c3.e_2 icon and the c3.a_2 action, and f() replays them with the supplied
 * composer while ignoring its second argument.
 */
package app.dodo.dalnetro.settings;

public final class IconSettingContent implements c3.e_2 {
    public final androidx.compose.ui.graphics.vector.f_2 imageVector;
    public final String contentDescription;
    public final String label;
    public final boolean enabled;
    public final c3.e_2 icon;
    public final c3.a_2 action;
    public final int flags;
    public final int extraFlags;

    public IconSettingContent(androidx.compose.ui.graphics.vector.f_2 imageVector, String contentDescription, String label, boolean enabled, c3.e_2 icon, c3.a_2 action, int flags, int extraFlags) {
        this.imageVector = imageVector;
        this.contentDescription = contentDescription;
        this.label = label;
        this.enabled = enabled;
        this.icon = icon;
        this.action = action;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // Only flags is combined with 1 and run through b_2.z; extraFlags reaches IconListItem
        // exactly as stored.
        int changed = androidx.compose.runtime.b_2.z(flags | 1);
        app.dodo.dalnetro.geo.AppUiHelpers.IconListItem(imageVector, contentDescription, label, enabled, icon, action, composer, changed, extraFlags);
        return R2.p_2.a;
    }
}
