/*
 * Stores every argument of one HomeLayoutKt.HomeText call as a Compose restart block. invoke takes
 * the composer, type-checks the Integer argument, then replays HomeText with the saved text,
 * style, size, family, color, modifier, line limit, alignment and line height, the changed mask
 * with bit 0 set through updateChangedFlags, and the defaults mask unchanged.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutTextLambda implements kotlin.jvm.functions.Function2 {
    public final String text;
    public final HomeThemeStyle style;
    public final long fontSize;
    public final androidx.compose.ui.text.font.v_2 family;
    public final long color;
    public final androidx.compose.ui.t modifier;
    public final int maxLines;
    public final androidx.compose.ui.text.style.k_2 align;
    public final long lineHeight;
    public final int changed;
    /**
     * Passed through untouched; only changed is altered on replay.
     */
    public final int defaults;

    public LayoutTextLambda(String str, HomeThemeStyle homeThemeStyle, long fontSize, androidx.compose.ui.text.font.v_2 family, long color, androidx.compose.ui.t modifier, int maxLines, androidx.compose.ui.text.style.k_2 align, long lineHeight, int changed, int defaults) {
        this.text = str;
        this.style = homeThemeStyle;
        this.fontSize = fontSize;
        this.family = family;
        this.color = color;
        this.modifier = modifier;
        this.maxLines = maxLines;
        this.align = align;
        this.lineHeight = lineHeight;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).getClass();
        HomeLayoutKt.HomeText(this.text, this.style, this.fontSize, this.family, this.color, this.modifier, this.maxLines, this.align, this.lineHeight, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return kotlin.Unit.INSTANCE;
    }
}
