/*
 * Serves a Flutter method channel that lets the app switch diagnostic logging on or off, clear it,
 * and read recent lines. The platform thread and a single background executor share state through
 * atomics: readerBusy admits one read at a time, generation is bumped whenever in-flight work
 * should be abandoned, runningProcess holds the process to destroy, and cutoffMs holds the
 * persisted reset time. A read snapshots generation and cutoff, posts a timeout on the main looper
 * and queues a collect task, and hands both tasks the same result, process slot and claim flag.
 * After release() every call is answered with an error.
 */
package app.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.log.LogRedactor;
import app.logcat.LogcatCollectTask;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import report.ReportRunnable;
import vpn.platform.NamedThreadFactory;

public final class DiagnosticsService implements MethodChannel.MethodCallHandler {
    private static final String PREFS = "dodo_android_diagnostics";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_CUTOFF_MS = "cutoff_ms";
    private static final long COLLECT_TIMEOUT_MS = 1800L;
    private static final int READ_MAX_LINES = 260;

    /**
     * Fields are declared as Object and cast at each use to the type the constructor stores in
     * them, so any new assignment must keep those types or the casts throw ClassCastException.
     */
    public final Object appContext;
    public final Object prefs;
    public final Object mainHandler;
    public final Object executor;
    public final Object readerBusy;
    public final Object unavailable;
    public final Object generation;
    public final Object runningProcess;
    public final Object cutoffMs;
    public Object pendingCancel;

    public DiagnosticsService(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = ((Context)this.appContext).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        this.readerBusy = new AtomicBoolean(false);
        this.unavailable = new AtomicBoolean(false);
        this.generation = new AtomicLong(0L);
        this.runningProcess = new AtomicReference(null);
        // With no stored value the cutoff falls back to construction time, and that fallback is
        // not written back; only resetLog(true) persists a cutoff.
        this.cutoffMs = new AtomicLong(((SharedPreferences)this.prefs).getLong(
            KEY_CUTOFF_MS, System.currentTimeMillis()));
    }

    /**
     * Sets unavailable first so onMethodCall starts refusing calls, then bumps generation so the
     * value captured by any in-flight read no longer matches the live counter.
     */
    public void release() {
        ((AtomicBoolean)unavailable).set(true);
        ((AtomicLong)generation).incrementAndGet();
        // getAndSet(null) hands the process to exactly one caller, so release() and resetLog()
        // cannot both destroy the same one.
        Process process = (Process)((AtomicReference)runningProcess).getAndSet(null);
        if (process != null) process.destroy();
        MethodChannel currentCall = (MethodChannel)pendingCancel;
        if (currentCall != null) currentCall.setMethodCallHandler(null);
        // After the reference is dropped, shutdownNow() interrupts the running task and discards
        // queued ones, and removing every main-handler callback also cancels a pending read
        // timeout.
        pendingCancel = null;
        ((ExecutorService)executor).shutdownNow();
        ((Handler)mainHandler).removeCallbacksAndMessages(null);
    }

    /**
     * Work is abandoned whether or not the reset is explicit; only an explicit reset moves the
     * cutoff to now, in memory and in preferences, and apply() writes the preference
     * asynchronously.
     */
    public void resetLog(boolean explicitUserAction) {
        ((AtomicLong)generation).incrementAndGet();
        Process process = (Process)((AtomicReference)runningProcess).getAndSet(null);
        if (process != null) process.destroy();
        if (explicitUserAction) {
            long now = System.currentTimeMillis();
            ((AtomicLong)cutoffMs).set(now);
            ((SharedPreferences)prefs).edit().putLong(KEY_CUTOFF_MS, now).apply();
        }
    }

    /**
     * Returns at most four distinct entries, with this app's own pid always first; running app
     * processes pass through a LogRedactor(2) filter and a LogRedactor(3) mapping before they are
     * appended. A missing ActivityManager or a null list yields only the own pid. For example, own
     * pid 100 with mapped values [100, 210, 220, 230, 240] gives [100, 210, 220, 230].
     */
    public java.util.List listRunningProcesses() {
        ActivityManager manager = null;
        Object svc = ((Context)appContext).getSystemService(Context.ACTIVITY_SERVICE);
        if (svc instanceof ActivityManager) manager = (ActivityManager)svc;
        java.util.List procList = manager == null ? null : manager.getRunningAppProcesses();
        if (procList == null) procList = CollectionsKt.emptyList();
        java.util.List initial = CollectionsKt.listOf(android.os.Process.myPid());
        Sequence mapped = CollectionsKt.asSequence(procList);
        LogRedactor keyExtractor = new LogRedactor(2);
        Sequence transformed = SequencesKt.filter(mapped, keyExtractor);
        LogRedactor filter = new LogRedactor(3);
        Sequence filtered = SequencesKt.map(transformed, filter);
        return CollectionsKt.take(CollectionsKt.distinct(CollectionsKt.plus(initial, SequencesKt.toList(filtered))), 4);
    }

