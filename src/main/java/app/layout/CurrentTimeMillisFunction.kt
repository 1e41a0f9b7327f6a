/*
 * Wraps System.currentTimeMillis as a Function0, with one shared instance for callers needing a
 * clock.
 */
package app.layout

internal class CurrentTimeMillisFunction : Function0<Long> {
    override operator fun invoke(): Long = System.currentTimeMillis()

    companion object {
        val instance = CurrentTimeMillisFunction()
    }
}
