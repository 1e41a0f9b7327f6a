/*
 * Renders one of two pieces of UI, chosen by which constructor built the object. Kind 0 holds a
 * state whose Boolean value drives an i_2.a call; that call gets a remembered ActionRunner and a
 * nested ImportSourceContent built from the same state, callback and enabled flag. Kind 1 holds an
 * Integer and draws a localized "Save" ToggleRow, whose action is an ActionRunner4 rebuilt when
 * the Integer or the callback changes. Both paths take the composer from the first argument and an
 * int change mask from the second, and both return R2.p_2.a.
 */
package app.dodo.dalnetro.home;

import actions.ActionRunner;
import actions.ActionRunner4;
import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.geo.SettingsComposables;
import app.dodo.dalnetro.ui.ThemeColors;

public final class PrimaryToggleContent implements c3.e_2 {
    /**
     * Set to 0 by the n0_2 constructor and 1 by the Integer constructor; f sends any value other
     * than 0 to the default branch.
     */
    public final int kind;
    /**
     * Holds the n0_2 state for kind 0 or the Integer for kind 1, and f casts it by kind, so the
     * constructor's pairing of kind and value is what keeps those casts valid.
     */
    public final Object value;
    /**
     * Goes to ImportSourceContent in kind 0 and to ActionRunner4 in kind 1.
     */
    public final c3.c_2 callback;
    public final boolean enabled;

    public PrimaryToggleContent(androidx.compose.runtime.n0_2 state, c3.c_2 callback, boolean enabled) {
        this.kind = 0;
        this.value = state;
        this.enabled = enabled;
        this.callback = callback;
    }

    public PrimaryToggleContent(Integer number, c3.c_2 callback, boolean enabled) {
        this.kind = 1;
        this.value = number;
        this.callback = callback;
        this.enabled = enabled;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                int changed = ((Number) obj2).intValue();
                androidx.compose.runtime.n0_2 state = (androidx.compose.runtime.n0_2) this.value;
                androidx.compose.runtime.t skipping;
                // Skip the group when nothing changed and the composer allows it
                if ((changed & 3) == 2 && (skipping = (androidx.compose.runtime.t) composer).B()) {
                    skipping.R();
                } else {
                    // Read on every pass that is not skipped, so the first argument of i_2.a
                    // follows the current Boolean held by state.
                    boolean zBooleanValue = ((Boolean) state.getValue()).booleanValue();
                    float f = 0;
                    long jFloatToRawIntBits = Float.floatToRawIntBits(f);
                    // Packs two floats into one long, with the raw bits of 0f in the high 32 bits
                    // and the raw bits of 8f in the low 32. The mask 4294967295L keeps the int's
                    // sign extension out of the high half. Since floatToRawIntBits(8f) is
                    // 0x41000000, the result is 0x0000000041000000.
                    long jFloatToRawIntBits2 = (Float.floatToRawIntBits(8) & 4294967295L) | (jFloatToRawIntBits << 32);
                    long surfaceColor = ThemeColors.surfaceColor();
                    float f2 = 12;
                    androidx.compose.foundation.E_2 border = androidx.compose.foundation.s.a(0.8f, ThemeColors.borderColor());
                    androidx.compose.ui.t modifier = androidx.compose.foundation.layout.H0_2.n(androidx.compose.ui.q.a, 260, 300);
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    composerImpl.W(-2143567193);
                    // Remembered across recompositions
                    Object remembered = composerImpl.L();
                    // The ActionRunner is built only when L() returns l_2.a; otherwise the object
                    // stored earlier by g0 is reused. Unlike kind 1, no g check on state is made
                    // here.
                    if (remembered == androidx.compose.runtime.l_2.a) {
                        remembered = new ActionRunner(state, 4);
                        composerImpl.g0(remembered);
                    }
                    c3.a_2 action = (c3.a_2) remembered;
                    // Pairs with the W(-2143567193) call above; both run on every non-skipped pass
                    // of this branch.
                    composerImpl.p(false);
                    boolean z = this.enabled;
                    c3.c_2 function1 = this.callback;
                    // The content lambda comes from k_2.d with key 1092839079 and an
                    // ImportSourceContent that captures state, callback and enabled. The trailing
                    // ints 905973168, 48 and 112 are fixed values.
                    androidx.compose.material3.i_2.a(zBooleanValue, action, modifier, jFloatToRawIntBits2, null, null, null, surfaceColor, f, f2, border,
                            androidx.compose.runtime.internal.k_2.d(1092839079, new ImportSourceContent(state, function1, z), composerImpl),
                            composerImpl, 905973168, 48, 112);
                }
                return R2.p_2.a;
            }
            default: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                int changed = ((Number) obj2).intValue();
                Integer num = (Integer) this.value;
                androidx.compose.runtime.t skipping;
                if ((changed & 3) == 2 && (skipping = (androidx.compose.runtime.t) composer).B()) {
                    skipping.R();
                } else {
                    // Chooses between the Russian and the English literal through localizedText,
                    // which also receives the composer.
                    String strLocalizedText = SettingsComposables.localizedText("Сохранить", "Save", composer);
                    androidx.compose.runtime.t composerImpl = (androidx.compose.runtime.t) composer;
                    composerImpl.W(561136549);
                    boolean numChanged = composerImpl.g(num);
                    c3.c_2 function1 = this.callback;
                    // The bitwise | means g(function1) runs on every pass, even when numChanged is
                    // already true, so both g calls happen each time.
                    boolean anyChanged = numChanged | composerImpl.g(function1);
                    Object remembered = composerImpl.L();
                    // A fresh ActionRunner4 replaces the stored one when either g call reports
                    // true or when L() returns l_2.a. With num 3 and an unchanged callback, the
                    // action is rebuilt only if g(num) reports true.
                    if (anyChanged || remembered == androidx.compose.runtime.l_2.a) {
                        remembered = new ActionRunner4(25, num, function1);
                        composerImpl.g0(remembered);
                    }
                    c3.a_2 action = (c3.a_2) remembered;
                    composerImpl.p(false);
                    // The enabled flag goes to ToggleRow as its third argument, with a color of 0L
                    // and the fixed trailing values 0 and 8.
                    GeoUtils.ToggleRow(strLocalizedText, action, this.enabled, 0L, composerImpl, 0, 8);
                }
                return R2.p_2.a;
            }
        }
    }
}
