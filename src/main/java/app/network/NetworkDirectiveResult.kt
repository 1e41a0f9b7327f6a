/*
 * Written from their callers (NetworkDirectives, NetworkHeaderSettings, ProviderNetworkSettings):
 * a subscription's network directives (its x-dodo-network-* header values over the provider's
 * network settings), the per-server input NetworkDirectives.resolveRules reads, and the desktop
 * action type. A header value wins over the provider's setting; without either the provider
 * defaults (ProviderNetworkSettings.EMPTY) stand.
 */
package app.network

data class NetworkDirectiveResult(
    @JvmField val settings: ProviderNetworkSettings?,
    @JvmField val headers: NetworkHeaderSettings,
) {
    /** Whether servers are sorted by network at all (x-dodo-network-filter, else the provider's filter). */
    val isActive: Boolean get() = headers.filter ?: (settings ?: ProviderNetworkSettings.EMPTY).filter

    /** The switch mode of the plan (x-dodo-network-switch, else the provider's switch settings). */
    val mode: GeoDataManager get() = headers.mode ?: (settings ?: ProviderNetworkSettings.EMPTY).switchSettings.mode

    /** Minutes to wait on a network before switching (x-dodo-network-switch-delay, else the provider's). */
    val delayMinutes: Int get() = headers.delayMinutes ?: (settings ?: ProviderNetworkSettings.EMPTY).switchSettings.delayMinutes
}

/** One server of a subscription: its link, its name, the network its link names and its fetched text, if any. */
data class Buffer(
    @JvmField val link: String,
    @JvmField val name: String,
    @JvmField val net: NetworkType?,
    @JvmField val text: String?,
)

/** The desktop action of x-dodo-desktop-mobile-only; the code names none of its values. */
enum class NetworkAction(val value: String) {
    ;
}
