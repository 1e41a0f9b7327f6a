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
import h6.d_2;
import h6.f_2;
import p0.N_2;
import S5.l_2;
import S5.p_2;
import S5.r_2;
import app.diagnostics.i_2;
import app.diagnostics.s;
import app.diagnostics.t_2;
import app.diagnostics.u_2;
import app.diagnostics.z_2;
import tasks.TimeoutTask;
import vpn.platform.NamedThreadFactory;
import z5.m_2;
import z5.n_2;
import z5.o_2;

/**
 * Each constructor stores different object types in these Object fields, and every use casts them.
 * The methods of one setup rely on the types its own constructor assigned.
 */
public final class DiagnosticsService implements n_2 {
    private static final String PREFS = "dodo_android_diagnostics";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_CUTOFF_MS = "cutoff_ms";
    /**
     * Delay after which the timeout task posted on mainHandler runs for a read.
     */
    private static final long COLLECT_TIMEOUT_MS = 1800L;
    /**
     * Default line count for read when maxLines is missing or not a Number.
     */
    private static final int READ_MAX_LINES = 260;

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
        // With no saved cutoff, the time of construction is used, and it is not persisted until
        // resetLog(true).
        this.cutoffMs = new AtomicLong(((SharedPreferences)this.prefs).getLong(
            KEY_CUTOFF_MS, System.currentTimeMillis()));
    }

    /**
     * unavailable is set first so onMethodCall rejects new calls. The generation bump makes values
     * captured by earlier reads stale.
     */
    public void release() {
        ((AtomicBoolean)unavailable).set(true);
        ((AtomicLong)generation).incrementAndGet();
        // getAndSet(null) ensures a given process is destroyed by only one caller.
        Process process = (Process)((AtomicReference)runningProcess).getAndSet(null);
        if (process != null) process.destroy();
        z5.p_2 currentCall = (z5.p_2)pendingCancel;
        if (currentCall != null) currentCall.b(null);
        pendingCancel = null;
        ((ExecutorService)executor).shutdownNow();
        ((Handler)mainHandler).removeCallbacksAndMessages(null);
    }

    /**
     * Always invalidates the current read. Only an explicit action also moves the cutoff to now
     * and persists it.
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

    public java.util.List listRunningProcesses() {
        ActivityManager manager = null;
        Object svc = ((Context)appContext).getSystemService(Context.ACTIVITY_SERVICE);
        if (svc instanceof ActivityManager) manager = (ActivityManager)svc;
        java.util.List procList = manager == null ? null : manager.getRunningAppProcesses();
        // A missing service or a null list becomes r_2.q, so the chain below never sees null.
        if (procList == null) procList = r_2.q;
        java.util.List initial = android.support.v4.media.session.e_2.b0(android.os.Process.myPid());
        p_2 mapped = new p_2(0, procList);
        LogRedactor keyExtractor = new LogRedactor(2);
        d_2 transformed = new d_2(mapped, keyExtractor, 0);
        LogRedactor filter = new LogRedactor(3);
        d_2 filtered = new d_2(transformed, filter, 1);
        return l_2.Z0(4, l_2.N0(l_2.X0(initial, f_2.f0(filtered))));
    }

    @Override
    public void onMethodCall(m_2 call, o_2 result) {
        SharedPreferences prefs = (SharedPreferences)this.prefs;
        e6.h.e(call, "call");
        Object arguments = call.b;

        // Once release() has run, every call is answered with diagnostics_unavailable.
        if (((AtomicBoolean)(AtomicBoolean)unavailable).get()) {
            ((d5.f_2)result).b("diagnostics_unavailable", "Diagnostics unavailable", null);
        } else {
            String method = call.a;
            if (method != null) {
                int hash = method.hashCode();
                // The hash is matched first and equals then confirms the name. A hash hit with
                // another name is answered as not implemented.
                if (hash == 3496342) {
                    if (method.equals("read")) {
                        Map args = arguments instanceof Map ? (Map)arguments : null;
                        Object maxLinesArg = args != null ? args.get("maxLines") : null;
                        Number number = maxLinesArg instanceof Number ? (Number)maxLinesArg : null;
                        // intValue() truncates fractional values; a non-Number argument falls back
                        // to 260.
                        int maxLines = number != null ? number.intValue() : DiagnosticsService.READ_MAX_LINES;

                        // When logging is disabled, read succeeds with an empty string instead of
                        // an error.
                        if (!prefs.getBoolean(KEY_ENABLED, false)) {
                            ((d5.f_2)result).c("");
                        } else if (((AtomicBoolean)(AtomicBoolean)readerBusy).compareAndSet(false, true)) {
                            int linesToRead = android.support.v4.media.session.e_2.z(maxLines, 1, DiagnosticsService.READ_MAX_LINES);
                            // Generation and cutoff are captured on this thread before the work
                            // moves to the executor.
                            long capturedGeneration = ((AtomicLong)(AtomicLong)generation).get();
                            long capturedCutoff = ((AtomicLong)(AtomicLong)cutoffMs).get();
                            // The timeout task and the collect task share racedClaimed, processRef
                            // and the result.
                            AtomicBoolean racedClaimed = new AtomicBoolean(false);
                            AtomicReference processRef = new AtomicReference(null);
                            d5.f_2 resultRef = (d5.f_2)result;

                            AtomicReference processRefCopy = processRef;
                            AtomicBoolean racedCopy = racedClaimed;
                            DiagnosticsService readerRef = this;
                            TimeoutTask timeoutTask = new TimeoutTask(processRefCopy, racedCopy, readerRef, resultRef, 1);

                            ((Handler)mainHandler).postDelayed(timeoutTask, COLLECT_TIMEOUT_MS);

                            Runnable task = new LogcatCollectTask(
                                readerRef, capturedGeneration, processRefCopy, capturedCutoff, linesToRead,
                                timeoutTask, racedCopy, resultRef);

                            ((ExecutorService)executor).execute(task);
                        } else {
                            ((d5.f_2)result).b("diagnostics_busy", "Diagnostic reader is busy", null);
                        }
                    } else {
                        ((d5.f_2)result).a();
                    }
                } else if (hash == 94746189) {
                    if (method.equals("clear")) {
                        // Clearing counts as an explicit action, so the cutoff moves to now.
                        resetLog(true);
                        ((d5.f_2)result).c(null);
                    } else {
                        ((d5.f_2)result).a();
                    }
                } else if (hash == 1364071551 && method.equals("setEnabled")) {
                    // Only a bare Boolean argument is accepted; a Map or null gives bad_args.
                    Object enabledArg = arguments instanceof Boolean ? (Boolean)arguments : null;
                    if (enabledArg == null) {
                        ((d5.f_2)result).b("bad_args", "Expected diagnostic logging state", null);
                    } else {
                        Boolean enabled = (Boolean)enabledArg;
                        // The log is reset only when the state actually changes. Enabling moves
                        // the cutoff, while disabling just invalidates the current read.
                        if (!enabled.equals(prefs.getBoolean(KEY_ENABLED, false))) {
                            resetLog(enabled);
                        }
                        // Written after the reset; apply() stores it asynchronously.
                        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
                        ((d5.f_2)result).c(null);
                    }
                } else {
                    ((d5.f_2)result).a();
                }
            } else {
                ((d5.f_2)result).a();
            }
        }
    }

    /**
     * In this setup the fields hold player-side objects that LoadScheduler and IdleScheduler cast
     * directly. readerBusy becomes N_2, unavailable becomes B_2, appContext becomes the player,
     * executor becomes z_2 and mainHandler becomes w_2.
     */
    public DiagnosticsService(w0.B_2 player, w0.w_2 listener, z_2 clock, int generationIntervalMs,
            int processIntervalMs, int loadIntervalMs, int idleIntervalMs) {
        this.appContext = player;
        mainHandler = listener;
        this.executor = clock;
        readerBusy = new N_2();
        unavailable = clock.a(player.u, new i_2(1, this));
        generation = new t_2(this, generationIntervalMs);
        runningProcess = new u_2(this, processIntervalMs);
        cutoffMs = new LoadScheduler(this, loadIntervalMs);
        pendingCancel = new IdleScheduler(this, idleIntervalMs);
        prefs = new s(this);
        // Registered last, after every field has been assigned.
        player.n.b(prefs);
    }

}
