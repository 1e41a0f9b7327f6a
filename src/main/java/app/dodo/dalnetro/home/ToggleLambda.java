/*
 * Replays one of two HomeCards composables with a stored boolean and c3.c_2 callback: switchId 0
 * calls NoSubscriptionsMessage and any other value calls ActionButtons. The caller picks switchId
 * through the last constructor argument.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

public final class ToggleLambda implements c3.e_2 {
    public final int switchId;
    public final boolean enabled;
    public final c3.c_2 onToggle;
    public final int updateChanged;

    public ToggleLambda(boolean enabled, c3.c_2 onToggle, int updateChanged, int i) {
        this.switchId = i;
        this.enabled = enabled;
        this.onToggle = onToggle;
        this.updateChanged = updateChanged;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int switchId = this.switchId;
        Composer composer = (Composer) obj;
        Integer num = (Integer) obj2;
        switch (switchId) {
            case 0:
                num.intValue();
                // The stored flags get their lowest bit set before updateChangedFlags, so an
                // updateChanged of 6 is passed on as 7, while 7 stays 7.
                HomeCards.NoSubscriptionsMessage(this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1));
                break;
            default:
                num.getClass();
                HomeCards.ActionButtons(this.enabled, this.onToggle, composer, RecomposeScopeImplKt.updateChangedFlags(this.updateChanged | 1));
                break;
        }
        return R2.p_2.a;
    }
}
