/*
 * Runs GeoDataProvider.checkDeadline with the cancel check, start time and budget, and returns its
 * result.
 */
package app.dodo.dalnetro.geo

import actions.ActionRunner4

class DownloadDeadlineCheck(
    private val started: Long,
    private val budget: Long,
    private val isCancelled: ActionRunner4,
) : c3.a_2 {
    override fun a(): Any =
        GeoDataProvider.checkDeadline(isCancelled, started, budget)
}
