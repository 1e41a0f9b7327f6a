/*
 * Resolves a host name when call runs and returns it paired with the text of every address found,
 * in the order getAllByName gives them. A name that cannot be resolved throws UnknownHostException
 * to the caller.
 */
package app.json

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable

class HostResolver(@JvmField val host: String, @JvmField val kind: Int) : Callable<Pair<String, List<String>>> {
    // Both kinds resolve the same way; the part after '%' (an IPv6 scope id) is dropped.
    @Throws(UnknownHostException::class)
    override fun call(): Pair<String, List<String>> {
        return when (kind) {
            0 -> host to InetAddress.getAllByName(host)
                .mapNotNull {
                    // For example, "fe80::1%wlan0" becomes "fe80::1", and an address whose
                    // hostAddress is null is skipped.
                    it.hostAddress?.substringBefore('%')
                }
                .toList()
            else -> host to InetAddress.getAllByName(host)
                .mapNotNull {
                    it.hostAddress?.substringBefore('%')
                }
                .toList()
        }
    }
}
