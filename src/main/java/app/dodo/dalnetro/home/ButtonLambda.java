/*
 * Replays HomeCards.SelectionChip with an icon, color, label, click callback and five booleans. It
 * passes the stored flags with the lowest bit set, and the mask as the final argument.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

public final class ButtonLambda implements c3.e_2 {
    public final ImageVector icon;
    public final long color;
    /**
     * The five booleans are taken by position, from z for selected through z5 for checked, with
     * the label between outlined and checked. They are forwarded in that order, so a swap at a
     * call site compiles without error.
     */
    public final boolean selected;
    public final boolean enabled;
    public final boolean bold;
    public final boolean outlined;
    public final String label;
    public final boolean checked;
    public final c3.a_2 onClick;
    public final int flags;
    public final int mask;

    public ButtonLambda(ImageVector imageVector, long j, boolean z, boolean z2, boolean z3, boolean z4, String str, boolean z5, c3.a_2 function0, int i, int i2) {
        this.icon = imageVector;
        this.color = j;
        this.selected = z;
        this.enabled = z2;
        this.bold = z3;
        this.outlined = z4;
        this.label = str;
        this.checked = z5;
        this.onClick = function0;
        this.flags = i;
        this.mask = i2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        HomeCards.SelectionChip(this.icon, this.color, this.selected, this.enabled, this.bold, this.outlined, this.label, this.checked, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.flags | 1), this.mask);
        return R2.p_2.a;
    }
}
