/*
 * A probe outcome holding a raw time, an error, or both null by default.
 */
package ping2

data class PingProbeResult(val rawMs: Int? = null, val error: String? = null)
