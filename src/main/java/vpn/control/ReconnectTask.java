/*
 * Runs three chained stages of a reconnect, picked by kind; each stage rebuilds the task with the
 * same service, lease, start id, attempt and reason. Kind 0 runs AmneziaWgTask 2 under the lease
 * and, if that returns true, posts kind 1 to the service handler after a backoff delay. Kind 1
 * checks that the lease is still the current tunnel and hands kind 2 to the service executor. Kind
 * 2 calls finishStop with the attempt raised by one and capped at 32.
 */
package vpn.control;

import android.os.Handler;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

public final class ReconnectTask implements Runnable {
    public final int kind;
    public final int attempt;
    public final LifecycleLease lease;
    public final String reason;
    public final int startId;
    public final AmneziaWgRemoteService service;

    public ReconnectTask(AmneziaWgRemoteService service, LifecycleLease lease, int startId, int attempt, String reason, int kind) {
        this.kind = kind;
        this.service = service;
        this.lease = lease;
        this.startId = startId;
        this.attempt = attempt;
        this.reason = reason;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                if (service.runIfCurrent(lease, false, new AmneziaWgTask(service, 2))) {
                    Handler handler = service.handler;
                    ReconnectTask reconnectTask = new ReconnectTask(service, lease, startId, attempt, reason, 1);
                    // Short first delays, then exponential backoff capped at 30 seconds
                    long delayMillis;
                    // Worked values: attempt 0 or 1 waits 350 ms. A shift of 5 would give 1000
                    // << 5 = 32000 ms, which the cap cuts to 30000.
                    if (attempt < 2) {
                        delayMillis = 350L;
                    } else {
                        // For attempt 4 the shift is 2, giving 1000 << 2 = 4000 ms. Every attempt
                        // of 7 or more reaches the 30000 ms cap.
                        delayMillis = 1000L << kotlin.ranges.RangesKt.coerceIn(attempt - 2, 0, 5);
                        if (delayMillis > 30000L) {
                            delayMillis = 30000L;
                        }
                    }
                    handler.postDelayed(reconnectTask, delayMillis);
                    return;
                }
                return;
            case 1:
                if (service.isCurrentTunnel(lease, false)) {
                    // The final stage runs on the executor rather than on the handler thread.
                    AmneziaWgRemoteService.executor.execute(new ReconnectTask(service, lease, startId, attempt, reason, 2));
                    return;
                }
                return;
            default:
                int nextAttempt = attempt + 1;
                // The cap keeps the attempt passed to finishStop at 32 or below; for example, an
                // attempt of 40 still passes 32.
                if (nextAttempt > 32) {
                    nextAttempt = 32;
                }
                service.finishStop(lease, startId, nextAttempt, reason);
                return;
        }
    }
}
