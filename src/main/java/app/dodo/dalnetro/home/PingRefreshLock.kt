/*
 * Tracks which server ids are being refreshed, pinged by hand or pinged automatically, and turns
 * that into button states. An id counts as pinging automatically only while its set in
 * automaticPing is non-empty.
 */
package app.dodo.dalnetro.home

data class PingRefreshLock(
    val refreshing: Set<String>,
    val manualPing: Set<String>,
    val automaticPing: Map<String, Set<String>>
) {
    val activePingIds: Set<String>
        get() = manualPing + automaticPing.filterValues { it.isNotEmpty() }.keys

    /**
     * Connect is enabled only when canConnect holds and the id is neither pinging nor refreshing.
     * The flags are passed to ButtonsState by position, so their order must match its constructor.
     */
    fun stateFor(id: String, canConnect: Boolean): ButtonsState {
        val pinging = isPinging(id)
        val workingServer = isRefreshing(id)
        return ButtonsState(
            canConnect && !pinging && !workingServer,
            pinging,
            workingServer,
            !workingServer && !pinging,
            workingServer,
            pinging
        )
    }

    fun isPinging(id: String): Boolean {
        return id in manualPing || automaticPing[id].isNullOrEmpty().not()
    }

    fun isRefreshing(id: String): Boolean = id in refreshing
}
