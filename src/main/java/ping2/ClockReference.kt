/*
 * One shared instance returning System.currentTimeMillis wherever a () -> Long clock function is
 * expected.
 */
package ping2

/// Function reference to System.currentTimeMillis
class ClockReference private constructor() : () -> Long {
    companion object {
        val CURRENT_TIME_MILLIS: ClockReference = ClockReference()
    }

    override fun invoke(): Long = System.currentTimeMillis()
}
