/*
 * Defers one SettingsComposables.subtitleText call, which f() runs with the supplied composer. The
 * call's argument order differs from the field order: the computed flag word and extraFlags come
 * first, then color, composer, modifier and text.
 */
package app.dodo.dalnetro.settings;

public final class LabelContent implements c3.e_2 {
    public final String text;
    public final androidx.compose.ui.t modifier;
    public final long color;
    public final int flags;
    public final int extraFlags;

    public LabelContent(int flags, int extraFlags, long color, androidx.compose.ui.t modifier, String text) {
        this.text = text;
        this.modifier = modifier;
        this.color = color;
        this.flags = flags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // flags is ORed with 1 before b_2.z, while extraFlags is forwarded unchanged.
        int changed = androidx.compose.runtime.b_2.z(flags | 1);
        app.dodo.dalnetro.geo.SettingsComposables.subtitleText(changed, extraFlags, color, composer, modifier, text);
        return R2.p_2.a;
    }
}
