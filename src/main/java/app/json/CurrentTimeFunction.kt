/*
 * Supplies wall-clock milliseconds as a function value, with one shared default instance.
 */
package app.json

class CurrentTimeFunction : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()

    companion object {
        val CURRENT_TIME = CurrentTimeFunction()
    }
}
