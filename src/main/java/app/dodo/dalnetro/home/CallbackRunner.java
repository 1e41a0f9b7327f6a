/*
 * Whenever a() runs, passes a stored SubscriptionItem to the h method of a stored c3.c_2.
 */
package app.dodo.dalnetro.home;

public final class CallbackRunner implements c3.a_2 {
    /**
     * Selects a branch, but all nine branches make the same call. Every value therefore has the
     * same effect, including values beyond 7 that fall to default.
     */
    public final int switchId;
    public final c3.c_2 callback;
    public final SubscriptionItem subscription;

    public CallbackRunner(c3.c_2 function1, SubscriptionItem subscriptionItem, int i) {
        this.switchId = i;
        this.callback = function1;
        // The subscription is captured at construction, so every later call passes that same
        // object.
        this.subscription = subscriptionItem;
    }

    @Override
    public final Object a() {
        switch (this.switchId) {
            case 0:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 1:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 2:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 3:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 4:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 5:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 6:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            case 7:
                this.callback.h(this.subscription);
                return R2.p_2.a;
            default:
                this.callback.h(this.subscription);
                return R2.p_2.a;
        }
    }
}
