/*
 * Holds one probe result: a latency on success, or a failure name.
 */
package ping2

data class Outcome(
  val latency: Int?,
  val failure: String?,
)
