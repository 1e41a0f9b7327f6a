/*
 * Pairs four optional network settings, each null when unset, with a companion set of four
 * lowercase header names.
 */
package app.network

data class NetworkHeaderSettings(
    val filter: Boolean?,
    val mode: GeoDataManager?,
    val delayMinutes: Int?,
    val desktopMobileOnly: NetworkAction?,
) {
    companion object {
        val networkHeaderNames = setOf(
            "x-dodo-network-filter",
            "x-dodo-network-switch",
            "x-dodo-network-switch-delay",
            "x-dodo-desktop-mobile-only",
        )
    }
}
