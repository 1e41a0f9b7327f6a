/*
 * Builds a probe-only copy of an Xray config, starts one native core on it and measures every
 * requested outbound tag through that core. probeAddresses first swaps the inbounds for a single
 * TUN inbound and drops routing, DNS, logging and observatory sections. It then gathers addresses
 * for the outbound hosts from static dns.hosts entries, falling back to the resolver, and writes
 * them back as the only DNS hosts. After validation it opens and starts the core and hands it to
 * runProbes. runProbes fans the tags out over a fixed pool, shares one lock, result map and stop
 * flag with every task, and always closes the core afterwards.
 */
package ping2

import lambdas.ContextAction
import lambdas.ContextCallback
import app.dodo.dalnetro.core.RustXrayNative
import app.json.ConfigJsonUtils
import app.json.NamedThreadFactory
import app.json.XrayCore
import app.json.XrayProfileOpener
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Starts one Xray core with a TUN probe inbound and checks every candidate tag through it.
 */
class XrayProbe(
    val config: ContextAction,
    val resolver: ContextCallback,
) {

    /**
     * The error of the last failed `probeAddresses` call.
     */
    @Volatile var lastError: String = ""

    /**
     * Runs the check of [tags]. Returns null when the core could not be prepared or started (the reason is
     * left in [lastError]) and an empty map when there is nothing to probe or [clock] asks to stop.
     */
    fun probeAddresses(
        configJson: JSONObject,
        tags: List<String>,
        testUrl: String,
        budgetMs: Int,
        concurrency: Int,
        clock: () -> Boolean,
        loader: ((Outcome) -> Boolean)? = null,
        listener: ((String, Outcome) -> Unit)? = null,
    ): Map<String, Outcome>? {
        // Nothing to probe, or no time to do it, is not an error, so lastError stays untouched and
        // the result is empty rather than null.
        if (tags.isEmpty() || budgetMs <= 0) return emptyMap()
        if (RustXrayNative.loadError != null) {
            lastError = "new core unavailable"
            return null
        }
        // Enabled before any config work, so it is already set whether the call later fails, stops
        // early or runs probes.
        RustXrayNative.nativeSetProbeRoundTrip(true)

        // The probe copy gets a single TUN inbound instead of the configured ones.
        val xrayCfg = ConfigJsonUtils.deepCopy(configJson) as JSONObject
        xrayCfg.put(
            "inbounds", JSONArray().put(
                JSONObject()
                    .put("tag", "dodo-probe-in")
                    .put("protocol", "tun")
                    .put("listen", "127.0.0.1")
                    .put("port", 0)
                    .put("settings", JSONObject())
            )
        )

        // Sections the probe config does not keep.
        listOf("routing", "observatory", "burstObservatory", "log", "dodoAndroidProbe", "dns")
            .forEach(xrayCfg::remove)

        // The outbound hosts are read after the inbound swap and section removal, and every later
        // step keys on these same strings.
        val originalTags = ConfigJsonUtils.outboundHosts(xrayCfg)

        // Static dns.hosts entries of the original config that map a host to usable addresses.
        val originalHosts = (configJson.opt("dns") as? JSONObject)?.opt("hosts") as? JSONObject
        val rawHosts = originalHosts?.let { hosts ->
            buildMap<String, List<String>> {
                for (domain in hosts.keys()) {
                    // Keys are compared in lowercase without a leading "full:", so
                    // "Full:Example.com" becomes "example.com".
                    val key = domain.lowercase().removePrefix("full:")
                    // Empty keys and keys that still contain a colon are skipped.
                    if (key.isEmpty() || key.contains(':')) continue
                    val raw = hosts.opt(domain)
                    val candidates = when (raw) {
                        is String -> listOf(raw)
                        is JSONArray -> (0 until raw.length()).mapNotNull {
                            raw.opt(it) as? String
                        }
                        else -> emptyList()
                    }.filter(ConfigJsonUtils::isIpAddress)
                    // After lowercasing, two keys can collide, and putIfAbsent keeps the first one
                    // met and ignores later ones.
                    if (candidates.isNotEmpty()) putIfAbsent(key, candidates)
                }
            }
        } ?: emptyMap()
        val resolved = rawHosts.toMutableMap()
        // Hosts already given static addresses are not sent to the resolver.
        val toResolve = originalTags.filter { it !in resolved }
        if (toResolve.isNotEmpty()) {
            // Half the budget, kept between 0.5 and 2.5 seconds.
            val resolveTimeout = minOf(
                2_500L, maxOf(500L, budgetMs.toLong() / 2)
            )
            // At most 64 hosts are resolved, and the rest stay unresolved. Timeout examples: a
            // budget of 3000 ms gives 1500 ms, 800 ms is raised to 500 ms and 8000 ms is capped at
            // 2500 ms.
            resolver.resolve(toResolve.take(64), resolveTimeout).forEach { (domain, ips) ->
                // Scope ids dropped, duplicates removed, IPv4 before IPv6, at most four addresses.
                val usable = ips.map { it.substringBefore('%', it) }.filter { it.isNotEmpty() }.distinct()
                val ordered = (usable.filter { !it.contains(':') } + usable.filter { it.contains(':') })
                    .take(4)
                // A resolver answer with no usable address leaves the host out, so it counts as
                // unresolved below.
                if (ordered.isNotEmpty()) resolved[domain] = ordered
            }
        }
        // Checked once after resolution, which can take up to 2.5 s, so a stop request returns
        // before any core is built.
        if (clock()) return emptyMap()

        // Counted before the hosts object is built and handed to CoreAction together with the host
        // list.
        val unresolved = originalTags.count { it !in resolved }
        val hosts = JSONObject()
        originalTags.forEach { tag ->
            resolved[tag]?.takeIf { it.isNotEmpty() }?.let {
                hosts.put(
                    tag,
                    JSONArray(it)
                )
            }
        }
        // With no address at all, the config carries no dns section, because the original one was
        // already removed above.
        if (hosts.length() == 0) {
            xrayCfg.remove("dns")
        } else {
            xrayCfg.put("dns", JSONObject().put("hosts", hosts))
        }
        ConfigJsonUtils.normalize(xrayCfg)

        // The third slot of the result holds errors, and any error aborts the call. The second
        // slot is extended with what normalizeOutboundConfig returns for the first slot, which is
        // the config that gets opened.
        val xrayParts = ConfigJsonUtils.validate(xrayCfg)
        xrayParts.second.addAll(ConfigJsonUtils.normalizeOutboundConfig(xrayParts.first))
        if (xrayParts.third.isNotEmpty()) {
            lastError = xrayParts.third.joinToString("; ").replace("the Rust core", "the new core")
            return null
        }
        val xrayCore = try {
            XrayProfileOpener.openProfile(
                xrayParts.first,
                CoreAction(this, originalTags, unresolved),
            ).core
        } catch (e: Throwable) {
            // An exception without a message is reported by its class name.
            lastError = (e.message ?: e.javaClass.simpleName).replace("Rust", "new")
            return null
        }
        try {
            xrayCore.start()
        } catch (e: Throwable) {
            // The finally block closes the core even if building the message throws.
            try {
                lastError = "start: ${e.message ?: "unknown"}"
            } finally {
                xrayCore.close()
            }
            return null
        }
        // The core is closed whether the probes return, are interrupted or throw.
        return try {
            runProbes(xrayCore, tags, testUrl, budgetMs, concurrency, clock, loader, listener)
        } finally {
            xrayCore.close()
        }
    }

    companion object {
        @JvmStatic
        fun runProbes(
            xrayCore: XrayCore,
            tags: List<String>,
            testUrl: String,
            budgetMs: Int,
            concurrency: Int,
            clock: () -> Boolean,
            onResult: ((Outcome) -> Boolean)?,
            callback: ((String, Outcome) -> Unit)?,
        ): LinkedHashMap<String, Outcome> {
            val lock = Any()
            val results = LinkedHashMap<String, Outcome>()
            val stopped = Ref.BooleanRef()

            // Pool size example: concurrency 32 with 5 tags gives min(16, 5) = 5 threads, and
            // concurrency 0 counts as 1. The method expects at least one tag, because a fixed pool
            // of zero threads is rejected.
            val pool = Executors.newFixedThreadPool(
                min(Math.min(MAX_PARALLEL, max(1, concurrency)), tags.size), NamedThreadFactory(10)
            )
            try {
                val futures = ArrayList<Future<*>>(tags.size)
                tags.forEach { tag ->
                    futures.add(
                        pool.submit(
                            CoreRunnable(
                                lock,
                                clock,
                                xrayCore,
                                testUrl,
                                budgetMs,
                                tag,
                                callback,
                                stopped,
                                results,
                                onResult,
                            )
                        )
                    )
                }

                // Futures are awaited in submission order, each polled every 50 ms, so a stop
                // request is noticed within about 50 ms of a poll.
                futures.forEach { f ->
                    while (true) {
                        try {
                            f.get(50, TimeUnit.MILLISECONDS)
                            break
                        } catch (e: TimeoutException) {
                            // Cancel the running probes once, the first time a stop is requested.
                            if (clock() && !synchronized(lock) {
                                    // The flag is swapped under the shared lock, and its old value
                                    // decides the call. Only the poll that first sets it calls
                                    // cancelProbes, and later timeouts keep waiting for the
                                    // cancelled tasks.
                                    val was = stopped.element
                                    stopped.element = true
                                    was
                                }) xrayCore.cancelProbes()
                        } catch (e: ExecutionException) {
                            // A task that threw is skipped, and no entry for it is added here.
                            break
                        } catch (e: InterruptedException) {
                            synchronized(lock) { stopped.element = true }
                            xrayCore.cancelProbes()
                            Thread.currentThread().interrupt()
                            // The interrupt flag is restored for the caller, and whatever results
                            // exist so far are returned.
                            return synchronized(lock) { LinkedHashMap(results) }
                        }
                    }
                }
            } finally {
                // Interrupts any tasks still running once waiting ends, by completion,
                // interruption or exception.
                pool.shutdownNow()
            }
            // A copy taken under the same lock given to every task, so the caller never shares the
            // live map.
            return synchronized(lock) { LinkedHashMap(results) }
        }

        private const val MAX_PARALLEL = 16
    }
}
