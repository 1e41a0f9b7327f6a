/*
 * Supplies the current wall-clock time in epoch milliseconds as a callable function.
 */
package app.dodo.dalnetro.geo

object CurrentTimeProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
