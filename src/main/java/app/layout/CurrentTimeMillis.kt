/*
 * Supplies the system wall-clock time in milliseconds as a function value.
 */
package app.layout

object CurrentTimeMillis : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
