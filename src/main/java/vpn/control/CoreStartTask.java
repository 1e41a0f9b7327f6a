/*
 * Starts, fails or ends one VPN core session for a given lease and attempt, depending on the mode.
 * In mode 1 the core is brought up inside the VpnStateController monitor. That code reads and
 * writes the controller's static coreError, boxService and flagReserved fields, so other code that
 * locks the same monitor sees them change together. The lease is checked before the lock is taken
 * and again after it is released. On success the state is written through ServiceStateAction mode
 * 4 and a stop-handling task is posted; on failure the best error text is passed to reportFailure.
 * FatalErrorHandler later posts a mode 0 instance of this class with the same lease and attempt.
 */
package vpn.control;

import android.util.Log;

import app.dodo.dalnetro.vpn.RalsaVoVPNService;
import callbacks.CallbackAdapter;
import app.ralsavo.platform.RalsaVoPlatform;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.util.Locale;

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

    /**
     * Takes attempt before reason, while the four-argument constructor below takes reason first
     * and always uses mode 1.
     */
    public CoreStartTask(RalsaVoVPNService service, LifecycleLease2 lease, int attempt, String reason, int mode) {
        this.mode = mode;
        this.service = service;
        this.lease = lease;
        this.attempt = attempt;
        this.reason = reason;
    }

    public CoreStartTask(RalsaVoVPNService service, LifecycleLease2 lease, String reason, int attempt) {
        this(service, lease, attempt, reason, 1);
    }

    @Override
    public final void run() {
        int mode = this.mode;
        if (mode == 0) {
            RalsaVoVPNService service = this.service;
            LifecycleLease2 lease = this.lease;
            int attempt = this.attempt;
            String error = this.reason;
            // A failure that arrives after the session was replaced is dropped, because it is
            // reported only while isCurrent still accepts this lease.
            if (service.isCurrent(lease, true)) {
                service.reportFailure(lease, attempt, error);
            }
        } else if (mode != 1) {
            RalsaVoVPNService service = this.service;
            LifecycleLease2 lease = this.lease;
            int attempt = this.attempt;
            String reason = this.reason;
            // Ends the session with a count of 0, with no lease check here.
            service.finishSession(lease, attempt, 0, reason);
        } else {
            RalsaVoVPNService service = this.service;
            LifecycleLease2 lease = this.lease;
            String config = this.reason;
            int attempt = this.attempt;
            // An outdated start request does nothing, not even touch the controller lock.
            if (service.isCurrent(lease, true)) {
                VpnStateController vpnStateController = VpnStateController.INSTANCE;
                FatalErrorHandler fatalErrorHandler = new FatalErrorHandler(service, lease, attempt);
                boolean started = false;
                String error = null;
                // The monitor is held through close, setup, service creation and start, so start
                // runs while other threads that lock the controller wait.
                synchronized (vpnStateController) {
                    // If the previous core cannot be closed, no new service is created. coreError
                    // gets a generic message only when it holds no text yet, so a more specific
                    // earlier message is kept.
                    boolean closeRalsaVoCore = vpnStateController.closeRalsaVoCore();
                    if (!closeRalsaVoCore) {
                        String coreError = VpnStateController.coreError;
                        if (coreError == null || kotlin.text.StringsKt.isBlank(coreError)) {
                            VpnStateController.coreError = "Failed to stop the previous sing-box service";
                        }
                    } else {
                        try {
                            // Cleared first so that a message left over from an earlier run is not
                            // reported as this attempt's error.
                            VpnStateController.coreError = null;
                            // Libbox is set up only once per process
                            if (!VpnStateController.flagReserved) {
                                SetupOptions setupOptions = new SetupOptions();
                                setupOptions.setBasePath(service.getFilesDir().getAbsolutePath());
                                setupOptions.setWorkingPath(service.getFilesDir().getAbsolutePath());
                                setupOptions.setTempPath(service.getCacheDir().getAbsolutePath());
                                setupOptions.setFixAndroidStack(true);
                                Libbox.setLocale(Locale.getDefault().toLanguageTag());
                                Libbox.setup(setupOptions);
                                VpnStateController.flagReserved = true;
                            }
                            // Clearing before the service is created means the readServiceError
                            // fallback further down sees only errors from this attempt.
                            Libbox.clearServiceError();
                            // Fatal errors the core reports later go through the CallbackAdapter
                            // to fatalErrorHandler, which posts a mode 0 task for this same lease
                            // and attempt.
                            RalsaVoPlatform ralsaVoPlatform = new RalsaVoPlatform(service, config, new CallbackAdapter(1, service, fatalErrorHandler));
                            BoxService newService = Libbox.newService(config, ralsaVoPlatform);
                            // Registered before start: the core opens the TUN during start, and the
                            // platform keeps the descriptor only for the registered service.
                            VpnStateController.boxService = newService;
                            try {
                                newService.start();
                                VpnStateController.boxService = newService;
                                started = true;
                            } catch (Exception e) {
                                String message = e.getMessage();
                                // An exception without a message falls back to its simple class
                                // name, so a bare IllegalStateException gives
                                // "IllegalStateException".
                                VpnStateController.coreError = message == null ? e.getClass().getSimpleName() : message;
                                try {
                                    // The registration is cleared only after a clean close; if
                                    // close throws, the catch below keeps the service registered.
                                    newService.close();
                                    VpnStateController.boxService = null;
                                } catch (Exception closeError) {
                                    String closeMessage = closeError.getMessage();
                                    VpnStateController.coreError = closeMessage == null ? closeError.getClass().getSimpleName() : closeMessage;
                                    Log.e("RalsaVoCore", "Failed to close a partial sing-box start", closeError);
                                    // Keep the half-started service so it can still be closed later
                                    VpnStateController.boxService = newService;
                                }
                                Log.e("RalsaVoCore", "Failed to start sing-box", e);
                            }
                        } catch (Exception e) {
                            // This catch covers setup and service creation. If Libbox.setup
                            // throws, flagReserved stays false and the next attempt runs setup
                            // again.
                            String message = e.getMessage();
                            VpnStateController.coreError = message == null ? e.getClass().getSimpleName() : message;
                            Log.e("RalsaVoCore", "Failed to start sing-box", e);
                        }
                    }
                }
                // Start can take a while under the lock, so the lease is checked again; a session
                // replaced meanwhile gets neither the success steps nor a failure report.
                if (service.isCurrent(lease, true)) {
                    if (started) {
                        // On success the running state is written, and RalsaVoStopTask mode 0 is
                        // posted to the main handler.
                        service.runIfCurrent(lease, true, new ServiceStateAction(service, 4));
                        service.mainHandler.post(new RalsaVoStopTask(service, lease, 0));
                        return;
                    }
                    // The error is picked in order: coreError first, then the trimmed Libbox
                    // service error, then a fixed message. For example, a null coreError with a
                    // service error of "  tun failed \n" gives "tun failed", while a blank service
                    // error or a throwing read falls through to "Failed to start sing-box".
                    String coreError = VpnStateController.coreError;
                    if (coreError == null || kotlin.text.StringsKt.isBlank(coreError)) {
                        try {
                            String value = Libbox.readServiceError().getValue();
                            String trimmed = value != null ? kotlin.text.StringsKt.trim(value).toString() : null;
                            if (trimmed != null && !kotlin.text.StringsKt.isBlank(trimmed)) {
                                error = trimmed;
                            }
                        } catch (Exception unused) {
                        }
                    } else {
                        error = coreError;
                    }
                    if (error == null) {
                        error = "Failed to start sing-box";
                    }
                    service.reportFailure(lease, attempt, error);
                }
            }
        }
    }
}
