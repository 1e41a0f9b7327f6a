/*
 * Supplies the current system time as a reusable function object.
 */
package app.routing

import java.time.Instant

internal class NowFunction : () -> Instant {

    override fun invoke(): Instant = Instant.now()

    companion object {
        val NOW = NowFunction()
    }
}
