/*
 * Builds one of two i_2.a containers around a DropdownMenuContent, with kind choosing the size and
 * style. Each pass reads the Boolean from checkedState and packs a two-float offset into a long.
 * It also takes the secondary colour and a border in the focused colour. Finally it remembers an
 * ActionRunner over checkedState as the dismiss callback. The other fields are only passed on to
 * DropdownMenuContent, together with the same state and a kind of 0 or 1 matching this one.
 */
package app.dodo.dalnetro.home;

import actions.ActionRunner;
import app.dodo.dalnetro.ui.ThemeColors;
import functions.Clock;
import functions.Function2;
import lang.Unit;

public final class SwitchSectionLambda implements Function2 {
    public final int kind;

    /**
     * Shared with the remembered ActionRunner and with DropdownMenuContent, so all three work on
     * the same state object.
     */
    public final androidx.compose.runtime.n0_2 checkedState;

    public final boolean enabled;
    public final String title;
    public final Clock onClick;
    public final boolean highlighted;
    public final String subtitle;
    public final boolean expanded;
    public final Clock onToggle;

    public SwitchSectionLambda(int kind, androidx.compose.runtime.n0_2 state, Clock onClick, Clock onToggle, String title, String subtitle, boolean enabled, boolean highlighted, boolean expanded) {
        this.kind = kind;
        this.checkedState = state;
        this.title = title;
        this.enabled = enabled;
        this.onClick = onClick;
        this.highlighted = highlighted;
        this.subtitle = subtitle;
        this.expanded = expanded;
        this.onToggle = onToggle;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        Object unit = Unit.INSTANCE;
        androidx.compose.runtime.Composer composer;
        androidx.compose.runtime.n0_2 checkedState;
        boolean checked;
        long offsetX;
        long offset;
        long containerColor;
        androidx.compose.foundation.E_2 border;
        androidx.compose.ui.t modifier;
        androidx.compose.runtime.ComposerImpl composerImpl;
        Object remembered;
        Clock onDismiss;
        switch (kind) {
            case 0:
                composer = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    checkedState = this.checkedState;
                    checked = (Boolean) checkedState.getValue();
                    // Kind 0 uses 12 both as the horizontal offset and as the shadow elevation
                    // argument, so changing it here changes both.
                    float shadowElevation = 12;
                    offsetX = Float.floatToRawIntBits(shadowElevation);
                    // x in the high and y in the low 32 bits
                    offset = Float.floatToRawIntBits(4) & 0xffffffffL | offsetX << 32;
                    containerColor = ThemeColors.getSecondaryColor();
                    float tonalElevation = 0;
                    border = androidx.compose.foundation.s.a(0.8f, ThemeColors.getFocusedColor());
                    // Kind 0 gives 240 to H0_2.o and a border width of 0.8; the default branch
                    // gives 280 and 1 instead.
                    modifier = androidx.compose.foundation.layout.H0_2.o(androidx.compose.ui.q.a, 240, 0.0f, 2);
                    composerImpl = (androidx.compose.runtime.ComposerImpl) composer;
                    composerImpl.W(-1042878704);
                    // Remember the dismiss callback across recompositions
                    remembered = composerImpl.rememberedValue();
                    // The remembered slot returns l_2.a until something has been stored. So the
                    // ActionRunner is built on the first pass and reused afterwards, which keeps
                    // the same dismiss callback object across passes.
                    if (remembered == androidx.compose.runtime.l_2.a) {
                        remembered = new ActionRunner(checkedState, 5);
                        composerImpl.updateRememberedValue(remembered);
                    }
                    onDismiss = (Clock) remembered;
                    composerImpl.p(false);
                    // DropdownMenuContent receives kind 0 and this object's fields in constructor
                    // order; the default branch passes kind 1 in the same way.
                    androidx.compose.material3.i_2.a(checked, onDismiss, modifier, offset, null, null, null, containerColor, tonalElevation, shadowElevation, border, androidx.compose.runtime.internal.k_2.d(571347341, new DropdownMenuContent(0, this.checkedState, onClick, onToggle, title, subtitle, enabled, highlighted, expanded), composerImpl), composerImpl, 905973168, 48, 112);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer).skipToGroupEnd();
                }
                return unit;
            default:
                composer = (androidx.compose.runtime.Composer) composerObject;
                if ((((Number) changedObject).intValue() & 3) != 2 || !((androidx.compose.runtime.ComposerImpl) composer).getSkipping()) {
                    checkedState = this.checkedState;
                    checked = (Boolean) checkedState.getValue();
                    // Here the x offset is 16, whose raw bits are 0x41800000, so offset becomes
                    // 0x4180000040800000, while both elevation arguments are 0.
                    offsetX = Float.floatToRawIntBits(16);
                    offset = Float.floatToRawIntBits(4) & 0xffffffffL | offsetX << 32;
                    containerColor = ThemeColors.getSecondaryColor();
                    float elevation = 0;
                    border = androidx.compose.foundation.s.a(1, ThemeColors.getFocusedColor());
                    modifier = androidx.compose.foundation.layout.H0_2.o(androidx.compose.ui.q.a, 280, 0.0f, 2);
                    composerImpl = (androidx.compose.runtime.ComposerImpl) composer;
                    composerImpl.W(-1316546994);
                    remembered = composerImpl.rememberedValue();
                    if (remembered == androidx.compose.runtime.l_2.a) {
                        // ActionRunner is built with 9 here instead of 5, so the two kinds
                        // remember different dismiss actions over the same state.
                        remembered = new ActionRunner(checkedState, 9);
                        composerImpl.updateRememberedValue(remembered);
                    }
                    onDismiss = (Clock) remembered;
                    composerImpl.p(false);
                    androidx.compose.material3.i_2.a(checked, onDismiss, modifier, offset, null, null, null, containerColor, elevation, elevation, border, androidx.compose.runtime.internal.k_2.d(1694588887, new DropdownMenuContent(1, this.checkedState, onClick, onToggle, title, subtitle, enabled, highlighted, expanded), composerImpl), composerImpl, 905973168, 48, 112);
                } else {
                    ((androidx.compose.runtime.ComposerImpl) composer).skipToGroupEnd();
                }
                return unit;
        }
    }
}
