/*
 * A click action that passes the captured SubscriptionItem and the state's server to onClick.f,
 * then returns R2.p_2.a; both kinds behave the same.
 */
package app.dodo.dalnetro.home;

public final class ItemClickAction implements c3.a_2 {
    public final int kind;
    public final c3.e_2 onClick;
    public final SubscriptionItem item;
    public final HomeItemState state;

    public ItemClickAction(c3.e_2 onClick, SubscriptionItem item, HomeItemState state, int kind) {
        this.kind = kind;
        this.onClick = onClick;
        this.item = item;
        this.state = state;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                // state must be a Server2 when the action runs, because of this cast; any other
                // HomeItemState throws ClassCastException.
                this.onClick.f(this.item, ((Server2) this.state).server);
                return R2.p_2.a;
            default:
                this.onClick.f(this.item, ((Server2) this.state).server);
                return R2.p_2.a;
        }
    }
}
