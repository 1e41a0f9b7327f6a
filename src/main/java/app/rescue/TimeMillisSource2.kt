/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package app.rescue

object TimeMillisSource2 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
