package vpn.control;

import android.os.Handler;

import app.dodo.dalnetro.vpn.AmneziaWgRemoteService;

/**
 * Three chained kinds. Kind 0 runs AmneziaWgTask step 2 and schedules kind 1 after a delay. Kind 1
 * hands kind 2 to the executor if the lease is still current. Kind 2 finishes the stop.
 */
public final class ReconnectTask implements Runnable {
    public final int kind;
    public final int attempt;
    public final LifecycleLease lease;
    public final String reason;
    public final int retryCount;
    public final AmneziaWgRemoteService service;

    public ReconnectTask(AmneziaWgRemoteService amneziaWgRemoteService, LifecycleLease lifecycleLease, int i, int i2, String str, int i3) {
        this.kind = i3;
        this.service = amneziaWgRemoteService;
        this.lease = lifecycleLease;
        this.retryCount = i;
        this.attempt = i2;
        this.reason = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        String str = this.reason;
        int i2 = this.retryCount;
        int i3 = this.attempt;
        LifecycleLease lifecycleLease = this.lease;
        AmneziaWgRemoteService amneziaWgRemoteService = this.service;
        switch (i) {
            case 0:
                VpnStateController vpnStateController = AmneziaWgRemoteService.tunnelManager;
                if (amneziaWgRemoteService.runIfCurrent(lifecycleLease, false, new AmneziaWgTask(amneziaWgRemoteService, 2))) {
                    Handler handler = amneziaWgRemoteService.handler;
                    ReconnectTask reconnectTask = new ReconnectTask(amneziaWgRemoteService, lifecycleLease, i2, i3, str, 1);
                    // Short first delays, then exponential backoff capped at 30 seconds
                    long j;
                    // Worked values: attempt 0 or 1 waits 350 ms. A shift of 5 would give 1000
                    // << 5 = 32000 ms, which the cap cuts to 30000.
                    if (i3 < 2) {
                        j = 350L;
                    } else {
                        j = 1000L << kotlin.ranges.RangesKt.coerceIn(i3 - 2, 0, 5);
                        if (j > 30000L) {
                            j = 30000L;
                        }
                    }
                    handler.postDelayed(reconnectTask, j);
                    return;
                }
                return;
            case 1:
                VpnStateController vpnStateController2 = AmneziaWgRemoteService.tunnelManager;
                // The lease is rechecked after the delay, since it may no longer be current.
                if (amneziaWgRemoteService.isCurrentTunnel(lifecycleLease, false)) {
                    AmneziaWgRemoteService.executor.execute(new ReconnectTask(amneziaWgRemoteService, lifecycleLease, i2, i3, str, 2));
                    return;
                }
                return;
            default:
                VpnStateController vpnStateController3 = AmneziaWgRemoteService.tunnelManager;
                // The attempt handed to finishStop is one more than this one, capped at 32.
                int i5 = i3 + 1;
                if (i5 > 32) {
                    i5 = 32;
                }
                amneziaWgRemoteService.finishStop(lifecycleLease, i2, i5, str);
                return;
        }
    }
}
