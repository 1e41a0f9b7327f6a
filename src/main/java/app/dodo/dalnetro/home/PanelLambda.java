/*
 * Replays either HomeCards.ConnectionStatusSection or HomeComponents.ExpiryCard with arguments
 * captured at construction. The two constructors store different types in the same generic fields
 * and fix switchId to 0 or 1. f then casts the fields back according to switchId, so a field's
 * meaning depends on which constructor built the object.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import app.dodo.dalnetro.geo.KeyRoutingDetails;

public final class PanelLambda implements c3.e_2 {
    // 0 renders the connection status section, otherwise the expiry card
    public final int switchId;
    public final c3.a_2 callback;
    public final Object details;
    public final Object extra;
    /**
     * In the status case this is the changed-flags value, ORed with 1 before use. In the expiry
     * case it is the item index passed straight to ExpiryCard, whose flags then come from the
     * constant 1.
     */
    public final int index;
    /**
     * Holds the ConnectionState in the status case and the c3.c_2 callback in the expiry case;
     * subject holds the HomeState2 or the SubscriptionItem.
     */
    public final Object second;
    public final Object subject;

    public PanelLambda(HomeState2 homeState2, ConnectionState connectionState, c3.a_2 function0, String str, c3.a_2 function02, int i) {
        this.switchId = 0;
        this.subject = homeState2;
        this.second = connectionState;
        this.callback = function0;
        this.extra = str;
        this.details = function02;
        this.index = i;
    }

    public PanelLambda(SubscriptionItem subscriptionItem, int i, c3.a_2 function0, c3.c_2 function1, ProviderDetails providerDetails, KeyRoutingDetails keyRoutingDetails, int i2) {
        this.switchId = 1;
        this.subject = subscriptionItem;
        this.index = i;
        this.callback = function0;
        this.second = function1;
        this.details = providerDetails;
        this.extra = keyRoutingDetails;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        int switchId = this.switchId;
        Composer composer = (Composer) obj;
        switch (switchId) {
            case 0:
                HomeState2 homeState2 = (HomeState2) this.subject;
                ConnectionState connectionState = (ConnectionState) this.second;
                // Here extra is the String and details the callback, while in the expiry case
                // details is the ProviderDetails and extra the KeyRoutingDetails.
                String str = (String) this.extra;
                c3.a_2 function0 = (c3.a_2) this.details;
                ((Integer) obj2).intValue();
                HomeCards.ConnectionStatusSection(homeState2, connectionState, this.callback, str, function0, composer, RecomposeScopeImplKt.updateChangedFlags(this.index | 1));
                break;
            default:
                SubscriptionItem subscriptionItem = (SubscriptionItem) this.subject;
                c3.c_2 function1 = (c3.c_2) this.second;
                ProviderDetails providerDetails = (ProviderDetails) this.details;
                KeyRoutingDetails keyRoutingDetails = (KeyRoutingDetails) this.extra;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                HomeComponents.ExpiryCard(subscriptionItem, this.index, this.callback, function1, providerDetails, keyRoutingDetails, composer2, RecomposeScopeImplKt.updateChangedFlags(1));
                break;
        }
        return R2.p_2.a;
    }
}
