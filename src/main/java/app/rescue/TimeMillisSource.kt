/*
 * Exposes one shared instance as a no-argument function that returns the millisecond time boxed as
 * Any.
 */
package app.rescue

/** Wall-clock milliseconds; the default clock of [RescueChannelStore]. */
class TimeMillisSource : () -> Any {
    override fun invoke(): Any = System.currentTimeMillis()

    companion object {
        val clock: () -> Any = TimeMillisSource()
    }
}
