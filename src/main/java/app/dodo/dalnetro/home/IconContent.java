/*
 * Draws an icon vector as a composable function of composer and flags, with classId choosing the
 * variant. Cases 0 to 2 and the default call S_2.b with a modifier from H0_2.i and the colour from
 * ThemeColors.getBackgroundColor. Case 3 wraps a classId 2 instance in a rounded container, and
 * case 4 passes no modifier. Each branch first tests the flags and the composer and may call R()
 * instead of drawing.
 */
package app.dodo.dalnetro.home;

public final class IconContent implements functions.Function2 {
    public final androidx.compose.ui.graphics.vector.f_2 icon;
    // Selects how the icon is drawn (size 20, wrapped, unsized or size 22)
    public final int classId;

    public IconContent(androidx.compose.ui.graphics.vector.f_2 icon, int i) {
        this.classId = i;
        this.icon = icon;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj2 is read as a Number here, not cast to Integer, so any boxed numeric value is
        // accepted.
        switch (this.classId) {
            case 0:
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                // Drawing is skipped only when the low two bits of the flags equal 2 and B()
                // returns true; then R() is called instead. Flags 6 (binary 110) have low bits 2
                // and reach the B() test, while flags 3 have low bits 3 and always draw.
                if ((((Number) obj2).intValue() & 3) != 2 || !((androidx.compose.runtime.t) composer).B()) {
                    // The colour is read on each draw, so the icon follows whatever ThemeColors
                    // returns at that moment.
                    long iconColor = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
                    androidx.compose.ui.t iconModifier = androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 20);
                    androidx.compose.material3.S_2.b(this.icon, null, iconModifier, iconColor, composer, 432, 0);
                } else {
                    ((androidx.compose.runtime.t) composer).R();
                }
                return LocaleTable.Unit.INSTANCE;
            case 1:
                androidx.compose.runtime.m_2 composer2 = (androidx.compose.runtime.m_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !((androidx.compose.runtime.t) composer2).B()) {
                    long iconColor2 = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
                    androidx.compose.ui.t iconModifier2 = androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 20);
                    androidx.compose.material3.S_2.b(this.icon, null, iconModifier2, iconColor2, composer2, 432, 0);
                } else {
                    ((androidx.compose.runtime.t) composer2).R();
                }
                return LocaleTable.Unit.INSTANCE;
            case 2:
                androidx.compose.runtime.m_2 composer3 = (androidx.compose.runtime.m_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !((androidx.compose.runtime.t) composer3).B()) {
                    long iconColor3 = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
                    androidx.compose.ui.t iconModifier3 = androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 20);
                    androidx.compose.material3.S_2.b(this.icon, null, iconModifier3, iconColor3, composer3, 432, 0);
                } else {
                    ((androidx.compose.runtime.t) composer3).R();
                }
                return LocaleTable.Unit.INSTANCE;
            case 3:
                androidx.compose.runtime.m_2 composer4 = (androidx.compose.runtime.m_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !((androidx.compose.runtime.t) composer4).B()) {
                    // Builds a new IconContent with classId 2 on each call and hands it, keyed
                    // through k_2.d, to roundedContainer, so the inner icon gets the same 20 and
                    // colour as cases 0 to 2.
                    app.dodo.dalnetro.geo.SettingsComposables.roundedContainer(androidx.compose.runtime.internal.k_2.d(563004723, new IconContent(this.icon, 2), composer4), composer4, 6);
                } else {
                    ((androidx.compose.runtime.t) composer4).R();
                }
                return LocaleTable.Unit.INSTANCE;
            case 4:
                androidx.compose.runtime.m_2 composer5 = (androidx.compose.runtime.m_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !((androidx.compose.runtime.t) composer5).B()) {
                    long bgColor4 = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
                    // Unlike the other branches, no modifier is passed, and the trailing integers
                    // are 48 and 4 instead of 432 and 0.
                    androidx.compose.material3.S_2.b(this.icon, null, null, bgColor4, composer5, 48, 4);
                } else {
                    ((androidx.compose.runtime.t) composer5).R();
                }
                return LocaleTable.Unit.INSTANCE;
            default:
                androidx.compose.runtime.m_2 composer6 = (androidx.compose.runtime.m_2) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !((androidx.compose.runtime.t) composer6).B()) {
                    long iconColor6 = app.dodo.dalnetro.ui.ThemeColors.getBackgroundColor();
                    // Reached by any classId above 4 or below 0; it differs from cases 0 to 2 only
                    // by passing 22 instead of 20.
                    androidx.compose.ui.t iconModifier6 = androidx.compose.foundation.layout.H0_2.i(androidx.compose.ui.q.a, 22);
                    androidx.compose.material3.S_2.b(this.icon, null, iconModifier6, iconColor6, composer6, 432, 0);
                } else {
                    ((androidx.compose.runtime.t) composer6).R();
                }
                return LocaleTable.Unit.INSTANCE;
        }
    }
}
