/*
 * Draws one of two indicators for the stored checked value: mode 0 calls
 * SettingsComposables.statusDot, and every other mode calls SettingsIcons.stateIcon. Both paths
 * pass b_2.z(1) as the flag argument and return R2.p_2.a.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;
import app.dodo.dalnetro.geo.SettingsIcons;

public final class ToggleContent implements c3.e_2 {

    public final int mode;
    public final boolean checked;

    public ToggleContent(int flags, int mode, boolean checked) {
        this.mode = mode;
        this.checked = checked;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        // Mode 0 selects statusDot; 1, 2 or any other value selects stateIcon.
        switch (this.mode) {
            case 0:
                int updatedFlags = androidx.compose.runtime.b_2.z(1);
                SettingsComposables.statusDot(this.checked, composer, updatedFlags);
                break;
            default:
                int iconFlags = androidx.compose.runtime.b_2.z(1);
                SettingsIcons.stateIcon(this.checked, composer, iconFlags);
                break;
        }
        return R2.p_2.a;
    }
}
