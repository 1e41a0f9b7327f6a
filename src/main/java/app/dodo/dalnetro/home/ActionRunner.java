/*
 * When a() runs, calls the stored c3.e_2's f with a subscription and the ServerItem of a Server;
 * both switchId branches do the same.
 */
package app.dodo.dalnetro.home;

public final class ActionRunner implements c3.a_2 {
    public final int switchId;
    public final c3.e_2 callback;
    public final SubscriptionItem subscription;
    /**
     * Typed as LabelProvider but only ever set from the Server constructor argument, so the cast
     * in a() holds.
     */
    public final LabelProvider provider;

    public ActionRunner(c3.e_2 function2, SubscriptionItem subscriptionItem, Server server, int i) {
        this.switchId = i;
        this.callback = function2;
        this.subscription = subscriptionItem;
        this.provider = server;
    }

    @Override
    public final Object a() {
        int i = this.switchId;
        SubscriptionItem subscriptionItem = this.subscription;
        c3.e_2 function2 = this.callback;
        switch (i) {
            case 0:
                // The server field is read at call time, so a() passes whatever it holds then, not
                // at construction.
                ServerItem serverItem = ((Server) this.provider).server;
                function2.f(subscriptionItem, serverItem);
                break;
            default:
                ServerItem serverItem2 = ((Server) this.provider).server;
                function2.f(subscriptionItem, serverItem2);
                break;
        }
        return R2.p_2.a;
    }
}
