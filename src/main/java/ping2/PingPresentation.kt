/*
 * Carries a ping state: measured and loading flags, raw and display times, and freshness.
 */
package ping2

data class PingPresentation(
  val hasMeasured: Boolean,
  val isLoading: Boolean,
  val rawMs: Int?,
  val displayMs: Int?,
  val method: String?,
  val measuredAtMs: Long?,
  val isFresh: Boolean)
