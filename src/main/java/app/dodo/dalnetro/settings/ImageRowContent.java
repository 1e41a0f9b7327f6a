/*
 * Defers one UiUtils.SmartRoutingOption call. The constructor stores a vector icon, title,
 * summary, enabled and checked flags, a c3.e_2 trailing slot and a c3.c_2 onClick, and f()
 * forwards them with its composer.
 */
package app.dodo.dalnetro.settings;

public final class ImageRowContent implements c3.e_2 {
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    public final String title;
    public final String summary;
    public final boolean enabled;
    public final boolean checked;
    public final c3.e_2 trailing;
    public final c3.c_2 onClick;
    public final int flags;

    public ImageRowContent(androidx.compose.ui.graphics.vector.f_2 icon, String title, String summary, boolean enabled, boolean checked, c3.e_2 trailing, c3.c_2 onClick, int unused, int flags) {
        this.icon = icon;
        this.title = title;
        this.summary = summary;
        this.enabled = enabled;
        this.checked = checked;
        this.trailing = trailing;
        this.onClick = onClick;
        this.flags = flags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // The first flags word is always b_2.z(1) whatever the state; the stored flags field is
        // passed as the final argument without change.
        int changed = androidx.compose.runtime.b_2.z(1);
        app.dodo.dalnetro.geo.UiUtils.SmartRoutingOption(icon, title, summary, enabled, checked, trailing, onClick, composer, changed, flags);
        return R2.p_2.a;
    }
}
