/*
 * The name lookup ProfileMigrator.fetchResponse holds as its payload: every address of a host from
 * the system resolver. Written from that caller.
 */
package network

import java.net.InetAddress

class HostResolver {
    fun lookup(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()
}
