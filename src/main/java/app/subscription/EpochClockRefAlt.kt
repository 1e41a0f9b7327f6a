/*
 * Wraps the same system-clock call as EpochClockRef in a separate object.
 */
package app.subscription

/** Current wall-clock time as epoch millis. */
internal object EpochClockRefAlt : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
