/*
 * Wraps one SettingsComposables.styledText call in an object whose f() runs it with the composer
 * it is given. All eleven fields are set once in the constructor. Nine are forwarded as text and
 * style arguments, while maxLines and flags feed the two trailing int parameters.
 */
package app.dodo.dalnetro.settings;

public final class TextSettingContent implements c3.e_2 {
    public final String text;
    public final int fontSize;
    public final androidx.compose.ui.text.font.v_2 fontWeight;
    public final long color;
    public final Float lineHeight;
    public final androidx.compose.ui.t modifier;
    public final androidx.compose.ui.text.style.k_2 textStyle;
    public final int overflow;
    public final androidx.compose.ui.text.font.i_2 fontStyle;
    public final int maxLines;
    public final int flags;

    public TextSettingContent(String text, int fontSize, androidx.compose.ui.text.font.v_2 fontWeight, long color, Float lineHeight, androidx.compose.ui.t modifier, androidx.compose.ui.text.style.k_2 textStyle, int overflow, androidx.compose.ui.text.font.i_2 fontStyle, int maxLines, int flags) {
        this.text = text;
        this.fontSize = fontSize;
        this.fontWeight = fontWeight;
        this.color = color;
        this.lineHeight = lineHeight;
        this.modifier = modifier;
        this.textStyle = textStyle;
        this.overflow = overflow;
        this.fontStyle = fontStyle;
        this.maxLines = maxLines;
        this.flags = flags;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        // maxLines is ORed with 1 before b_2.z, so for example maxLines=4 becomes 5, and
        // maxLines=5 stays 5.
        int extraChanged = androidx.compose.runtime.b_2.z(maxLines | 1);
        // flags goes last and untouched, after the computed word, and maxLines itself is not
        // passed as a separate argument.
        app.dodo.dalnetro.geo.SettingsComposables.styledText(text, fontSize, fontWeight, color, lineHeight, modifier, textStyle, overflow, fontStyle, composer, extraChanged, flags);
        return R2.p_2.a;
    }
}
