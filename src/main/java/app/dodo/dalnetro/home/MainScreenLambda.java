/*
 * Each time f runs, replays HomeCards.subscriptionCard for one subscription with its index, list
 * position, button state, modifier and five callbacks.
 */
package app.dodo.dalnetro.home;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

public final class MainScreenLambda implements c3.e_2 {
    public final ButtonsState buttons;
    public final c3.e_2 onSelect;
    public final Modifier modifier;
    public final int index;
    /**
     * Four callbacks share one type, so the constructor maps them by position. The fourth argument
     * is onPing and the fifth onRefresh; after the ButtonsState come onOpen and onDetails.
     * Swapping two of them at a call site still compiles.
     */
    public final c3.c_2 onDetails, onPing, onRefresh, onOpen;
    public final ListItemPosition position;
    public final SubscriptionItem subscription;

    public MainScreenLambda(SubscriptionItem subscriptionItem, int i, ListItemPosition listItemPosition, c3.c_2 function1, c3.c_2 function12, ButtonsState buttonsState, c3.c_2 function13, c3.c_2 function14, Modifier modifier, c3.e_2 function2, int i2) {
        this.subscription = subscriptionItem;
        this.index = i;
        this.position = listItemPosition;
        this.onPing = function1;
        this.onRefresh = function12;
        this.buttons = buttonsState;
        this.onOpen = function13;
        this.onDetails = function14;
        this.modifier = modifier;
        this.onSelect = function2;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).getClass();
        // Arguments go out in constructor order, not field declaration order, and the flags are
        // always the constant 1.
        HomeCards.subscriptionCard(this.subscription, this.index, this.position, this.onPing, this.onRefresh, this.buttons, this.onOpen, this.onDetails, this.modifier, this.onSelect, composer, RecomposeScopeImplKt.updateChangedFlags(1));
        return R2.p_2.a;
    }
}
