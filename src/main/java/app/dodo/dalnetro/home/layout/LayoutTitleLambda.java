/*
 * Stores the arguments of one HomeLayoutKt.HomeTitle call as a Compose restart block. invoke takes
 * the composer, checks the Integer argument's type, and replays HomeTitle with the saved text,
 * style, size, family, color, spacing and modifier plus the changed mask with bit 0 set by
 * updateChangedFlags.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutTitleLambda implements kotlin.jvm.functions.Function2 {
    public final String text;
    public final HomeThemeStyle style;
    /**
     * textSize and spacing are plain floats, unlike the long sizes HomeText receives.
     */
    public final float textSize;
    public final androidx.compose.ui.text.font.v_2 family;
    public final long color;
    public final float spacing;
    public final androidx.compose.ui.t modifier;
    public final int changed;

    public LayoutTitleLambda(String str, HomeThemeStyle homeThemeStyle, float textSize, androidx.compose.ui.text.font.v_2 family, long color, float spacing, androidx.compose.ui.t modifier, int changed) {
        this.text = str;
        this.style = homeThemeStyle;
        this.textSize = textSize;
        this.family = family;
        this.color = color;
        this.spacing = spacing;
        this.modifier = modifier;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).getClass();
        HomeLayoutKt.HomeTitle(this.text, this.style, this.textSize, this.family, this.color, this.spacing, this.modifier, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return kotlin.Unit.INSTANCE;
    }
}
