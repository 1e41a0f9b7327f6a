/*
 * Forwards a stored SubscriptionItem to one HomeCallbacks function chosen by kind: 0 and 1 both
 * call onToggleCollapsed, 2 calls onPing, 3 onRefresh and any other value onMore.
 */
package app.dodo.dalnetro.home.layout;

import app.dodo.dalnetro.home.SubscriptionItem;

public final class LayoutTapCallback implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    /** Selects which callback receives the subscription. */
    public final int kind;
    public final HomeCallbacks callbacks;
    public final SubscriptionItem subscription;

    public LayoutTapCallback(HomeCallbacks callbacks, SubscriptionItem subscription, int kind) {
        this.kind = kind;
        this.callbacks = callbacks;
        // No null check is made, so the subscription reaches the callback exactly as stored.
        this.subscription = subscription;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (this.kind) {
            case 0:
                callbacks.onToggleCollapsed.invoke(this.subscription);
                break;
            case 1:
                callbacks.onToggleCollapsed.invoke(this.subscription);
                break;
            case 2:
                callbacks.onPing.invoke(this.subscription);
                break;
            case 3:
                callbacks.onRefresh.invoke(this.subscription);
                break;
            default:
                // Catches every kind outside 0 to 3, including negatives.
                callbacks.onMore.invoke(this.subscription);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
