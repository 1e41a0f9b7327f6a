/*
 * Keeps an app-side diagnostic log buffer in preferences and keeps its enabled flag in step with a
 * VPN logcat collector's own flag. setEnabled stores the flag, mirrors it to the collector and,
 * when enabling, appends one timestamped entry to the buffer. clear drops the buffer and resets
 * the collector, and getLogText syncs the flags again and joins both logs into one text. A
 * generation counter that every toggle bumps lets each operation stop once a newer toggle has
 * begun, and lock serializes access to the buffer.
 */
package app.diagnostics

import android.content.Context
import app.common.decodeStringValue
import app.common.unescapeEntities
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.subscription.SubscriptionProfiles
import java.time.Instant

class DiagnosticLogger(context: Context) {
    private val prefs = FlutterPrefs(context.applicationContext, 0)
    private val vpnLogger = LogcatCollector.install(context)
    // Current time in seconds.
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L }
    /**
     * Guards every read-modify-write of "diagnostic_logs_buffer", so appends, clears and reads
     * never interleave.
     */
    private val lock = Any()
    // Bumped on every toggle so that slower, older operations can detect they were superseded.
    @Volatile
    private var generation = 0

    fun setEnabled(enabled: Boolean) {
        // Each call claims a new generation, and the checks against operationGeneration drop the
        // remaining steps when another setEnabled has started since.
        generation++
        val operationGeneration = generation
        prefs.applyConfig {
            putBool("diagnostic_logs_enabled", enabled)
        }
        if (operationGeneration != generation) return

        // Collector failures are swallowed, so the app-side flag written above still stands even
        // if the VPN side cannot be updated.
        runCatching {
            vpnLogger?.let { logger ->
                val vpnPrefs = logger.prefs
                // The collector is invalidated only when its stored flag actually changes, and it
                // writes a marker only when logging turns on.
                if (enabled != vpnPrefs.getBoolean("enabled", false)) {
                    logger.invalidate(writeMarker = enabled)
                }
                vpnPrefs.edit().putBoolean("enabled", enabled).apply()
            }
        }
        if (operationGeneration != generation) return
        if (!enabled) return

        // Whole seconds are scaled back to milliseconds, so 1234567 ms becomes 1234 s and then
        // 1234000, dropping the sub-second part.
        val timestamp = Instant.ofEpochMilli(clock() * 1000L).toString()
        val label = decodeStringValue("diagnostics")
        val message = unescapeEntities(decodeStringValue("enabled"))
        val entry = "[$timestamp] $label: $message\n"
        synchronized(lock) {
            // The flag is checked again under the lock, so a disable that lands after the check
            // above stops the append.
            if (prefs.getBool("diagnostic_logs_enabled") == true) {
                val buffer = prefs.getString("diagnostic_logs_buffer") ?: ""
                prefs.applyConfig { appendDiagnosticLog(buffer, entry) }
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            prefs.applyConfig {
                remove("diagnostic_logs_buffer")
            }
            runCatching {
                // The marker is written even when logging is off, unlike in setEnabled.
                vpnLogger?.invalidate(writeMarker = true)
            }
        }
    }

    /**
     * vpnLines is clamped to 1..260, so 0 asks for 1 line and 500 asks for 260.
     */
    fun getLogText(vpnLines: Int): String {
        val source = synchronized(lock) {
            SubscriptionProfiles.trimJsonWhitespace(prefs.getString("diagnostic_logs_buffer") ?: "")
        }
        // Read after the buffer snapshot, so any toggle from here on discards the VPN section
        // while the app section is kept.
        val sourceGeneration = generation
        var log = ""
        runCatching {
            val enabled = prefs.getBool("diagnostic_logs_enabled") == true
            val logger = vpnLogger
            if (sourceGeneration != generation) return@runCatching
            if (logger != null) {
                val vpnPrefs = logger.prefs
                // Repeats the flag sync from setEnabled, so reading also repairs a collector flag
                // that has drifted from the app flag.
                if (enabled != vpnPrefs.getBoolean("enabled", false)) {
                    logger.invalidate(writeMarker = enabled)
                }
                vpnPrefs.edit().putBoolean("enabled", enabled).apply()
            }
            if (!enabled || sourceGeneration != generation) return@runCatching
            // A null from readLogs or a missing collector leaves log empty, and only the app
            // section is returned.
            val vpnSource = logger?.readLogs(vpnLines.coerceIn(1, 260)) ?: return@runCatching
            if (sourceGeneration != generation) return@runCatching
            log = unescapeEntities(vpnSource)
        }

        // Empty sections are skipped, so with no logs at all the result is "", and with one log it
        // is that header and body with no separator.
        val sections = ArrayList<String>()
        if (source.isNotEmpty()) {
            sections.add("APP LOGS\n$source")
        }
        if (SubscriptionProfiles.trimJsonWhitespace(log).isNotEmpty()) {
            sections.add("VPN LOGS\n${SubscriptionProfiles.trimJsonWhitespace(log)}")
        }

        return sections.joinToString("\n\n")
    }

    companion object {
        @JvmField
        val NEWLINES = Regex("""[\r\n\t]+""")
        @JvmField
        val MULTI_SPACE = Regex("""\s{2,}""")
        @JvmField
        val VPN_URI = Regex("""\b(?:vless|vmess|trojan|ss|socks|hy2|hysteria2|wg|wireguard|awg|amneziawg)://[^\s]+""", RegexOption.IGNORE_CASE)
        @JvmField
        val HTTP_URL = Regex("""\bhttps?://[^\s]+""", RegexOption.IGNORE_CASE)
        @JvmField
        val TRAILING_PUNCTUATION = Regex("""[),.;]+$""")
        @JvmField
        val BEARER_TOKEN = Regex("""\bBearer\s+[^\s,;]+""", RegexOption.IGNORE_CASE)
        @JvmField
        val AUTH_HEADER = Regex("""\b(authorization|cookie|set-cookie)\s*:\s*[^\r\n]+""", RegexOption.IGNORE_CASE)
        /**
         * Group 1 keeps the quoted key and colon, and the value may be a quoted string with
         * escapes or a bare token ending at a comma, brace or bracket.
         */
        @JvmField
        val JSON_SECRET = Regex("""("(?:authorization|cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)"\s*:\s*)(?:"(?:\\.|[^"\\])*"|[^\s,}\]]+)""", RegexOption.IGNORE_CASE)
        /**
         * Splits each match into key, separator and value groups, where the value ends at
         * whitespace, a comma, a semicolon or a closing bracket or brace.
         */
        @JvmField
        val KEY_VALUE_SECRET = Regex("""\b(authorization|cookie|token|api[_-]?key|password|passwd|pass|auth|uuid|hwid|secret(?:key)?|private[_-]?key|preshared[_-]?key|psk|x-hwid)\b(\s*[:=]\s*)([^\s,;\]}]+)""", RegexOption.IGNORE_CASE)
        @JvmField
        val UUID = Regex("""\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\b""", RegexOption.IGNORE_CASE)
        @JvmField
        val WINDOWS_USER_PATH = Regex("""\b([A-Z]):[\\/]+Users[\\/]+[^\\/\s]+""", RegexOption.IGNORE_CASE)
        @JvmField
        val MAC_USER_PATH = Regex("""/Users/[^/\s]+""", RegexOption.IGNORE_CASE)
        @JvmField
        val EMAIL = Regex("""\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\.[A-Z]{2,}\b""", RegexOption.IGNORE_CASE)
    }
}

/**
 * Written from its caller (setEnabled): stores the buffer with the new entry appended, in the same
 * editor as the caller's other writes.
 */
internal fun PrefsEditor.appendDiagnosticLog(buffer: String, entry: String) {
    putString("diagnostic_logs_buffer", buffer + entry)
}
