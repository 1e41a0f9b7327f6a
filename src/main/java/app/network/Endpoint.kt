/*
 * Groups a protocol name, host and port, with all three kept as plain strings.
 */
package app.network

data class Endpoint(
    val protocolName: String,
    val host: String,
    val port: String,
)
