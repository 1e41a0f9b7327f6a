/*
 * Returns the current system time in epoch milliseconds each time it is invoked.
 */
package app.layout

object MillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()

    val instance: Clock = Clock { invoke() }
}
