/*
 * Passes a stored enabled flag, interaction source, S2_2 colors and p.d_2 thumb to p1_2.a.a when
 * f() runs, unless the composer allows skipping. It is the only class here whose f() goes straight
 * to a material3 type rather than to a project composable.
 */
package app.dodo.dalnetro.settings;

import androidx.compose.material3.S2_2;
import androidx.compose.material3.p1_2;

public final class SwitchContent implements c3.e_2 {
    public final boolean enabled;
    public final androidx.compose.foundation.interaction.l_2 interactionSource;
    public final S2_2 colors;
    public final p.d_2 thumb;

    public SwitchContent(boolean enabled, androidx.compose.foundation.interaction.l_2 interactionSource, S2_2 colors, p.d_2 thumb) {
        this.enabled = enabled;
        this.interactionSource = interactionSource;
        this.colors = colors;
        this.thumb = thumb;
    }

    @Override
    public final Object f(Object composerObj, Object changedObj) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerObj;
        androidx.compose.runtime.ComposerImpl impl;
        // Skip when the inputs are unchanged and the composer allows it.
        if ((((Number)changedObj).intValue() & 3) == 2 && (impl = (androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
            impl.skipToGroupEnd();
        } else {
            // The first argument is always true and the fourth always null, and 1.2f and 0.8f are
            // fixed; only the four stored fields vary between instances.
            p1_2.a.a(true, enabled, interactionSource, null, colors, thumb, 1.2f, 0.8f, composer, 114819462, 8);
        }
        return R2.p_2.a;
    }
}
