/*
 * Holds every argument of HomeComponents.IconSwitchRow so the row can be drawn later from f. The
 * composer is taken from f's first argument, and the second is ignored.
 */
package app.dodo.dalnetro.home;

public final class IconContent2 implements c3.e_2 {
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    public final String label;
    public final boolean checked;
    public final androidx.compose.ui.t modifier;
    public final androidx.compose.ui.graphics.t firstColor;
    public final androidx.compose.ui.graphics.t secondColor;
    public final c3.a_2 onClick;
    /**
     * The change mask from the original call. f ORs in 1 before b_2.z, so 6 becomes 7 and 0
     * becomes 1, which always sets the low bit.
     */
    public final int changed;

    public IconContent2(androidx.compose.ui.graphics.vector.f_2 icon, String label, boolean checked, androidx.compose.ui.t modifier,
            androidx.compose.ui.graphics.t firstColor, androidx.compose.ui.graphics.t secondColor, c3.a_2 onClick, int changed) {
        this.icon = icon;
        this.label = label;
        this.checked = checked;
        this.modifier = modifier;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.onClick = onClick;
        this.changed = changed;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        HomeComponents.IconSwitchRow(this.icon, this.label, this.checked, this.modifier, this.firstColor, this.secondColor, this.onClick, composer, androidx.compose.runtime.b_2.z(this.changed | 1));
        return R2.p_2.a;
    }
}
