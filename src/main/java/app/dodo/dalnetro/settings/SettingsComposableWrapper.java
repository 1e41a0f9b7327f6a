/*
 * Wraps one of two SettingsComposables calls as a c3.e_2 so the call can be run later with a
 * composer. Mode 0, set by the first constructor, calls settingsScaffold; mode 1, set by the
 * second, calls chipButton. The shared content and icon fields hold different types in each mode
 * and are cast back in f(). Both paths pass defaultFlags unchanged, and pass changedFlags through
 * androidx.compose.runtime.b_2.z with its low bit set.
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.SettingsComposables;

public final class SettingsComposableWrapper implements c3.e_2 {

    public final int mode;
    /**
     * Holds an androidx.compose.foundation.layout.w0_2 in mode 0 and an androidx.compose.ui.t
     * modifier in mode 1.
     */
    public final Object content;
    public final boolean enabled;
    /**
     * Holds an androidx.compose.runtime.internal.e_2 in mode 0 and an
     * androidx.compose.ui.graphics.vector.f_2 in mode 1.
     */
    public final Object icon;
    public final c3.a_2 onClick;
    public final String title;
    public final int changedFlags;
    public final int defaultFlags;

    public SettingsComposableWrapper(String title, c3.a_2 onClick, boolean enabled, androidx.compose.foundation.layout.w0_2 content, androidx.compose.runtime.internal.e_2 icon, int changedFlags, int defaultFlags) {
        this.mode = 0;
        this.title = title;
        this.onClick = onClick;
        this.enabled = enabled;
        this.content = content;
        this.icon = icon;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        switch (this.mode) {
            case 0:
                androidx.compose.foundation.layout.w0_2 scaffoldContent = (androidx.compose.foundation.layout.w0_2) this.content;
                androidx.compose.runtime.internal.e_2 scaffoldIcon = (androidx.compose.runtime.internal.e_2) this.icon;
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
                ((Number) changedObject).intValue();
                // OR-ing with 1 sets the lowest bit before b_2.z: changedFlags 6 becomes 7, and 7
                // stays 7.
                int updatedFlags = androidx.compose.runtime.b_2.z(this.changedFlags | 1);
                SettingsComposables.settingsScaffold(this.title, this.onClick, this.enabled, scaffoldContent, scaffoldIcon, composer, updatedFlags, this.defaultFlags);
                return R2.p_2.a;
            default:
                // Any mode other than 0 lands here; only the two constructors set mode, so in
                // practice this is mode 1.
                androidx.compose.ui.t modifier = (androidx.compose.ui.t) this.content;
                androidx.compose.ui.graphics.vector.f_2 chipIcon = (androidx.compose.ui.graphics.vector.f_2) this.icon;
                androidx.compose.runtime.m_2 chipComposer = (androidx.compose.runtime.m_2) composerObject;
                ((Number) changedObject).intValue();
                int chipFlags = androidx.compose.runtime.b_2.z(this.changedFlags | 1);
                SettingsComposables.chipButton(this.title, this.onClick, modifier, this.enabled, chipIcon, chipComposer, chipFlags, this.defaultFlags);
                return R2.p_2.a;
        }
    }

    /**
     * Unlike the first constructor, modifier comes before enabled here, which matches the argument
     * order of chipButton.
     */
    public SettingsComposableWrapper(String title, c3.a_2 onClick, androidx.compose.ui.t modifier, boolean enabled, androidx.compose.ui.graphics.vector.f_2 icon, int changedFlags, int defaultFlags) {
        this.mode = 1;
        this.title = title;
        this.onClick = onClick;
        this.content = modifier;
        this.enabled = enabled;
        this.icon = icon;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }
}