    /**
     * Each branch answers result once on the calling thread, except an accepted read, whose answer
     * is left to the two posted tasks.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        SharedPreferences prefs = (SharedPreferences)this.prefs;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(call, "call");
        Object arguments = call.arguments;

        if (((AtomicBoolean)(AtomicBoolean)unavailable).get()) {
            ((MethodChannel.Result)result).error("diagnostics_unavailable", "Diagnostics unavailable", null);
        } else {
            String method = call.method;
            if (method != null) {
                // Each hash test is followed by an equals check, so a different name with a
                // colliding hash still falls through to notImplemented.
                int hash = method.hashCode();
                if (hash == 3496342) {
                    if (method.equals("read")) {
                        // maxLines is optional: non-map arguments, a missing key or a non-numeric
                        // value fall back to 260, and intValue() truncates, so 12.7 becomes 12.
                        Map args = arguments instanceof Map ? (Map)arguments : null;
                        Object maxLinesArg = args != null ? args.get("maxLines") : null;
                        Number number = maxLinesArg instanceof Number ? (Number)maxLinesArg : null;
                        int maxLines = number != null ? number.intValue() : DiagnosticsService.READ_MAX_LINES;

                        // While logging is disabled, read succeeds with an empty string and never
                        // claims the reader; otherwise only the caller that flips readerBusy from
                        // false to true starts a read, and any concurrent read gets
                        // diagnostics_busy.
                        if (!prefs.getBoolean(KEY_ENABLED, false)) {
                            ((MethodChannel.Result)result).success("");
                        } else if (((AtomicBoolean)(AtomicBoolean)readerBusy).compareAndSet(false, true)) {
                            // Clamps to 1..260: 0 or -5 becomes 1 and 1000 becomes 260.
                            int linesToRead = RangesKt.coerceIn(maxLines, 1, DiagnosticsService.READ_MAX_LINES);
                            // Both values are snapshotted before anything is scheduled; a later
                            // resetLog changes the live counters, not these copies.
                            long capturedGeneration = ((AtomicLong)(AtomicLong)generation).get();
                            long capturedCutoff = ((AtomicLong)(AtomicLong)cutoffMs).get();
                            // One claim flag and one process slot are shared by the timeout task
                            // and the collect task, which both also hold result.
                            AtomicBoolean racedClaimed = new AtomicBoolean(false);
                            AtomicReference processRef = new AtomicReference(null);
                            MethodChannel.Result resultRef = (MethodChannel.Result)result;

                            AtomicReference processRefCopy = processRef;
                            AtomicBoolean racedCopy = racedClaimed;
                            DiagnosticsService readerRef = this;
                            // The timeout is posted before the collect task is queued, so its 1800
                            // ms run from the request, including any wait behind earlier work on
                            // the single executor thread.
                            ReportRunnable timeoutTask = new ReportRunnable(processRefCopy, racedCopy, readerRef, resultRef, 1);

                            ((Handler)mainHandler).postDelayed(timeoutTask, COLLECT_TIMEOUT_MS);

                            Runnable task = new LogcatCollectTask(
                                readerRef, capturedGeneration, processRefCopy, capturedCutoff, linesToRead,
                                timeoutTask, racedCopy, resultRef);

                            ((ExecutorService)executor).execute(task);
                        } else {
                            ((MethodChannel.Result)result).error("diagnostics_busy", "Diagnostic reader is busy", null);
                        }
                    } else {
                        ((MethodChannel.Result)result).notImplemented();
                    }
                } else if (hash == 94746189) {
                    if (method.equals("clear")) {
                        resetLog(true);
                        ((MethodChannel.Result)result).success(null);
                    } else {
                        ((MethodChannel.Result)result).notImplemented();
                    }
                } else if (hash == 1364071551 && method.equals("setEnabled")) {
                    // The argument must itself be a Boolean; a map or any other value gets
                    // bad_args.
                    Object enabledArg = arguments instanceof Boolean ? (Boolean)arguments : null;
                    if (enabledArg == null) {
                        ((MethodChannel.Result)result).error("bad_args", "Expected diagnostic logging state", null);
                    } else {
                        Boolean enabled = (Boolean)enabledArg;
                        // Resets only on a real change: turning on calls resetLog(true) and moves
                        // the cutoff, while turning off calls resetLog(false) and only cancels
                        // current work.
                        if (!enabled.equals(prefs.getBoolean(KEY_ENABLED, false))) {
                            resetLog(enabled);
                        }
                        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
                        ((MethodChannel.Result)result).success(null);
                    }
                } else {
                    ((MethodChannel.Result)result).notImplemented();
                }
            } else {
                ((MethodChannel.Result)result).notImplemented();
            }
        }
    }

}
