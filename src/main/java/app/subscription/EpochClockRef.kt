/*
 * Exposes the system wall clock as a () -> Long function value.
 */
package app.subscription

/** Current wall-clock time as epoch millis. */
internal object EpochClockRef : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
