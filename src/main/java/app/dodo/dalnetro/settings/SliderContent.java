/*
 * Replays SettingsComposables.settingsSlider with the stored value, onChange, colors, enabled flag
 * and onClick on the composer passed to f(). The flag argument is always
 * androidx.compose.runtime.b_2.z(3073), so every call made through this wrapper uses the same
 * flags.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;

public final class SliderContent implements c3.e_2 {

    /**
     * Captured once at construction, so each instance always draws the slider at this value;
     * showing a different value takes a new instance.
     */
    public final float value;
    public final c3.c_2 onChange;
    public final h3.d_2 colors;
    public final boolean enabled;
    public final c3.a_2 onClick;

    public SliderContent(float value, c3.c_2 onChange, h3.d_2 colors, boolean enabled, c3.a_2 onClick, int changed) {
        this.value = value;
        this.onChange = onChange;
        this.colors = colors;
        this.enabled = enabled;
        this.onClick = onClick;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        int updatedFlags = androidx.compose.runtime.b_2.z(3073);
        SettingsComposables.settingsSlider(this.value, this.onChange, this.colors, this.enabled, this.onClick, composer, updatedFlags);
        return R2.p_2.a;
    }
}
