/*
 * Supplies the system wall-clock time in epoch milliseconds as a function object.
 */
package app.directory

object CurrentTimeMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
