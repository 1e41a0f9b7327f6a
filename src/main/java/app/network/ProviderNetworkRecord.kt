/*
 * Holds one subscription's raw provider network data, tagged by source, host and revision.
 */
package app.network

data class ProviderNetworkRecord(
    @JvmField val subscriptionId: String,
    @JvmField val source: String,
    @JvmField val providerId: String,
    @JvmField val host: String,
    @JvmField val revision: Int,
    @JvmField val data: String,
)
