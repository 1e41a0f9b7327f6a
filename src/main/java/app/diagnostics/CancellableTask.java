/*
 * A callback that, when invoked, calls cancel(false) on the stored future, so a run already in
 * progress is not interrupted, then returns NoValue.INSTANCE. Both kinds act the same way.
 */
package app.diagnostics;

import callbacks.Clock;

import core.NoValue;

import java.util.concurrent.ScheduledFuture;

public final class CancellableTask implements Clock {

    public final int kind;
    public final ScheduledFuture future;

    public CancellableTask(ScheduledFuture future, int i) {
        kind = i;
        this.future = future;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                future.cancel(false);
                break;
            default:
                future.cancel(false);
                break;
        }
        return NoValue.INSTANCE;
    }
}
