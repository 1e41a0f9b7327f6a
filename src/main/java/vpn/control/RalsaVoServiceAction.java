/*
 * Updates RalsaVo VPN state in VpnStateController when invoked, with the branch picked by kind.
 * Kind 0 marks the service stopped with the stored reason. Kind 1 marks it failed with the best
 * error message it can find. Any other kind marks it failed with the stored reason as given. Each
 * branch uses the service's application context and returns Unit.
 */
package vpn.control;

import android.content.Context;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;


import io.nekohasekai.libbox.Libbox;

import java.util.concurrent.ExecutorService;

public final class RalsaVoServiceAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final String reason;
    public final RalsaVoVPNService service;

    public RalsaVoServiceAction(RalsaVoVPNService ralsaVoVPNService, String str, int i) {
        this.kind = i;
        this.service = ralsaVoVPNService;
        this.reason = str;
    }

    @Override
    public final kotlin.Unit invoke() {
        int i = this.kind;
        String strReadServiceError = this.reason;
        kotlin.Unit hVar = kotlin.Unit.INSTANCE;
        RalsaVoVPNService ralsaVoVPNService = this.service;
        switch (i) {
            case 0:
                ExecutorService executorService = RalsaVoVPNService.executor;
                VpnStateController vpnStateController = VpnStateController.INSTANCE;
                Context applicationContext = ralsaVoVPNService.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                vpnStateController.markRalsaVoStopped(applicationContext, strReadServiceError);
                return hVar;
            case 1:
                ExecutorService executorService2 = RalsaVoVPNService.executor;
                VpnStateController vpnStateController2 = VpnStateController.INSTANCE;
                Context applicationContext2 = ralsaVoVPNService.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                // Priority of the failure message: a non-blank coreError first, then a trimmed
                // non-blank libbox service error, then the stored reason, and last a fixed
                // fallback text.
                String str = VpnStateController.coreError;
                if (str == null || kotlin.text.StringsKt.isBlank(str)) {
                    str = null;
                    // Any exception from reading the libbox error is swallowed, leaving str null
                    // so the next fallback applies.
                    try {
                        String string = Libbox.readServiceError().getValue();
                        // Trimming keeps surrounding whitespace out of the message. A value made
                        // only of whitespace is then treated as absent by the blank check.
                        String string2 = string != null ? kotlin.text.StringsKt.trim(string).toString() : null;
                        if (string2 != null && !kotlin.text.StringsKt.isBlank(string2)) {
                            str = string2;
                        }
                    } catch (Exception unused) {
                    }
                }
                // Example: with coreError null and a libbox error of "  timeout ", the failure
                // message is "timeout". If both are absent and the reason is null, the fixed text
                // is used.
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
                VpnStateController vpnStateController3 = VpnStateController.INSTANCE;
                Context applicationContext3 = ralsaVoVPNService.getApplicationContext();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
                // No lookup is done here; the stored reason, possibly null, is passed straight
                // through.
                vpnStateController3.markRalsaVoFailed(applicationContext3, strReadServiceError);
                return hVar;
        }
    }
}
