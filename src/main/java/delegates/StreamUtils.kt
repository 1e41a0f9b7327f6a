/*
 * Reads stored values back from their parsed JSON form: PingCache's ping records.
 */
package delegates

import ping2.PingRecord

object StreamUtils {
    /**
     * A record needs a known method and a measuring time; rawMs must be 1 to 60000 or absent
     * (a failed ping), network a string or absent. Anything else gives null.
     */
    @JvmStatic
    fun parsePingRecord(value: Map<*, *>): PingRecord? {
        val method = value["method"] as? String ?: return null
        if (method !in PingRecord.validMethods) return null
        val measuredAtMs = (value["measuredAtMs"] as? Number)?.toLong() ?: return null
        val raw = value["rawMs"]
        val rawMs = when (raw) {
            null -> null
            is Number -> raw.toInt().takeIf { raw.toLong() in 1..60_000 } ?: return null
            else -> return null
        }
        val network = value["network"]
        if (network != null && network !is String) return null
        return PingRecord(rawMs, method, measuredAtMs, network as String?)
    }
}
