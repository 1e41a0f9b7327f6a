/*
 * Replays HomeCards.AddButton with a stored Modifier, enabled flag and c3.c_2 callback each time f
 * runs with a Composer.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

public final class ScreenLambda implements c3.e_2 {
    public final boolean enabled;
    public final c3.c_2 onClick;
    public final Modifier modifier;
    public final int updateChanged;

    public ScreenLambda(Modifier modifier, boolean z, c3.c_2 function1, int i) {
        this.modifier = modifier;
        this.enabled = z;
        this.onClick = function1;
        this.updateChanged = i;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // The stored flags are ORed with 1 first, so a stored value of 0 reaches
        // updateChangedFlags as 1.
        HomeCards.AddButton(this.modifier, this.enabled, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1));
        return R2.p_2.a;
    }
}
