/*
 * Runs on the collector's executor and dumps recent logcat output for each of the app's processes
 * in turn into one buffer. It then hands the text to ServerListBuilder with the cutoff and line
 * limit. Each child process is published in both processRef and owner.process so the collector can
 * kill it, and is removed only while it is still the current one. The loop stops early on a
 * generation change, the deadline or a full buffer, and the finally block always frees busy.
 */
package app.diagnostics

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicReference

internal class LogcatReader(
    private val owner: LogcatCollector,
    private val generation: Long,
    private val cutoffMs: Long,
    private val lineLimit: Int,
    private val processRef: AtomicReference<java.lang.Process?>,
) : Callable<String> {

    override fun call(): String {
        var active: java.lang.Process? = null
        try {
        val deadline = SystemClock.elapsedRealtime() + LogcatCollector.READ_TIMEOUT_MS
        val output = ByteArrayOutputStream()
        val pids = owner.listPids()
        for (pid in pids) {
            if (owner.generation.get() != generation || SystemClock.elapsedRealtime() >= deadline || output.size() >= LogcatCollector.MAX_CAPTURE_BYTES) break
            val process = ProcessBuilder(System.getProperty("dodo.logcat.path", "logcat"), "--pid=$pid", "-d", "-t", "260", "-v", "epoch").redirectErrorStream(true).start()
            active = process
            processRef.set(process)
            owner.process.set(process)
            // An invalidate that ran before the publish above could not see this process, so the
            // generation is checked again.
            if (owner.generation.get() != generation) process.destroy()
            val procOut = ByteArrayOutputStream()
            // Each process gets an equal share, capped by what is left: with three pids, that is
            // 65,536 bytes each.
            val limit = minOf(LogcatCollector.MAX_CAPTURE_BYTES - output.size(), LogcatCollector.MAX_CAPTURE_BYTES / pids.size)
            process.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (procOut.size() < limit && SystemClock.elapsedRealtime() < deadline) {
                    val count = input.read(buffer, 0, minOf(buffer.size, limit - procOut.size()))
                    if (count <= 0) break
                    procOut.write(buffer, 0, count)
                }
            }

            // Keep only complete lines.
            val chunk = procOut.toByteArray()
            // A dump cut off by the limit or the deadline ends mid-line. Bytes after the last
            // newline are dropped, and a chunk with no newline adds nothing.
            var lastNewline = -1
            for (i in chunk.indices.reversed()) if (chunk[i] == '\n'.code.toByte()) {
                lastNewline = i
                break
            }
            if (lastNewline >= 0) output.write(chunk, 0, lastNewline + 1)
            while (!owner.process.compareAndSet(process, null) && owner.process.get() === process);
            while (!processRef.compareAndSet(process, null) && processRef.get() === process);
            // The clears above leave a reference alone if another process has already replaced
            // this one.
            process.destroy()
            active = null
        }
        return ServerListBuilder.buildServerList(
            lineLimit,
            cutoffMs,
            output.toString(Charsets.UTF_8.name()),
        )
        } finally {
            processRef.set(null)
            // A process is still set here only when reading it failed.
            active?.let { process ->
                while (!owner.process.compareAndSet(process, null) && owner.process.get() === process);
                process.destroy()
            }
            owner.busy.set(false)
        }
    }
}
