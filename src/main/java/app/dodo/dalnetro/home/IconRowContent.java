/*
 * Stores the arguments of HomeComponents.IconWithLabel and draws it when f is called. defaults is
 * forwarded unchanged and changed with its low bit set.
 */
package app.dodo.dalnetro.home;

public final class IconRowContent implements c3.e_2 {
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    public final String label;
    public final boolean checked;
    public final c3.a_2 onClick;
    public final int changed;
    public final int defaults;

    public IconRowContent(androidx.compose.ui.graphics.vector.f_2 icon, String label, boolean checked, c3.a_2 onClick, int changed, int defaults) {
        this.icon = icon;
        this.label = label;
        this.checked = checked;
        this.onClick = onClick;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        // changed | 1 turns 2 into 3 and leaves 3 as 3.
        HomeComponents.IconWithLabel(this.icon, this.label, this.checked, this.onClick, composer, androidx.compose.runtime.b_2.z(this.changed | 1), this.defaults);
        return R2.p_2.a;
    }
}
