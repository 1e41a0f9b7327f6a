/*
 * Holds a peer's IP, port and token; address joins them as ip:port.
 */
package pairing

data class Pairing(val ip: String, val port: Int, val token: String) { val address by lazy { "$ip:$port" } }
