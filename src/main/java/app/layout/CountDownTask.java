/*
 * A Clock task that counts down a CountDownLatch once per invoke, releasing waiters when the count
 * reaches zero.
 */
package app.layout;

import app.lang.Unit;
import app.util.Clock;

import java.util.concurrent.CountDownLatch;

public final class CountDownTask implements Clock {
    public final CountDownLatch latch;
    public final int mode;

    public CountDownTask(CountDownLatch latch, int mode) {
        this.mode = mode;
        this.latch = latch;
    }

    @Override
    public final Object invoke() {
        // Both branches do the same thing, so mode has no effect on the result.
        switch (mode) {
            case 0: {
                latch.countDown();
                return Unit.INSTANCE;
            }
            default: {
                latch.countDown();
                return Unit.INSTANCE;
            }
        }
    }
}
