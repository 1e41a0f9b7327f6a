/*
 * Written from its caller (RescueLauncher.dnsResolver): the system resolver a rescue core's hosts
 * are looked up with before the core starts, so the core needs no DNS of its own.
 */
package app.rescue

import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MutablePreferences {
    /**
     * Each host's addresses as the system resolver gives them, within [timeoutMs] in all; a host
     * not resolved in time or not at all maps to an empty list.
     */
    fun systemResolve(hosts: List<String>, timeoutMs: Long): Map<String, List<String>> {
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "rescue-resolve").apply { isDaemon = true } }
        try {
            val lookups = hosts.associateWith { host -> executor.submit<List<String>> { InetAddress.getAllByName(host).mapNotNull { it.hostAddress } } }
            val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            return lookups.mapValues { (_, lookup) ->
                runCatching { lookup.get((end - System.nanoTime()).coerceAtLeast(0L), TimeUnit.NANOSECONDS) }.getOrDefault(emptyList())
            }
        } finally {
            executor.shutdownNow()
        }
    }
}
