/*
 * Holds the arguments of SettingsComposables.settingsItem, including a nested c3.e_2 content, and
 * replays the call in f() with the composer supplied there. flagsA goes through b_2.z with its low
 * bit forced on, while flagsB is forwarded exactly as given.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;

public final class IconRowContent implements c3.e_2 {

    public final androidx.compose.ui.t modifier;
    public final String text;
    public final float size;
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    public final c3.a_2 onClick;
    public final boolean enabled;
    /**
     * Passed on to settingsItem as is; this class never invokes it itself.
     */
    public final c3.e_2 content;
    public final int flagsA;
    public final int flagsB;

    public IconRowContent(String text, c3.a_2 onClick, androidx.compose.ui.t modifier, boolean enabled, float size, androidx.compose.ui.graphics.vector.f_2 icon, c3.e_2 content, int flagsA, int flagsB) {
        this.text = text;
        this.onClick = onClick;
        this.modifier = modifier;
        this.enabled = enabled;
        this.size = size;
        this.icon = icon;
        this.content = content;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        // For example, flagsA 0 becomes 1 and flagsA 3 stays 3 before b_2.z is applied.
        int updatedFlags = androidx.compose.runtime.b_2.z(this.flagsA | 1);
        SettingsComposables.settingsItem(this.text, this.onClick, this.modifier, this.enabled, this.size, this.icon, this.content, composer, updatedFlags, this.flagsB);
        return R2.p_2.a;
    }
}
