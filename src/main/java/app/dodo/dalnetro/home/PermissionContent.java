/*
 * Has two forms. Kind 0 draws a ToggleRow whose color follows flag. Kind 1 draws either a
 * settingsItem labelled "Allow" or a ToggleRow labelled "Stop and delete", depending on flag. Both
 * branches first test the change mask and may return early after R(). Kind 1 labels come from
 * DiagnosticStrings.pick, which receives the stored text plus a Russian and an English literal.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.geo.SettingsComposables;
import app.dodo.dalnetro.ui.ThemeColors;
import app.diagnostics.DiagnosticStrings;

public final class PermissionContent implements c3.e_2 {
    public final int kind;
    public final String text;
    public final c3.a_2 action;
    public final boolean flag;

    public PermissionContent(String text, c3.a_2 action, boolean flag) {
        this.kind = 0;
        this.text = text;
        this.action = action;
        this.flag = flag;
    }

    public PermissionContent(boolean flag, String text, c3.a_2 action) {
        this.kind = 1;
        // Reading DiagnosticStrings.INSTANCE makes the JVM initialize DiagnosticStrings before the
        // fields are assigned.
        DiagnosticStrings diagnosticStrings = DiagnosticStrings.INSTANCE;
        this.flag = flag;
        this.text = text;
        this.action = action;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int i = this.kind;
        R2.p_2 unit = R2.p_2.a;
        boolean z = this.flag;
        switch (i) {
            case 0: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                // Skip the group when nothing changed and the composer allows it
                if ((((Number) obj2).intValue() & 3) == 2) {
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    if (composerImpl.B()) {
                        composerImpl.R();
                        return unit;
                    }
                }
                // flag true selects ThemeColors.activeColor and false the result of mutedColor().
                // The row's third argument is always false here.
                long color = z ? ThemeColors.activeColor : ThemeColors.mutedColor();
                GeoUtils.ToggleRow(this.text, this.action, false, color, composer, 0, 4);
                return unit;
            }
            default: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                int changed = ((Number) obj2).intValue();
                DiagnosticStrings diagnosticStrings = DiagnosticStrings.INSTANCE;
                // Same early return as kind 0: when the mask's low two bits equal 2 and B() is
                // true, R() runs and nothing is drawn.
                if ((changed & 3) == 2) {
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    if (composerImpl.B()) {
                        composerImpl.R();
                        return unit;
                    }
                }
                String str = this.text;
                // Each side brackets its call between W, with its own key, and p(false); keep the
                // two calls paired when editing either side.
                if (z) {
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    composerImpl.W(200320284);
                    // Only the label and action vary; the nulls, false, 0.0f and the trailing 0
                    // and 124 are fixed values.
                    SettingsComposables.settingsItem(DiagnosticStrings.pick(str, "Разрешить", "Allow"), this.action, null, false, 0.0f, null, null, composerImpl, 0, 124);
                    composerImpl.p(false);
                } else {
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    composerImpl.W(200322815);
                    GeoUtils.ToggleRow(DiagnosticStrings.pick(str, "Отключить и удалить", "Stop and delete"), this.action, false, 0L, composerImpl, 0, 12);
                    composerImpl.p(false);
                }
                return unit;
            }
        }
    }
}
