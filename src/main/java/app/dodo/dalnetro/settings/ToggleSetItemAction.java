/*
 * Click action that writes a new Set into a shared state holder: invoke() takes the app's package
 * name and stores the current set without it (when selected) or with it.
 */
package app.dodo.dalnetro.settings;

import java.util.Set;

public final class ToggleSetItemAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final androidx.compose.runtime.MutableState selectionState;
    public final boolean enabled;
    public final InstalledApp key;

    public ToggleSetItemAction(boolean enabled, InstalledApp key, androidx.compose.runtime.MutableState selectionState) {
        this.enabled = enabled;
        this.key = key;
        this.selectionState = selectionState;
    }

    @Override
    public final kotlin.Unit invoke() {
        String subtitle = key.getPackageName();
        // enabled is final, so one instance always takes the same branch; the cast to Set throws
        // if the state holds anything else.
        if (enabled) {
            selectionState.setValue(kotlin.collections.SetsKt.minus((Set) selectionState.getValue(), subtitle));
        } else {
            selectionState.setValue(kotlin.collections.SetsKt.plus((Set) selectionState.getValue(), subtitle));
        }
        return kotlin.Unit.INSTANCE;
    }
}
