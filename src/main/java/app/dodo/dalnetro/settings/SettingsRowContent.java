/*
 * Captures the arguments of one SettingsComposables.switchPreference call so that f() can run it
 * later with the composer it receives as its first argument, while its second argument is never
 * read.
 */
package app.dodo.dalnetro.settings;

public final class SettingsRowContent implements c3.e_2 {
    public final String title;
    public final String subtitle;
    public final boolean enabled;
    public final boolean checked;
    public final androidx.compose.foundation.layout.w0_2 padding;
    public final c3.c_2 onClick;
    public final int flags;
    public final int extraFlags;

    public SettingsRowContent(String title, String subtitle, boolean enabled, boolean checked, androidx.compose.foundation.layout.w0_2 padding, c3.c_2 onClick, int flags, int extraFlags) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.checked = checked;
        this.padding = padding;
        this.onClick = onClick;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // Only flags is changed before use, by ORing in 1 and passing the result through b_2.z;
        // extraFlags reaches switchPreference exactly as stored.
        int changed = androidx.compose.runtime.b_2.z(flags | 1);
        app.dodo.dalnetro.geo.SettingsComposables.switchPreference(title, subtitle, enabled, checked, padding, onClick, composer, changed, extraFlags);
        return R2.p_2.a;
    }
}
