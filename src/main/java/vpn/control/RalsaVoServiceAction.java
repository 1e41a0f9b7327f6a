package vpn.control;

import android.content.Context;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import app.functional.a_2;

import io.nekohasekai.libbox.Libbox;

import java.util.concurrent.ExecutorService;

/**
 * Kind 0 marks sing-box stopped with the reason, and kind 1 marks it failed with the best message
 * found. Other kinds mark it failed with the reason as given, even null.
 */
public final class RalsaVoServiceAction implements a_2 {
    public final int kind;
    public final String reason;
    public final RalsaVoVPNService service;

    public RalsaVoServiceAction(RalsaVoVPNService ralsaVoVPNService, String str, int i) {
        this.kind = i;
        this.service = ralsaVoVPNService;
        this.reason = str;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        String strReadServiceError = this.reason;
        R5.h hVar = R5.h.a;
        RalsaVoVPNService ralsaVoVPNService = this.service;
        switch (i) {
            case 0:
                ExecutorService executorService = RalsaVoVPNService.executor;
                VpnStateController vpnStateController = VpnStateController.RALSAVO;
                Context applicationContext = ralsaVoVPNService.getApplicationContext();
                e6.h.d(applicationContext, "getApplicationContext(...)");
                vpnStateController.markRalsaVoStopped(applicationContext, strReadServiceError);
                return hVar;
            case 1:
                ExecutorService executorService2 = RalsaVoVPNService.executor;
                VpnStateController vpnStateController2 = VpnStateController.RALSAVO;
                Context applicationContext2 = ralsaVoVPNService.getApplicationContext();
                e6.h.d(applicationContext2, "getApplicationContext(...)");
                String str = VpnStateController.coreError;
                // Failure text is chosen in this order: coreError, then the libbox service error,
                // then the passed reason, then the fixed fallback.
                if (str == null || i6.j_2.D(str)) {
                    str = null;
                    // An exception while reading the libbox error is ignored, so the failure is
                    // still recorded.
                    try {
                        String string = Libbox.readServiceError().getValue();
                        String string2 = string != null ? i6.j_2.P(string).toString() : null;
                        if (string2 != null && !i6.j_2.D(string2)) {
                            str = string2;
                        }
                    } catch (Exception unused) {
                    }
                }
                if (str == null) {
                    if (strReadServiceError == null) {
                        strReadServiceError = "Failed to stop sing-box";
                    }
                } else {
                    strReadServiceError = str;
                }
                vpnStateController2.markRalsaVoFailed(applicationContext2, strReadServiceError);
                return hVar;
            default:
                ExecutorService executorService3 = RalsaVoVPNService.executor;
                VpnStateController vpnStateController3 = VpnStateController.RALSAVO;
                Context applicationContext3 = ralsaVoVPNService.getApplicationContext();
                e6.h.d(applicationContext3, "getApplicationContext(...)");
                vpnStateController3.markRalsaVoFailed(applicationContext3, strReadServiceError);
                return hVar;
        }
    }
}
