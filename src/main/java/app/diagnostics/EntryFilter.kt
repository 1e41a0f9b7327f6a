/*
 * Gives one callable type several behaviours chosen by kind. Most are age checks that return true
 * when a timestamp is missing, lies after reference, or is too old.
 */
package app.diagnostics

import java.time.Instant
import java.time.ZoneId

/**
 * Shared callback whose behaviour is selected by [kind]: filtering log lines, checking the age of
 * stored timestamps against [reference], or writing [reference] into preferences.
 */
internal class EntryFilter(private val reference: Long, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? = when (kind) {
        0 -> {
            val line = input as String
            var keep = false
            // Emulator graphics lines are always dropped. Other lines are kept when their seconds
            // value, from group 1 of linePattern, reaches reference in milliseconds, so 12.5
            // becomes 12,500 and passes a reference of 12,000.
            if (!line.contains(" EGL_emulation:") && !line.contains("s_glBindAttribLocation:")) {
                val seconds = ServerListBuilder.SERVER_LINE_PATTERN.find(line)?.groupValues?.get(1)?.toDoubleOrNull()
                if (seconds != null && (seconds * 1000).toLong() >= reference) keep = true
            }
            keep
        }
        1 -> {
            val (_, savedAt) = input as Map.Entry<*, Long>
            // Returns true when savedAt is after reference or more than seven days before it; kind
            // 2 does the same with thirty days.
            reference < savedAt || reference - savedAt > 604_800_000L
        }
        2 -> {
            val (_, savedAt) = input as Map.Entry<*, Long>
            reference < savedAt || reference - savedAt > 2_592_000_000L
        }
        3 -> {
            // Kinds 3, 5 and 6 return true unless stamp lies within the last ten minutes, one
            // minute or ten seconds before reference.
            val stamp = input as Long?
            stamp == null || !(reference >= stamp && reference - stamp < 600_000L)
        }
        // Here reference is an epoch day, and true means stamp falls on a different local calendar
        // day.
        4 -> {
            val stamp = input as Long?
            stamp == null || Instant.ofEpochMilli(stamp).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() != reference
        }
        5 -> {
            val stamp = input as Long?
            stamp == null || !(reference >= stamp && reference - stamp < 60_000L)
        }
        6 -> {
            val stamp = input as Long?
            stamp == null || !(reference >= stamp && reference - stamp < 10_000L)
        }
        else -> null
    }
}
