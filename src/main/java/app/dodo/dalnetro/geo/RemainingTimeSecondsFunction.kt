/*
 * Checks the deadline, then returns the milliseconds left of budget since the nanoTime start,
 * clamped to 1..Int.MAX_VALUE. For example, budget 8000 with 3000 ms elapsed gives 5000, and an
 * overrun gives 1.
 */
package app.dodo.dalnetro.geo

import actions.ActionRunner4

class RemainingTimeSecondsFunction(
    private val budget: Long,
    private val started: Long,
    private val isCancelled: ActionRunner4,
) : c3.a_2 {
    override fun a(): Any =
        run {
            GeoDataProvider.checkDeadline(isCancelled, started, budget)
            AppUiHelpers.coerceLongIn(
                budget - (System.nanoTime() - started) / 1_000_000L,
                1L,
                Int.MAX_VALUE.toLong(),
            ).toInt()
        }
}
