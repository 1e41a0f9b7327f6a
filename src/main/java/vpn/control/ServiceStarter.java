/*
 * Chains the staged start of a session through its mode. Mode 0 runs ServiceStateAction mode 1
 * through runIfLeaseCurrent and, only if that ran, posts a mode 1 instance to the main handler
 * after a backoff. Mode 1 checks the lease again and moves the work to the shared executor as mode
 * 2. Mode 2 calls finishSession. Each stage creates the next as a new instance carrying the same
 * lease, so a session replaced in between stops the chain at the checks in modes 0 and 1.
 */
package vpn.control;

import android.os.Handler;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;

import java.util.concurrent.ExecutorService;

public final class ServiceStarter implements Runnable {
    public final int mode;
    public final RalsaVoVPNService service;
    public final LifecycleLease2 lease;
    public final int attempt;
    public final int retryCount;
    public final String reason;

    public ServiceStarter(RalsaVoVPNService service, LifecycleLease2 lease, int attempt, int retryCount, String reason, int i) {
        this.mode = i;
        this.service = service;
        this.lease = lease;
        this.attempt = attempt;
        this.retryCount = retryCount;
        this.reason = reason;
    }

    @Override
    public final void run() {
        int i = this.mode;
        if (i == 0) {
            RalsaVoVPNService ralsaVoVPNService = this.service;
            ExecutorService executorService = RalsaVoVPNService.executor;
            // The delay is scheduled only when the foreground step actually ran for this lease.
            if (ralsaVoVPNService.runIfLeaseCurrent(this.lease, false, new ServiceStateAction(ralsaVoVPNService, 1))) {
                Handler handler = ralsaVoVPNService.mainHandler;
                LifecycleLease2 lifecycleLease2 = this.lease;
                int i2 = this.retryCount;
                int i3 = this.attempt;
                // Backoff: 350 ms for the first tries, then doubling from 1 s, capped at 30 s
                long millis = i3 >= 2 ? Math.min(30000L, 1000L << android.support.v4.media.session.e_2.z(i3 - 2, 0, 5)) : 350L;
                // The next step receives the two counters in swapped order
                handler.postDelayed(new ServiceStarter(ralsaVoVPNService, lifecycleLease2, i2, i3, this.reason, 1), millis);
                return;
            }
            return;
        } else if (i != 1) {
            RalsaVoVPNService ralsaVoVPNService2 = this.service;
            ExecutorService executorService2 = RalsaVoVPNService.executor;
            // The count passed on is retryCount plus one, limited to 32: 3 becomes 4, and 40
            // becomes 32.
            int i5 = this.retryCount + 1;
            if (i5 > 32) {
                i5 = 32;
            }
            ralsaVoVPNService2.finishSession(this.lease, this.attempt, i5, this.reason);
        } else {
            RalsaVoVPNService ralsaVoVPNService3 = this.service;
            ExecutorService executorService3 = RalsaVoVPNService.executor;
            // The lease is checked on the main thread before any executor work is queued, so a
            // replaced session never reaches finishSession through this chain.
            if (ralsaVoVPNService3.isLeaseCurrent(this.lease, false)) {
                RalsaVoVPNService.executor.execute(new ServiceStarter(ralsaVoVPNService3, this.lease, this.attempt, this.retryCount, this.reason, 2));
            }
        }
    }
}
