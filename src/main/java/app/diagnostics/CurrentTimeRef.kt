/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package app.diagnostics

object CurrentTimeRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
