/*
 * Collects recent logcat output for the pids returned by the service and sends it back through a
 * MethodChannel result. For each pid a logcat process is started and published in both the task's
 * and the service's process references. Its output is read within a per-pid byte share, and only
 * whole lines are appended to one shared buffer. The loop stops early when the generation changes,
 * the service is marked unavailable, 1800 ms pass or the byte cap is reached. The text is then
 * tailed by LogTailer and posted as a LogcatDeliveryTask, or a fallback ReportRunnable is posted
 * on an exception.
 */
package app.logcat;

import android.os.Handler;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodChannel;

import app.diagnostics.DiagnosticsService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import report.ReportRunnable;

public final class LogcatCollectTask implements Runnable {

    /**
     * Overall limit for reading all pids, measured with elapsedRealtime so wall-clock changes do
     * not move it.
     */
    private static final long LOGCAT_TIMEOUT_MS = 1800L;
    private static final int MAX_TOTAL_BYTES = 196608;
    private static final int READ_BUFFER_BYTES = 4096;

    public final DiagnosticsService state;
    /**
     * Generation this task was started for; compared with the service's counter before and after
     * each process start, and passed on with the result.
     */
    public final long generation;
    public final AtomicReference processRef;
    public final long epochMillis;
    public final int maxPids;
    public final ReportRunnable listener;
    /**
     * Flag handed to whichever runnable answers, the delivery task or the fallback.
     */
    public final AtomicBoolean cancelled;
    public final MethodChannel.Result resultCallback;

    public LogcatCollectTask(DiagnosticsService state, long generation, AtomicReference processRef,
            long epochMillis, int maxPids, ReportRunnable listener,
            AtomicBoolean cancelled, MethodChannel.Result resultCallback) {
        this.state = state;
        this.generation = generation;
        this.processRef = processRef;
        this.epochMillis = epochMillis;
        this.maxPids = maxPids;
        this.listener = listener;
        this.cancelled = cancelled;
        this.resultCallback = resultCallback;
    }

    /**
     * Reads the logcat tail of every listed pid into one buffer, stopping once the generation changes,
     * the state is marked unavailable, the deadline passes or the byte budget is used up; only complete
     * lines of each dump are kept. Posts the filtered report, or the fallback runnable on failure.
     */
    @Override
    public void run() {
        DiagnosticsService state = this.state;
        Handler mainHandler = (Handler) state.mainHandler;
        AtomicBoolean readerBusy = (AtomicBoolean) state.readerBusy;
        AtomicReference runningProcess = (AtomicReference) state.runningProcess;
        AtomicReference processRef = this.processRef;
        long epochMillis = this.epochMillis;
        int maxPids = this.maxPids;
        ReportRunnable listener = this.listener;
        AtomicBoolean cancelled = this.cancelled;
        MethodChannel.Result resultCallback = this.resultCallback;
        Process process = null;
        try {
            long deadlineAt = SystemClock.elapsedRealtime() + LOGCAT_TIMEOUT_MS;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List pids = state.listRunningProcesses();
            AtomicBoolean unavailable = (AtomicBoolean) state.unavailable;
            AtomicLong generation = (AtomicLong) state.generation;
            Iterator it = pids.iterator();
            while (it.hasNext()) {
                long gen = this.generation;
                // Checked before each pid, so no new process starts once the generation moved, the
                // service became unavailable, the deadline passed or 196608 bytes are already
                // buffered; next() is only called when a pid is consumed.
                if (generation.get() == gen && !unavailable.get() && SystemClock.elapsedRealtime() < deadlineAt
                        && out.size() < MAX_TOTAL_BYTES) {
                    // Dumps (-d) at most 260 recent lines (-t) for one pid in epoch format; the
                    // binary path comes from a system property and defaults to "logcat".
                    String[] command = new String[]{
                            System.getProperty("dodo.logcat.path", "logcat"), "--pid=" + ((Number) it.next()).intValue(),
                            "-d", "-t", "260", "-v", "epoch"};
                    // stderr is merged into stdout, so any error text from logcat is read and kept
                    // like log lines.
                    process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    processRef.set(process);
                    runningProcess.set(process);
                    // Rechecked after start, since the generation or the unavailable flag may have
                    // changed while the process was launching.
                    if (generation.get() != gen || unavailable.get()) {
                        process.destroy();
                    }
                    ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                    // The limit is the smaller of what is left overall and an equal share. With 4
                    // pids the share is 49152 bytes; with 180000 already buffered, the limit drops
                    // to 16608. pids is non-empty here, so this cannot divide by zero.
                    int perPidBudget = Math.min(
                            MAX_TOTAL_BYTES - out.size(),
                            MAX_TOTAL_BYTES / pids.size());
                    InputStream stdout = process.getInputStream();
                    try {
                        byte[] readBuffer = new byte[READ_BUFFER_BYTES];
                        while (chunk.size() < perPidBudget
                                && SystemClock.elapsedRealtime() < deadlineAt) {
                            int toRead = Math.min(READ_BUFFER_BYTES,
                                    perPidBudget - chunk.size());
                            // Each read asks for at most 4096 bytes and never more than the
                            // remaining budget; end of stream (-1) ends the loop.
                            int read = stdout.read(readBuffer, 0, toRead);
                            if (read <= 0) break;
                            chunk.write(readBuffer, 0, read);
                        }
                    } catch (Throwable error) {
                        // closeFinally closes the stream and attaches any close failure to the
                        // original error, which is then rethrown to the outer catch.
                        kotlin.io.CloseableKt.closeFinally(stdout, error);
                        throw error;
                    }
                    kotlin.io.CloseableKt.closeFinally(stdout, null);
                    byte[] bytes = chunk.toByteArray();
                    // keep only complete lines: up to and including the last '\n'
                    int index = bytes.length - 1;
                    // Scans back for the last '\n' (byte 10). For "a\nb" only "a\n" is appended,
                    // and a chunk with no newline adds nothing.
                    while (index >= 0 && bytes[index] != 10) {
                        index--;
                    }
                    if (index >= 0) {
                        out.write(bytes, 0, index + 1);
                    }
                    // Each reference is cleared only while it still holds this process; a
                    // different process stored there by another thread is left in place.
                    while (!runningProcess.compareAndSet(process, null)
                            && runningProcess.get() == process) {
                    }
                    while (!processRef.compareAndSet(process, null)
                            && processRef.get() == process) {
                    }
                    process.destroy();
                    // this process is finished; nothing is left to clean up on failure
                    process = null;
                } else {
                    break;
                }
            }
            long gen2 = this.generation;
            String utf8 = out.toString(kotlin.text.Charsets.UTF_8.name());
            // maxPids is used as the line count for the tail, so LogTailer clamps it to 1..260.
            String text = LogTailer.lastLines(epochMillis, utf8, maxPids);
            mainHandler.post(
                    new LogcatDeliveryTask(state, listener, cancelled, resultCallback, gen2, text));
        } catch (Exception e) {
            // Any exception, including a failed process start or read, posts the fallback
            // ReportRunnable with 2 instead of a result.
            mainHandler.post(new ReportRunnable(state, listener, cancelled, resultCallback, 2));
        } finally {
            // Runs on every path: it drops the task's process reference, destroys a process left
            // over from an exception, and resets readerBusy to false.
            processRef.set(null);
            if (process != null) {
                while (!runningProcess.compareAndSet(process, null)
                        && runningProcess.get() == process) {
                }
                process.destroy();
            }
            readerBusy.set(false);
        }
    }
}
