/*
 * Pairs a label with a c3.a_2 click handler and, depending on mode, passes both to one of four
 * composables when f() runs: mode 0 goes to AppUiHelpers.FaqScreen, mode 1 to
 * NotificationsScreenKt.notificationsScreen, mode 2 to SettingsComposables.languageEntry, and
 * anything else to GeoUtils.ClickableRow. Every branch uses the same b_2.z(1) flag word.
 */
package app.dodo.dalnetro.settings;

public final class ButtonContent implements c3.e_2 {
    public final int mode;
    public final String label;
    public final c3.a_2 onClick;

    /**
     * mode comes last in the constructor but picks the branch in f(), and it stays fixed for the
     * object's lifetime.
     */
    public ButtonContent(String label, c3.a_2 onClick, int unused, int mode) {
        this.mode = mode;
        this.label = label;
        this.onClick = onClick;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        switch (mode) {
            case 0: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
                // The flag word is built from the constant 1, not from any stored value.
                int changed = androidx.compose.runtime.b_2.z(1);
                app.dodo.dalnetro.geo.AppUiHelpers.FaqScreen(label, onClick, composer, changed);
                return R2.p_2.a;
            }
            case 1: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
                int changed = androidx.compose.runtime.b_2.z(1);
                NotificationsScreenKt.notificationsScreen(label, onClick, composer, changed);
                return R2.p_2.a;
            }
            case 2: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
                int changed = androidx.compose.runtime.b_2.z(1);
                app.dodo.dalnetro.geo.SettingsComposables.languageEntry(label, onClick, composer, changed);
                return R2.p_2.a;
            }
            // Any mode outside 0 to 2, such as 3 or -1, ends up at ClickableRow.
            default: {
                androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
                int changed = androidx.compose.runtime.b_2.z(1);
                app.dodo.dalnetro.geo.GeoUtils.ClickableRow(label, onClick, composer, changed);
                return R2.p_2.a;
            }
        }
    }
}
