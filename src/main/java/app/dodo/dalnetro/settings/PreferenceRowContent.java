/*
 * Captures the arguments of a SettingsComposables.settingsRow call and replays them when f() is
 * invoked with a composer. Besides text, styles, colors, padding and the enabled flag, it carries
 * three c3.e_2 slots (leading, trailing and bottom) and a c3.a_2 onClick, which are passed through
 * without being called here. The three int fields become the last three parameters.
 */
package app.dodo.dalnetro.settings;

public final class PreferenceRowContent implements c3.e_2 {
    public final String title;
    public final String summary;
    public final androidx.compose.ui.t modifier;
    public final androidx.compose.ui.text.Q_2 titleStyle;
    public final androidx.compose.ui.text.Q_2 summaryStyle;
    public final long titleColor;
    public final long summaryColor;
    public final androidx.compose.foundation.layout.w0_2 padding;
    public final boolean enabled;
    public final c3.e_2 leading;
    public final c3.e_2 trailing;
    public final c3.e_2 bottom;
    public final c3.a_2 onClick;
    public final int flags;
    public final int extraFlags;
    public final int lastFlags;

    public PreferenceRowContent(String title, String summary, androidx.compose.ui.t modifier, androidx.compose.ui.text.Q_2 titleStyle, androidx.compose.ui.text.Q_2 summaryStyle, long titleColor, long summaryColor, androidx.compose.foundation.layout.w0_2 padding, boolean enabled, c3.e_2 leading, c3.e_2 trailing, c3.e_2 bottom, c3.a_2 onClick, int flags, int extraFlags, int lastFlags) {
        this.title = title;
        this.summary = summary;
        this.modifier = modifier;
        this.titleStyle = titleStyle;
        this.summaryStyle = summaryStyle;
        this.titleColor = titleColor;
        this.summaryColor = summaryColor;
        this.padding = padding;
        this.enabled = enabled;
        this.leading = leading;
        this.trailing = trailing;
        this.bottom = bottom;
        this.onClick = onClick;
        this.flags = flags;
        this.extraFlags = extraFlags;
        this.lastFlags = lastFlags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // flags gets bit 1 set before b_2.z, so flags=0 and flags=1 both produce the input 1.
        int changed = androidx.compose.runtime.b_2.z(flags | 1);
        // extraFlags goes through b_2.z without the extra bit, unlike flags.
        int extraChanged = androidx.compose.runtime.b_2.z(extraFlags);
        // lastFlags is the only int forwarded raw. After onClick the order is composer, changed,
        // extraChanged, lastFlags.
        app.dodo.dalnetro.geo.SettingsComposables.settingsRow(title, summary, modifier, titleStyle, summaryStyle, titleColor, summaryColor, padding, enabled, leading, trailing, bottom, onClick, composer, changed, extraChanged, lastFlags);
        return R2.p_2.a;
    }
}
