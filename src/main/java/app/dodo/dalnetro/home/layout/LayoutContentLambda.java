/*
 * Stores every argument of one HomeLayoutKt.HomeIcon call as a Compose restart block: invoke takes
 * the composer and an Integer, then calls HomeIcon with the saved values, the saved changed mask
 * with bit 0 set through updateChangedFlags, and defaults as given.
 */
package app.dodo.dalnetro.home.layout;

public final class LayoutContentLambda implements kotlin.jvm.functions.Function2 {
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    public final long tint;
    public final HomeThemeStyle style;
    public final String label;
    public final boolean selected;
    public final boolean enabled;
    public final boolean highlighted;
    public final kotlin.jvm.functions.Function0 onClick;
    /**
     * Changed-flags mask from the original call; invoke ORs in 1 before passing it through
     * updateChangedFlags.
     */
    public final int changed;
    public final int defaults;

    public LayoutContentLambda(androidx.compose.ui.graphics.vector.f_2 icon, long tint, HomeThemeStyle style,
            String label, boolean selected, boolean enabled, boolean highlighted,
            kotlin.jvm.functions.Function0 onClick, int changed, int defaults) {
        this.icon = icon;
        this.tint = tint;
        this.style = style;
        this.label = label;
        this.selected = selected;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.onClick = onClick;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) obj;
        ((Integer) obj2).getClass();
        HomeLayoutKt.HomeIcon(this.icon, this.tint, this.style, this.label, this.selected, this.enabled, this.highlighted, this.onClick, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return kotlin.Unit.INSTANCE;
    }
}
