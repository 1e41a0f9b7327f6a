/*
 * Replays SettingsComposables.buttonRow with the stored title, checked state, enabled flag and
 * onClick on the composer passed to f(). The flag argument is always b_2.z(1), whatever value
 * arrives in changedObject.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;

public final class SwitchRowContent implements c3.e_2 {

    public final boolean checked;
    public final String title;
    public final boolean enabled;
    public final c3.a_2 onClick;

    public SwitchRowContent(String title, boolean checked, boolean enabled, c3.a_2 onClick, int changed) {
        this.title = title;
        this.checked = checked;
        this.enabled = enabled;
        this.onClick = onClick;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        int updatedFlags = androidx.compose.runtime.b_2.z(1);
        SettingsComposables.buttonRow(this.title, this.checked, this.enabled, this.onClick, composer, updatedFlags);
        return R2.p_2.a;
    }
}
