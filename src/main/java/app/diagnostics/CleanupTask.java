/*
 * Wraps work for a DiagnosticsManager in one of two modes, chosen by the constructor's last
 * argument. Mode 0 requests deletion and then unregisters the given task from the owner's
 * scheduler. Any other mode runs the wrapped task under the owner's stateLock.
 */
package app.diagnostics;

import app.core.Unit;
import app.functions.Clock;
import dodo.support.ServiceHolder;

public final class CleanupTask implements Clock {
    public final int mode;

    public final DiagnosticsManager owner;

    public final Clock task;

    public CleanupTask(DiagnosticsManager diagnosticsManager, Clock clock, int i) {
        this.mode = i;
        this.owner = diagnosticsManager;
        this.task = clock;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                DiagnosticsManager diagnosticsManager = this.owner;
                ServiceHolder serviceHolder = diagnosticsManager.scheduler;
                Clock clock = this.task;
                try {
                    diagnosticsManager.requestDeletion();
                    return Unit.INSTANCE;
                } finally {
                    serviceHolder.removeTask(clock);
                }
            default:
                DiagnosticsManager diagnosticsManager2 = this.owner;
                Clock clock2 = this.task;
                synchronized (diagnosticsManager2.stateLock) {
                    clock2.invoke();
                }
                return Unit.INSTANCE;
        }
    }
}
