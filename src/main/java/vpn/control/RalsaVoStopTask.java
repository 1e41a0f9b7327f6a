/*
 * Runnable on the RalsaVo service's stop path, with kind choosing the work. Kind 2 tries to close
 * the core while the lease stays current in VpnStateController, rechecking the lease before every
 * attempt and once more after the loop. If the lease is no longer current, the task closes the tun
 * interface and returns; at the final check it closes the interface only when the core closed.
 * When the core closed under a current lease, the static lastSession is cleared under the service
 * lock, but only if it still equals this lease.
 */
package vpn.control;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import app.geodata.BoundAction;

/**
 * Kind 0 runs ServiceStateAction 0 for a current lease, and kind 1 finishes the session with the
 * service's start id. The two-argument constructor builds kind 2, which closes
 * VpnStateController.INSTANCE.
 */
public final class RalsaVoStopTask implements Runnable {
    public final int kind;
    public final LifecycleLease2 lease;
    public final RalsaVoVPNService service;

    public RalsaVoStopTask(RalsaVoVPNService service, LifecycleLease2 lease, int kind) {
        this.kind = kind;
        this.service = service;
        this.lease = lease;
    }

    @Override
    public final void run() {
        LifecycleLease2 lifecycleLease2 = this.lease;
        RalsaVoVPNService ralsaVoVPNService = this.service;
        switch (this.kind) {
            case 0:
                ralsaVoVPNService.runIfCurrent(lifecycleLease2, true, new ServiceStateAction(ralsaVoVPNService, 0));
                return;
            case 1:
                // Reads the service's startId field at run time, rather than a value captured when
                // the task was built.
                ralsaVoVPNService.finishSession(lifecycleLease2, ralsaVoVPNService.startId, 0, null);
                return;
            default:
                if (!VpnStateController.isRalsaVoCurrent(lifecycleLease2)) {
                    ralsaVoVPNService.closeTunInterface();
                    return;
                }
                // Up to three attempts while this lease is still the current one
                kotlin.jvm.internal.Ref.BooleanRef closed = new kotlin.jvm.internal.Ref.BooleanRef();
                for (int attempt = 0; attempt < 3; attempt++) {
                    if (!VpnStateController.isRalsaVoCurrent(lifecycleLease2)) {
                        ralsaVoVPNService.closeTunInterface();
                        return;
                    }
                    // A true result from closeRalsaVoCore ends the loop early, so success on the
                    // first try makes only one call.
                    closed.element = VpnStateController.INSTANCE.closeRalsaVoCore();
                    if (closed.element) {
                        break;
                    }
                }
                if (!VpnStateController.isRalsaVoCurrent(lifecycleLease2)) {
                    if (closed.element) {
                        ralsaVoVPNService.closeTunInterface();
                    }
                    return;
                }
                // The tun interface is closed before the bound action runs, and only when the core
                // closed.
                if (closed.element) {
                    ralsaVoVPNService.closeTunInterface();
                }
                // The BoundAction receives the same BooleanRef, so it reads the loop's final
                // result.
                VpnStateController.runIfRalsaVoCurrent(lifecycleLease2, new BoundAction(5, closed, ralsaVoVPNService));
                if (closed.element) {
                    synchronized (RalsaVoVPNService.lock) {
                        // The equality check keeps a task holding an older lease from clearing a
                        // newer session.
                        if (kotlin.jvm.internal.Intrinsics.areEqual(RalsaVoVPNService.lastSession, lifecycleLease2)) {
                            RalsaVoVPNService.lastSession = null;
                        }
                    }
                    return;
                }
                return;
        }
    }

    public RalsaVoStopTask(LifecycleLease2 lease, RalsaVoVPNService service) {
        this.kind = 2;
        this.lease = lease;
        this.service = service;
    }
}
