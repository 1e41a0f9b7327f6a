/*
 * A Function0 task that counts down a CountDownLatch once per invoke, releasing waiters when the count
 * reaches zero.
 */
package app.layout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.concurrent.CountDownLatch;

public final class CountDownTask implements Function0<Unit> {
    public final CountDownLatch latch;
    public final int mode;

    public CountDownTask(CountDownLatch latch, int mode) {
        this.mode = mode;
        this.latch = latch;
    }

    @Override
    public final Unit invoke() {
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
