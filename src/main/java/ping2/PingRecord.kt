/*
 * Stores one measurement; validMethods covers every method name except "unsupported".
 */
package ping2

data class PingRecord(
  val rawMs: Int?,
  val method: String,
  val measuredAtMs: Long,
  val network: String?) {
  companion object {
    val validMethods: Set<String> = setOf("tcp", "icmp", "http_get", "http_head", "http_smart")
  }
}
