/*
 * Turns raw probe results into Outcome values and maps failure names to broader categories. It
 * also recognises built-in outbound tags and pulls JSON objects out of an array.
 */
package ping2

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object Outbounds {
  fun buildOutcome(delayMs: Long?, failureKind: Int): Outcome =
    when (failureKind) {
      // Clamps latency to 1..Int.MAX_VALUE, so a null or zero delay reports 1.
      0 -> Outcome((delayMs ?: 1L).coerceAtMost(Int.MAX_VALUE.toLong()).coerceAtLeast(1L).toInt(), null)
      1 -> Outcome(null, "timeout")
      3 -> Outcome(null, "tls_failed")
      5, 6 -> Outcome(null, "internal")
      else -> Outcome(null, "proxy_failed")
    }

  fun mapErrorCategory(kind: String?): String =
    when (kind) {
      "missing_outbound" -> "core"
      "timeout" -> "timeout"
      "tls_failed" -> "tls"
      "internal" -> "http"
      "cancelled" -> "cancelled"
      else -> "network"
    }

  /**
   * Matching ignores case, so "DIRECT" counts as built in; a null tag never matches.
   */
  fun isBuiltinOutbound(tag: String?): Boolean = tag?.lowercase(Locale.ROOT) in builtinOutbounds

  val builtinOutbounds =
    setOf("freedom", "direct", "blackhole", "block", "dns", "loopback")

  fun Any?.toJsonObjectList(): List<JSONObject> {
    val array = this as? JSONArray ?: return emptyList()

    // Skips elements that are not objects, and a receiver that is not an array gives an empty
    // list.
    return (0 until array.length()).mapNotNull { index -> array.opt(index) as? JSONObject }
  }

  /** The names PingProbe calls these by. */
  fun jsonObjects(value: Any?): List<JSONObject> = value.toJsonObjectList()
  fun isNonProxyProtocol(protocol: String): Boolean = isBuiltinOutbound(protocol)
  fun errorCode(kind: String): String = mapErrorCategory(kind)
}
