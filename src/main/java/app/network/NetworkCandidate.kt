/*
 * Holds one candidate network: its link, its name, and an optional type and ping.
 */
package app.network

data class NetworkCandidate(
    val link: String,
    val name: String,
    val kind: NetworkType?,
    val ping: Int?,
)
