/*
 * Service-bound host resolver handed to the probe core (XrayProbe.resolver). Kind 3: the
 * AndroidPingProbeService; names are looked up on its bound network, all at once, and a name not
 * answered within the timeout is left out of the result.
 */
package lambdas

import app.dodo.dalnetro.ping.AndroidPingProbeService
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ContextCallback(val kind: Int, val target: Any) {
    fun resolve(hosts: List<String>, timeoutMs: Long): Map<String, List<String>> {
        if (hosts.isEmpty()) return emptyMap()
        val service = target as AndroidPingProbeService
        val network = service.boundNetwork
        val pool = Executors.newFixedThreadPool(minOf(8, hosts.size))
        try {
            val futures = hosts.associateWith { host ->
                pool.submit(Callable {
                    (network?.getAllByName(host) ?: InetAddress.getAllByName(host)).mapNotNull { it.hostAddress }
                })
            }
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            val resolved = LinkedHashMap<String, List<String>>()
            for ((host, future) in futures) {
                val left = deadline - System.nanoTime()
                runCatching { future.get(maxOf(0L, left), TimeUnit.NANOSECONDS) }.getOrNull()?.let { resolved[host] = it }
            }
            return resolved
        } finally {
            pool.shutdownNow()
        }
    }
}
