/*
 * Shows a ComposeComponents.EnabledSwitch for a stored checked state, enabled flag and callback
 * when f() runs, reading f()'s second argument as change bits and skipping the group when allowed.
 * Modes 0 and 1 hand over the callback only while enabled is true, whereas any other mode always
 * hands it over whatever enabled is.
 */
package app.dodo.dalnetro.settings;

public final class CheckboxContent implements c3.e_2 {
    public final int mode;
    public final boolean checked;
    public final boolean enabled;
    public final c3.c_2 callback;

    /**
     * Constructor order differs from field order: mode comes last in the parameters but first
     * among the fields.
     */
    public CheckboxContent(boolean checked, boolean enabled, c3.c_2 callback, int mode) {
        this.mode = mode;
        this.checked = checked;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        switch (mode) {
            case 0: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObj;
                androidx.compose.runtime.ComposerImpl impl;
                // Skip when the inputs are unchanged and the composer allows it.
                if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    impl.skipToGroupEnd();
                } else {
                    // This local copy shadows the field, so one value decides both the enabled
                    // argument and whether callback is passed.
                    boolean enabled = this.enabled;
                    // A disabled switch gets no change callback.
                    app.dodo.dalnetro.ui.ComposeComponents.EnabledSwitch(checked, enabled, enabled ? callback : null, composer, 0, 0);
                }
                return R2.p_2.a;
            }
            case 1: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObj;
                androidx.compose.runtime.ComposerImpl impl;
                if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    impl.skipToGroupEnd();
                } else {
                    boolean enabled = this.enabled;
                    app.dodo.dalnetro.ui.ComposeComponents.EnabledSwitch(checked, enabled, enabled ? callback : null, composer, 0, 0);
                }
                return R2.p_2.a;
            }
            default: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObj;
                androidx.compose.runtime.ComposerImpl impl;
                if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    impl.skipToGroupEnd();
                } else {
                    // enabled still goes in as the second argument, but the stored callback is
                    // sent even when enabled is false; for example, mode 2 with enabled=false
                    // still passes it.
                    app.dodo.dalnetro.ui.ComposeComponents.EnabledSwitch(checked, enabled, callback, composer, 0, 0);
                }
                return R2.p_2.a;
            }
        }
    }
}
