/*
 * Replays HomeCards.StatusLabel when switchId is 0 or GeoUtils.ToggleRow when it is 1, each fixed
 * by its own constructor. Both receive the stored flags with the lowest bit set, and the mask
 * unchanged as the final argument.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import app.dodo.dalnetro.geo.GeoUtils;

public final class TextLambda implements c3.e_2 {
    public final int switchId;
    public final boolean enabled;
    public final String label;
    /**
     * Holds a Modifier for the status label and a c3.a_2 for the toggle row, cast back in f
     * according to switchId.
     */
    public final Object slot;
    /**
     * StatusLabel takes this long second, while ToggleRow takes it fourth, after the boolean; the
     * fields are shared, so only the call order differs.
     */
    public final long value;
    public final int updateChanged;
    // Bit mask of parameters left at their default values
    public final int mask;

    public TextLambda(String str, long j, boolean z, Modifier modifier, int i, int i2) {
        this.switchId = 0;
        this.label = str;
        this.value = j;
        this.enabled = z;
        this.slot = modifier;
        this.updateChanged = i;
        this.mask = i2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int i = this.switchId;
        long j = this.value;
        Composer composer = (Composer) obj;
        switch (i) {
            case 0:
                Modifier modifier = (Modifier) this.slot;
                ((Integer) obj2).getClass();
                HomeCards.StatusLabel(this.label, j, this.enabled, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1), this.mask);
                break;
            default:
                c3.a_2 function0 = (c3.a_2) this.slot;
                ((Integer) obj2).getClass();
                GeoUtils.ToggleRow(this.label, function0, this.enabled, j, composer, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1), this.mask);
                break;
        }
        return R2.p_2.a;
    }

    /**
     * Parameters follow ToggleRow's order, and the second argument's type, c3.a_2 here versus long
     * above, tells the two constructors apart.
     */
    public TextLambda(String str, c3.a_2 function0, boolean z, long j, int i, int i2) {
        this.switchId = 1;
        this.label = str;
        this.slot = function0;
        this.enabled = z;
        this.value = j;
        this.updateChanged = i;
        this.mask = i2;
    }
}
