/*
 * Supplies the current wall-clock time in epoch milliseconds on each call.
 */
package app.layout

object TimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
