package report;

import android.os.Handler;

import app.diagnostics.DiagnosticsService;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Written from its callers (DiagnosticsService "read", LogcatCollectTask): a Runnable posted on the
 * diagnostics main handler whose kind picks the job. Kind 1 is the read timeout, any other kind the
 * reply of a collection that failed. Timeout, failure and LogcatDeliveryTask share one flag, so
 * only the first of them answers the call.
 */
public final class ReportRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final MethodChannel.Result result;
    public final int kind;

    public ReportRunnable(Object first, Object second, Object third, MethodChannel.Result result, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            AtomicReference processRef = (AtomicReference) first;
            AtomicBoolean claimed = (AtomicBoolean) second;
            DiagnosticsService state = (DiagnosticsService) third;
            if (!claimed.compareAndSet(false, true)) return;
            // The logcat process still running is stopped; the collect task then ends on its own.
            Process process = (Process) processRef.getAndSet(null);
            if (process != null) process.destroy();
            if (((AtomicBoolean) state.unavailable).get()) return;
            result.error("diagnostics_timeout", "Diagnostic read timed out", null);
        } else {
            DiagnosticsService state = (DiagnosticsService) first;
            ((Handler) state.mainHandler).removeCallbacks((Runnable) second);
            AtomicBoolean claimed = (AtomicBoolean) third;
            if (!claimed.compareAndSet(false, true)) return;
            if (((AtomicBoolean) state.unavailable).get()) return;
            result.error("diagnostics_failed", "Diagnostic read failed", null);
        }
    }
}
