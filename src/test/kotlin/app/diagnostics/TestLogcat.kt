package app.diagnostics

import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Locale

/**
 * Test helper: Robolectric has no `logcat` command, so this writes a small script that prints
 * Robolectric's log (ShadowLog) in the `-v epoch` format and points the app's logcat setting
 * (system property dodo.logcat.path) at it. Lines are stamped one second from now, after any
 * cutoff set before the call.
 */
object TestLogcat {
    fun install(dir: File, extraLines: List<String> = emptyList(), offsetSeconds: Double = 1.0): File {
        val stamp = System.currentTimeMillis() / 1000.0 + offsetSeconds
        val lines = ShadowLog.getLogs().map { item ->
            String.format(Locale.ROOT, "%.6f  %5d  %5d D %s: %s", stamp, android.os.Process.myPid(), 1, item.tag, item.msg)
        } + extraLines.map { line -> String.format(Locale.ROOT, "%.6f  %5d  %5d I %s", stamp, android.os.Process.myPid(), 1, line) }
        val data = File(dir, "logcat.txt").apply { writeText(lines.joinToString("\n", postfix = "\n")) }
        val script = File(dir, "logcat").apply {
            writeText("#!/bin/sh\ncat '${data.absolutePath}'\n")
            setExecutable(true)
        }
        System.setProperty("dodo.logcat.path", script.absolutePath)
        return script
    }
}
