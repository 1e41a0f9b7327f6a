/*
 * Binds a pending operation to an action code so a scheduled run later calls the matching static
 * V2rayController handler with it.
 */
package dev.cydenor.flutter_v2ray_client.v2ray;

/**
 * Runs a deferred action for a pending operation: 0 handles its timeout,
 * 1 retries after start teardown, anything else retries after stop teardown.
 */
public final class PendingOperationRunnable implements Runnable {

    public final int action;
    public final V2rayController.PendingOperation operation;

    public PendingOperationRunnable(final V2rayController.PendingOperation operation, final int action) {
        this.action = action;
        this.operation = operation;
    }

    @Override
    public void run() {
        // Any unlisted code, not only 2, falls through to the stop-teardown retry, so a new action
        // code would need its own case.
        switch (action) {
            case 0:
                V2rayController.handleOperationTimeout(operation);
                break;
            case 1:
                V2rayController.retryAfterStartTeardown(operation);
                break;
            default:
                V2rayController.retryAfterStopTeardown(operation);
                break;
        }
    }
}
