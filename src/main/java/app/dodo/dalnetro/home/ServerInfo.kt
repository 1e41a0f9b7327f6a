/*
 * Holds one server's display fields, and derives a one-line subtitle from them that leaves out
 * name and address.
 */
package app.dodo.dalnetro.home

data class ServerInfo(
    val name: String,
    val protocol: String?,
    val address: String?,
    val transport: String?,
    val security: String?,
) {
    /**
     * Nulls and empty strings are dropped, so protocol "tcp", transport null and security "tls"
     * give "tcp · tls".
     */
    val subtitle: String
        get() = listOfNotNull(protocol, transport, security).filter { it.isNotEmpty() }.joinToString(" · ")

    override fun toString(): String {
        return "Server(name=$name, protocol=$protocol, address=$address, transport=$transport, security=$security)"
    }
}
