/*
 * Deferred retry step: when called it reruns the watchdog's checkConnection with the same index
 * and key and one fewer remaining attempt.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RetryAction implements Function0 {
    public final ConnectionWatchdog handler;
    public final String key;
    public final int index;
    public final int count;

    public RetryAction(ConnectionWatchdog handler, String key, int index, int count) {
        this.handler = handler;
        this.key = key;
        this.index = index;
        this.count = count;
    }

    @Override
    public final Object invoke() {
        // Counts down the remaining attempts, e.g. a count of 3 is passed on as 2.
        int remaining = this.count - 1;
        this.handler.checkConnection(this.index, remaining, this.key);
        return Unit.INSTANCE;
    }
}
