package vpn.control;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;

import java.util.concurrent.ExecutorService;

/**
 * Callback for fatal core errors. The message goes to the main handler as CoreStartTask mode 0,
 * which reports it only while this lease is still current.
 */
public final class FatalErrorHandler implements kotlin.jvm.functions.Function1<Object, kotlin.Unit> {
    public final RalsaVoVPNService service;
    public final LifecycleLease2 lease;
    public final int attempt;

    public FatalErrorHandler(RalsaVoVPNService ralsaVoVPNService, LifecycleLease2 lifecycleLease2, int i2) {
        this.service = ralsaVoVPNService;
        this.lease = lifecycleLease2;
        this.attempt = i2;
    }

    @Override
    public final kotlin.Unit invoke(Object obj) {
        String str = (String) obj;
        ExecutorService executor = RalsaVoVPNService.executor;
        RalsaVoVPNService service = this.service;
        service.mainHandler.post(new CoreStartTask(service, this.lease, this.attempt, str, 0));
        return kotlin.Unit.INSTANCE;
    }
}
