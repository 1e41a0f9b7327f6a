/*
 * Serves on-demand reads of the app's own logcat, gated by an enabled flag in private preferences,
 * and runs one LogcatReader at a time on a single-thread executor. busy admits one read at a time,
 * generation lets invalidate discard a read in flight, and process holds the live child so it can
 * be killed from outside the reader. The cutoff time is passed to each reader, persists across
 * restarts and moves forward when invalidate resets it.
 */
package app.diagnostics

import android.app.ActivityManager
import android.content.Context
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class LogcatCollector(context: Context) {
    /**
     * Only the application context is kept, because the instance lives in a static field.
     */
    private val context = context.applicationContext
    val prefs = this.context.getSharedPreferences("dodo_android_diagnostics", Context.MODE_PRIVATE)
    // app.json.NamedThreadFactory kind 2: one daemon thread "dodo-diagnostics-reader".
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "dodo-diagnostics-reader").apply { isDaemon = true } }
    val busy = AtomicBoolean(false)
    val generation = AtomicLong(0)
    val process = AtomicReference<java.lang.Process?>()
    /**
     * On first run there is no stored cutoff, so the current time at creation is used.
     */
    private val cutoffMs = AtomicLong(prefs.getLong("cutoff_ms", System.currentTimeMillis()))

    fun invalidate(writeMarker: Boolean) {
        // Bumping the generation makes a running reader stop before its next process and makes
        // readLogs return an empty string.
        generation.incrementAndGet()
        process.getAndSet(null)?.destroy()
        if (writeMarker) {
            val nowMs = System.currentTimeMillis()
            cutoffMs.set(nowMs)
            prefs.edit().putLong("cutoff_ms", nowMs).apply()
        }
    }

    fun readLogs(maxLines: Int): String {
        if (!prefs.getBoolean("enabled", false)) return ""
        // busy is released by the reader's finally block, or here if submission fails.
        if (!busy.compareAndSet(false, true)) throw IllegalStateException("diagnostics_busy")
        val limit = maxLines.coerceIn(1, 260)
        val reading = generation.get()
        val cutoff = cutoffMs.get()
        val currentProcess = AtomicReference<java.lang.Process?>()
        val future = try {
            executor.submit(LogcatReader(this, reading, cutoff, limit, currentProcess))
        } catch (_: Throwable) {
            busy.set(false)
            throw IllegalStateException("diagnostics_read_failed")
        }
        return try {
            val raw = future.get(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // A read that finishes after logging was disabled or invalidated is discarded.
            if (!prefs.getBoolean("enabled", false) || generation.get() != reading) "" else raw!!
        } catch (_: TimeoutException) {
            // Kills the stuck child and interrupts the reader; busy stays set until the reader's
            // finally block runs.
            currentProcess.getAndSet(null)?.let { child ->
                while (!process.compareAndSet(child, null) && process.get() === child);
                child.destroy()
            }
            future.cancel(true)
            throw IllegalStateException("diagnostics_timeout")
        } catch (_: ExecutionException) {
            throw IllegalStateException("diagnostics_read_failed")
        }
    }

    fun listPids(): List<Int> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val appProcesses: List<ActivityManager.RunningAppProcessInfo> = activityManager?.runningAppProcesses.orEmpty()
        // The app's own pid comes first, then other processes with the same uid, deduplicated and
        // capped at four.
        return listOf(android.os.Process.myPid())
            .plus(appProcesses.asSequence().filter { process -> process.uid == android.os.Process.myUid() }.map { process -> process.pid }.toList())
            .distinct()
            .take(MAX_PROCESSES)
    }

    companion object {
        internal const val READ_TIMEOUT_MS = 1_800L
        internal const val MAX_CAPTURE_BYTES = 196_608
        private const val MAX_PROCESSES = 4

        @Volatile private var instance: LogcatCollector? = null

        /**
         * Double-checked locking on the volatile field creates a single shared collector.
         */
        fun install(context: Context): LogcatCollector = instance ?: synchronized(this) {
            instance ?: LogcatCollector(context).also { instance = it }
        }
    }
}
