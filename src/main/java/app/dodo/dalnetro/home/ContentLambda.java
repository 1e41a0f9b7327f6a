/*
 * Holds the arguments for one of two composables and replays them each time f is called with a
 * Composer and an Integer. The first constructor fills the fields for
 * HomeComponents.ConnectionStatusCard and sets switchId to 0. The second fills them with strings
 * for GeoUtils.EnableNotificationsDialog and sets switchId to 1. Because each constructor fixes
 * switchId, the casts in f always match what was stored.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.dodo.dalnetro.geo.GeoUtils;

public final class ContentLambda implements c3.e_2 {
    // Selects which composable is rendered: 0 for the connection card, otherwise the notifications dialog
    public final int switchId;
    public final c3.a_2 content;
    /**
     * Holds a HomeState2 in the card case and the first string after title in the dialog case;
     * arg1 likewise holds a ConnectionState or the second string.
     */
    public final Object arg0;
    public final Object arg1;
    public final String title;
    public final c3.a_2 onClick;
    /**
     * Holds the androidx.compose.ui.focus.v_2 argument for the card and the last string for the
     * dialog.
     */
    public final Object modifier;

    public ContentLambda(HomeState2 homeState2, ConnectionState connectionState, c3.a_2 function0, String str, c3.a_2 function03, androidx.compose.ui.focus.v_2 vVar, int i) {
        this.switchId = 0;
        this.arg0 = homeState2;
        this.arg1 = connectionState;
        this.content = function0;
        this.title = str;
        this.onClick = function03;
        this.modifier = vVar;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        switch (this.switchId) {
            case 0:
                HomeState2 homeState2 = (HomeState2) this.arg0;
                ConnectionState connectionState = (ConnectionState) this.arg1;
                androidx.compose.ui.focus.v_2 focus = (androidx.compose.ui.focus.v_2) this.modifier;
                Composer composer = (Composer) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(1);
                HomeComponents.ConnectionStatusCard(homeState2, connectionState, this.content, this.title, this.onClick, focus, composer, updateChangedFlags);
                break;
            default:
                String str = (String) this.arg0;
                String str2 = (String) this.arg1;
                String str3 = (String) this.modifier;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                GeoUtils.EnableNotificationsDialog(this.title, str, str2, str3, this.content, this.onClick, composer2, RecomposeScopeImplKt.updateChangedFlags(1));
                break;
        }
        return R2.p_2.a;
    }

    public ContentLambda(String str, String str2, String str3, String str4, c3.a_2 function0, c3.a_2 function02, int i) {
        this.switchId = 1;
        this.title = str;
        this.arg0 = str2;
        this.arg1 = str3;
        this.modifier = str4;
        this.content = function0;
        this.onClick = function02;
    }
}
