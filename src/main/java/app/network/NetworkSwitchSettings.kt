/*
 * Pairs a switch mode with a delay in minutes; DEFAULT uses AUTO and one minute.
 */
package app.network

data class NetworkSwitchSettings(
    val mode: GeoDataManager,
    val delayMinutes: Int,
) {
    companion object {
        @JvmField
        val DEFAULT = NetworkSwitchSettings(
            mode = GeoDataManager.AUTO,
            delayMinutes = 1,
        )
    }
}
