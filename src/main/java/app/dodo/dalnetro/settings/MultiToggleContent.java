/*
 * Replays AppUiHelpers.AdvancedSettingsScreen on the composer passed to f(). It passes four c3.c_2
 * values, each followed by its boolean, plus one c3.a_2 onClick. The flag argument is always
 * b_2.z(1).
 */
package app.dodo.dalnetro.settings;

import app.dodo.dalnetro.geo.AppUiHelpers;

public final class MultiToggleContent implements c3.e_2 {

    public final boolean checkedC;
    public final c3.c_2 labelA;
    public final c3.a_2 onClick;
    public final boolean checkedA;
    public final c3.c_2 labelB;
    public final boolean checkedB;
    public final c3.c_2 labelC;
    public final c3.c_2 labelD;
    public final boolean checkedD;

    /**
     * After onClick the arguments alternate between a c3.c_2 and its boolean: labelA with
     * checkedA, labelB with checkedB, and so on to labelD. AdvancedSettingsScreen receives them in
     * this same order.
     */
    public MultiToggleContent(c3.c_2 labelA, c3.a_2 onClick, boolean checkedA, c3.c_2 labelB, boolean checkedB, c3.c_2 labelC, boolean checkedC, c3.c_2 labelD, boolean checkedD, int changed) {
        this.labelA = labelA;
        this.onClick = onClick;
        this.checkedA = checkedA;
        this.labelB = labelB;
        this.checkedB = checkedB;
        this.labelC = labelC;
        this.checkedC = checkedC;
        this.labelD = labelD;
        this.checkedD = checkedD;
    }

    @Override
    public final Object f(Object composerObject, Object changedObject) {
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) composerObject;
        ((Number) changedObject).intValue();
        int updatedFlags = androidx.compose.runtime.b_2.z(1);
        AppUiHelpers.AdvancedSettingsScreen(this.labelA, this.onClick, this.checkedA, this.labelB, this.checkedB, this.labelC, this.checkedC, this.labelD, this.checkedD, composer, updatedFlags);
        return R2.p_2.a;
    }
}
