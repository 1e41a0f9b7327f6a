/*
 * Describes one probe; only id, kind and timeoutMs are required, and the other fields default to
 * null or false.
 */
package ping2

data class PingProbeRequest(
  val requestId: String,
  val kind: String,
  val timeoutMs: Int,
  val host: String? = null,
  val port: Int? = null,
  val configJson: String? = null,
  val testURL: String? = null,
  val geoDataScope: String? = null,
  val ownRouting: Boolean = false)
