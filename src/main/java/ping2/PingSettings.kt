/*
 * Immutable ping settings with defaults, shared as DEFAULT; toQueryString encodes the toMap result
 * with ValueEncoder.appendValue into a fresh builder.
 */
package ping2

import app.subscription.ValueEncoder
import java.util.LinkedHashMap

/// Ping settings snapshot
data class PingSettings(
    val mode: PingMode = PingMode.SMART,
    val testURL: String = "https://www.gstatic.com/generate_204",
    val timeoutSeconds: Int = 5
) {
    companion object {
        /// Default instance
        val DEFAULT = PingSettings()
    }

    /// Serialize the settings map to a string
    fun toQueryString(): String {
        // The map keeps insertion order mode, testURL, timeoutSeconds, with mode as its rawValue
        // and the timeout widened, so 5 becomes 5L.
        val map = toMap()
        val builder = StringBuilder()
        ValueEncoder.appendValue(builder, map)
        return builder.toString()
    }

    /// Convert to a plain map for serialization
    fun toMap(): LinkedHashMap<String, Any> = linkedMapOf(
        "mode" to mode.rawValue(),
        "testURL" to testURL,
        "timeoutSeconds" to timeoutSeconds.toLong()
    )
}
