/*
 * Passes a stored enabled value and callback to ComposeComponents.EnabledSwitch each time f() is
 * called, unless the composer lets the group be skipped. Unlike most neighbouring classes, f()
 * here reads its second argument, as a Number holding change bits.
 */
package app.dodo.dalnetro.settings;

public final class SettingsSectionContent implements c3.e_2 {
    public final int mode;
    public final boolean enabled;
    public final c3.c_2 callback;

    public SettingsSectionContent(int mode, c3.c_2 callback, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        // mode is fixed at construction; any value other than 0 or 1 falls into the default
        // branch.
        switch (mode) {
            case 0: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObj;
                androidx.compose.runtime.ComposerImpl impl;
                // Skip when the inputs are unchanged and the composer allows it.
                if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    impl.skipToGroupEnd();
                } else {
                    // enabled goes in as the first argument and false as the second, with the
                    // callback always attached; 0 and 2 are fixed trailing int arguments.
                    app.dodo.dalnetro.ui.ComposeComponents.EnabledSwitch(enabled, false, callback, composer, 0, 2);
                }
                return R2.p_2.a;
            }
            case 1: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObj;
                androidx.compose.runtime.ComposerImpl impl;
                if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    impl.skipToGroupEnd();
                } else {
                    app.dodo.dalnetro.ui.ComposeComponents.EnabledSwitch(enabled, false, callback, composer, 0, 2);
                }
                return R2.p_2.a;
            }
            default: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerObj;
                androidx.compose.runtime.ComposerImpl impl;
                if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    impl.skipToGroupEnd();
                } else {
                    app.dodo.dalnetro.ui.ComposeComponents.EnabledSwitch(enabled, false, callback, composer, 0, 2);
                }
                return R2.p_2.a;
            }
        }
    }
}
