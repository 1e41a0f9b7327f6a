/*
 * Defers a call to HomeComponents.SubscriptionCard until a Composer is supplied, forwarding the
 * captured item, config, title and three one-argument callbacks in order.
 */
package app.dodo.dalnetro.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Composable lambda that renders the subscription card. */
public final class HomeSectionLambda implements Function2 {
    public final SubscriptionItem state;
    /**
     * Passed to SubscriptionCard as an ordinary second argument, not as the flag word; the flags
     * field fills that role.
     */
    public final int changed;
    public final PingRefreshLock config;
    public final String title;
    public final Function1 onFirst;
    public final Function1 onSecond;
    public final Function1 onThird;
    public final int flags;

    public HomeSectionLambda(SubscriptionItem state, int changed, PingRefreshLock config, String title, Function1 onFirst, Function1 onSecond, Function1 onThird, int flags) {
        this.state = state;
        this.changed = changed;
        this.config = config;
        this.title = title;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.flags = flags;
    }

    @Override
    public Object invoke(Object $composer, Object $force) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) $composer;
        // Example: flags 6 becomes 7 before b_2.z; the $force argument of invoke is never read.
        int $changed2 = androidx.compose.runtime.b_2.z(flags | 1);
        HomeComponents.SubscriptionCard(state, changed, config, title, onFirst, onSecond, onThird, composer, $changed2);
        return Unit.INSTANCE;
    }
}
