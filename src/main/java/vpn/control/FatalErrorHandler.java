/*
 * Turns an error message from the core callback path into a mode 0 CoreStartTask posted to the
 * main handler. It carries the lease and attempt captured at start, so the failure is reported on
 * the main thread and only if that lease is still current.
 */
package vpn.control;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;

public final class FatalErrorHandler implements kotlin.jvm.functions.Function1<Object, kotlin.Unit> {
    public final RalsaVoVPNService service;
    public final LifecycleLease2 lease;
    public final int attempt;

    public FatalErrorHandler(RalsaVoVPNService service, LifecycleLease2 lease, int attempt) {
        this.service = service;
        this.lease = lease;
        this.attempt = attempt;
    }

    @Override
    public final kotlin.Unit invoke(Object obj) {
        String message = (String) obj;
        RalsaVoVPNService service = this.service;
        service.mainHandler.post(new CoreStartTask(service, this.lease, this.attempt, message, 0));
        return kotlin.Unit.INSTANCE;
    }
}
