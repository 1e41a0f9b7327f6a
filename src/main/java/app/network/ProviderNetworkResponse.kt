/*
 * Pairs parsed provider network settings with their provider, host and revision.
 */
package app.network

data class ProviderNetworkResponse(
    @JvmField val providerId: String,
    @JvmField val host: String,
    @JvmField val revision: Int,
    @JvmField val settings: ProviderNetworkSettings,
)
