/*
 * Dispatches one composable call by kind, casting the untyped first and second fields to what that
 * call needs. Kinds 0 to 4 draw ShowTopBar, EnterManuallyButton, StyledBackground, PingBadgeView
 * and MtuSettingItem, and anything else draws ComposeComponents.TopBar. The generic constructor
 * leaves the match between kind and field types to its caller, while the other two constructors
 * fix kind at 4 or 5. number acts as the changed mask everywhere except kind 4, where it is the
 * item's value.
 */
package app.dodo.dalnetro.home;

import app.dodo.dalnetro.geo.GeoUtils;
import app.dodo.dalnetro.home.layout.HomeLayoutKt;
import app.dodo.dalnetro.home.layout.HomeThemeStyle;
import app.dodo.dalnetro.ui.ComposeComponents;

public final class WrapperContent implements c3.e_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * For kind 4 this is the value given to MtuSettingItem, and that branch passes a fixed
     * b_2.z(49). Every other branch ORs it with 1, so 4 gives 5 and 5 stays 5.
     */
    public final int number;

    /**
     * The changed argument is dropped, and number becomes MtuSettingItem's first argument.
     */
    public WrapperContent(int number, c3.a_2 first, c3.c_2 second, int changed) {
        this.kind = 4;
        this.number = number;
        this.first = first;
        this.second = second;
    }

    public WrapperContent(Object first, Object second, int number, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    /**
     * second holds the String title and first the action, matching the casts in the default
     * branch.
     */
    public WrapperContent(String second, c3.a_2 first, int number) {
        this.kind = 5;
        this.second = second;
        this.first = first;
        this.number = number;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                // second must be an internal.e_2 here; a wrong type passed through the generic
                // constructor fails at this cast.
                HomeComponents.ShowTopBar((c3.a_2) this.first, (androidx.compose.runtime.internal.e_2) this.second, composer, androidx.compose.runtime.b_2.z(this.number | 1));
                break;
            }
            case 1: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeComponents.EnterManuallyButton((c3.a_2) this.first, (androidx.compose.ui.focus.v_2) this.second, composer, androidx.compose.runtime.b_2.z(this.number | 1));
                break;
            }
            case 2: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeLayoutKt.StyledBackground((HomeThemeStyle) this.first, (androidx.compose.ui.t) this.second, composer, androidx.compose.runtime.b_2.z(this.number | 1));
                break;
            }
            case 3: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                HomeLayoutKt.PingBadgeView((PingBadge) this.first, (HomeThemeStyle) this.second, composer, androidx.compose.runtime.b_2.z(this.number | 1));
                break;
            }
            case 4: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                GeoUtils.MtuSettingItem(this.number, (c3.a_2) this.first, (c3.c_2) this.second, composer, androidx.compose.runtime.b_2.z(49));
                break;
            }
            default: {
                androidx.compose.runtime.m_2 composer = (androidx.compose.runtime.m_2) obj;
                ComposeComponents.TopBar((String) this.second, (c3.a_2) this.first, composer, androidx.compose.runtime.b_2.z(this.number | 1));
                break;
            }
        }
        return R2.p_2.a;
    }
}
