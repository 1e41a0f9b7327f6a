/*
 * Sends a collected logcat tail back through a MethodChannel result once it is posted to the
 * service's main handler. It first removes pending posts of the listener runnable, then claims the
 * shared delivered flag so only one answer is sent. Finally it sends the text, or an empty string
 * when collection is disabled or a newer generation has started.
 */
package app.logcat;

import android.content.SharedPreferences;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import app.diagnostics.DiagnosticsService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import report.ReportRunnable;

public final class LogcatDeliveryTask implements Runnable {

    public final DiagnosticsService state;
    public final ReportRunnable listener;
    public final AtomicBoolean delivered;
    public final MethodChannel.Result resultCallback;
    public final long generation;
    public final String output;

    public LogcatDeliveryTask(
            DiagnosticsService state,
            ReportRunnable listener,
            AtomicBoolean delivered,
            MethodChannel.Result resultCallback,
            long generation,
            String output) {
        this.state = state;
        this.listener = listener;
        this.delivered = delivered;
        this.resultCallback = resultCallback;
        this.generation = generation;
        this.output = output;
    }

    @Override
    public void run() {
        DiagnosticsService state = this.state;
        Handler mainHandler = (Handler) state.mainHandler;
        mainHandler.removeCallbacks(listener);
        // If another runnable already set the flag, this one sends nothing.
        if (!this.delivered.compareAndSet(false, true)) {
            return;
        }
        AtomicBoolean unavailable = (AtomicBoolean) state.unavailable;
        if (unavailable.get()) {
            return;
        }
        SharedPreferences prefs = (SharedPreferences) state.prefs;
        boolean enabled = prefs.getBoolean("enabled", false);
        AtomicLong generation = (AtomicLong) state.generation;
        // With "enabled" true and the service counter still equal to this task's generation, the
        // text is sent; if the counter has moved on or the preference is false, "" is sent.
        String result = (enabled && generation.get() == this.generation) ? this.output : "";
        this.resultCallback.success(result);
    }
}
