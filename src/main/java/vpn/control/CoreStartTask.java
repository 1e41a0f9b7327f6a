package vpn.control;

import android.util.Log;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import callbacks.CallbackAdapter;
import app.ralsavo.platform.RalsaVoPlatform;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Mode 1 starts the sing-box core on the calling thread, mode 0 reports a failure, and any other
 * mode ends the session with a count of 0. In mode 1 the reason field is handed to
 * Libbox.newService and RalsaVoPlatform; in mode 0 it carries the error message.
 */
public final class CoreStartTask implements Runnable {
    public final int mode;
    public final RalsaVoVPNService service;
    public final LifecycleLease2 lease;
    public final String reason;
    public final int attempt;

    public CoreStartTask(RalsaVoVPNService service, LifecycleLease2 lease, int attempt, String reason, int i) {
        this.mode = i;
        this.service = service;
        this.lease = lease;
        this.attempt = attempt;
        this.reason = reason;
    }

    /**
     * Defaults to mode 1, and the trailing int becomes attempt.
     */
    public CoreStartTask(RalsaVoVPNService ralsaVoVPNService, LifecycleLease2 lifecycleLease2, String str, int i) {
        this(ralsaVoVPNService, lifecycleLease2, i, str, 1);
    }

    @Override
    public final void run() {
        int i = this.mode;
        if (i == 0) {
            RalsaVoVPNService ralsaVoVPNService = this.service;
            LifecycleLease2 lifecycleLease2 = this.lease;
            int i2 = this.attempt;
            String str = this.reason;
            ExecutorService executorService = RalsaVoVPNService.executor;
            if (ralsaVoVPNService.isCurrent(lifecycleLease2, true)) {
                ralsaVoVPNService.reportFailure(lifecycleLease2, i2, str);
            }
        } else if (i != 1) {
            RalsaVoVPNService ralsaVoVPNService2 = this.service;
            LifecycleLease2 lifecycleLease22 = this.lease;
            int i3 = this.attempt;
            String str2 = this.reason;
            ExecutorService executorService2 = RalsaVoVPNService.executor;
            ralsaVoVPNService2.finishSession(lifecycleLease22, i3, 0, str2);
        } else {
            RalsaVoVPNService ralsaVoVPNService3 = this.service;
            LifecycleLease2 lifecycleLease23 = this.lease;
            String str3 = this.reason;
            int i4 = this.attempt;
            ExecutorService executorService3 = RalsaVoVPNService.executor;
            if (ralsaVoVPNService3.isCurrent(lifecycleLease23, true)) {
                VpnStateController vpnStateController = VpnStateController.INSTANCE;
                FatalErrorHandler fatalErrorHandler = new FatalErrorHandler(ralsaVoVPNService3, lifecycleLease23, i4);
                boolean z = false;
                String str4 = null;
                // The AMNEZIA controller's monitor is held across close, setup and start, so two
                // runs of this block never overlap.
                synchronized (vpnStateController) {
                    boolean closeRalsaVoCore = vpnStateController.closeRalsaVoCore();
                    // If the previous core could not be closed, no new one is started. An error
                    // already recorded is kept in place of the generic message.
                    if (!closeRalsaVoCore) {
                        String coreError = VpnStateController.coreError;
                        if (coreError == null || kotlin.text.StringsKt.isBlank(coreError)) {
                            VpnStateController.coreError = "Failed to stop the previous sing-box service";
                        }
                    } else {
                        try {
                            VpnStateController.coreError = null;
                            // Libbox is set up only once per process
                            if (!VpnStateController.flagReserved) {
                                SetupOptions setupOptions = new SetupOptions();
                                setupOptions.setBasePath(ralsaVoVPNService3.getFilesDir().getAbsolutePath());
                                setupOptions.setWorkingPath(ralsaVoVPNService3.getFilesDir().getAbsolutePath());
                                setupOptions.setTempPath(ralsaVoVPNService3.getCacheDir().getAbsolutePath());
                                setupOptions.setFixAndroidStack(true);
                                Libbox.setLocale(Locale.getDefault().toLanguageTag());
                                Libbox.setup(setupOptions);
                                VpnStateController.flagReserved = true;
                            }
                            Libbox.clearServiceError();
                            RalsaVoPlatform ralsaVoPlatform = new RalsaVoPlatform(ralsaVoVPNService3, str3, new CallbackAdapter(1, ralsaVoVPNService3, fatalErrorHandler));
                            BoxService newService = Libbox.newService(str3, ralsaVoPlatform);
                            // Registered before start: the core opens the TUN during start, and the
                            // platform keeps the descriptor only for the registered service.
                            VpnStateController.boxService = newService;
                            try {
                                newService.start();
                                VpnStateController.boxService = newService;
                                z = true;
                            } catch (Exception e) {
                                // A null exception message falls back to the class name, so the
                                // error recorded here is never null.
                                String message = e.getMessage();
                                VpnStateController.coreError = message == null ? e.getClass().getSimpleName() : message;
                                try {
                                    newService.close();
                                    VpnStateController.boxService = null;
                                } catch (Exception e2) {
                                    // A close failure replaces the start error in coreError, and
                                    // the start error is then only logged.
                                    String message2 = e2.getMessage();
                                    VpnStateController.coreError = message2 == null ? e2.getClass().getSimpleName() : message2;
                                    Log.e("RalsaVoCore", "Failed to close a partial sing-box start", e2);
                                    // Keep the half-started service so it can still be closed later
                                    VpnStateController.boxService = newService;
                                }
                                Log.e("RalsaVoCore", "Failed to start sing-box", e);
                            }
                        } catch (Exception e3) {
                            String message3 = e3.getMessage();
                            VpnStateController.coreError = message3 == null ? e3.getClass().getSimpleName() : message3;
                            Log.e("RalsaVoCore", "Failed to start sing-box", e3);
                        }
                    }
                }
                // Checked again because the lease may have changed while the start held the lock.
                // A stale result is neither recorded nor reported.
                if (ralsaVoVPNService3.isCurrent(lifecycleLease23, true)) {
                    if (z) {
                        // On success the running state is written, and RalsaVoStopTask mode 0 is
                        // posted to the main handler.
                        ralsaVoVPNService3.runIfCurrent(lifecycleLease23, true, new ServiceStateAction(ralsaVoVPNService3, 4));
                        ralsaVoVPNService3.mainHandler.post(new RalsaVoStopTask(ralsaVoVPNService3, lifecycleLease23, 0));
                        return;
                    }
                    // Error priority is coreError if set, then the core's own service error, then
                    // a fixed message. A failure while reading the service error is ignored.
                    String coreError = VpnStateController.coreError;
                    if (coreError == null || kotlin.text.StringsKt.isBlank(coreError)) {
                        try {
                            String value = Libbox.readServiceError().getValue();
                            String trimmed = value != null ? kotlin.text.StringsKt.trim(value).toString() : null;
                            if (trimmed != null && !kotlin.text.StringsKt.isBlank(trimmed)) {
                                str4 = trimmed;
                            }
                        } catch (Exception unused) {
                        }
                    } else {
                        str4 = coreError;
                    }
                    if (str4 == null) {
                        str4 = "Failed to start sing-box";
                    }
                    ralsaVoVPNService3.reportFailure(lifecycleLease23, i4, str4);
                }
            }
        }
    }
}
