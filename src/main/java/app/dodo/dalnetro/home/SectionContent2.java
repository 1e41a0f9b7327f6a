/*
 * Draws HomeComponents.CopyDialog for kind 0 and AppUiHelpers.PrivacyPolicyScreen for any other
 * kind. Each gets the same text and the two actions in the same order.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.geo.AppUiHelpers;

public final class SectionContent2 implements c3.e_2 {
    public final int kind;
    public final String text;
    public final c3.a_2 first;
    public final c3.a_2 second;

    public SectionContent2(String text, c3.a_2 first, c3.a_2 second, int changed, int kind) {
        this.kind = kind;
        this.text = text;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int kind = this.kind;
        androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
        switch (kind) {
            case 0:
                // The two branches pass different changed values, b_2.z(49) here and b_2.z(1)
                // below; the constructor's changed argument reaches neither.
                HomeComponents.CopyDialog(this.text, this.first, this.second, composer, androidx.compose.runtime.b_2.z(49));
                break;
            default:
                AppUiHelpers.PrivacyPolicyScreen(this.text, this.first, this.second, composer, androidx.compose.runtime.b_2.z(1));
                break;
        }
        return R2.p_2.a;
    }
}
