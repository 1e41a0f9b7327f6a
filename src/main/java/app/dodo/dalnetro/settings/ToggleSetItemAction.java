/*
 * Click action that writes a new Set into a shared state holder: a() takes key.value and stores
 * the result of B_2.M or B_2.P applied to that string and the current set.
 */
package app.dodo.dalnetro.settings;

import java.util.Set;

public final class ToggleSetItemAction implements c3.a_2 {
    public final androidx.compose.runtime.n0_2 selectionState;
    public final boolean enabled;
    public final SettingsKey key;

    public ToggleSetItemAction(boolean enabled, SettingsKey key, androidx.compose.runtime.n0_2 selectionState) {
        this.enabled = enabled;
        this.key = key;
        this.selectionState = selectionState;
    }

    @Override
    public final java.lang.Object a() {
        String subtitle = key.value;
        // enabled is final, so one instance always takes the same branch; the cast to Set throws
        // if the state holds anything else.
        if (enabled) {
            selectionState.setValue(kotlin.collections.B_2.M(subtitle, (Set) selectionState.getValue()));
        } else {
            selectionState.setValue(kotlin.collections.B_2.P(subtitle, (Set) selectionState.getValue()));
        }
        return R2.p_2.a;
    }
}
