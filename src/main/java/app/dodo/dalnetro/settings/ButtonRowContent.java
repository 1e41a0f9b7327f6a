/*
 * Replays SettingsComposables.optionRow with the stored label, checked state, enabled flag and
 * onClick on the composer given to f(). The stored flags get their low bit forced on before b_2.z
 * (flags 2 becomes 3), and that result is the only flag argument passed.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;

public final class ButtonRowContent implements c3.e_2 {

    public final String label;
    public final boolean checked;
    public final boolean enabled;
    public final c3.a_2 onClick;
    public final int flags;

    public ButtonRowContent(String label, boolean checked, boolean enabled, c3.a_2 onClick, int flags) {
        this.label = label;
        this.checked = checked;
        this.enabled = enabled;
        this.onClick = onClick;
        this.flags = flags;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        int updatedFlags = androidx.compose.runtime.b_2.z(this.flags | 1);
        SettingsComposables.optionRow(this.label, this.checked, this.enabled, this.onClick, composer, updatedFlags);
        return R2.p_2.a;
    }
}
