/*
 * Runs one probe request for the service: an ICMP ping through the system ping binary, a TCP
 * connect, a config test of outbound tags, or a latency probe through a proxy profile. Every run
 * shares one deadline measured with the monotonic clock from construction. checkTimeout is called
 * between steps, so a stop or an expiry turns into ProbeException("timeout"). The socket, process
 * and worker are held in atomic or volatile fields so that stop, called on another thread, can
 * close the socket, kill the process, interrupt the worker and report once. The core-backed tests
 * take a session permit through acquireSlot before running, and report guards the reply so only
 * the first outcome is sent.
 */
package ping2

import probing.BalancerTarget
import probing.Blocked
import probing.ConfigTestTask
import probing.NoMatch
import probing.OutboundTarget
import probing.RouteTarget
import probing.RoutingRules
import probing.TagList
import probing.Unresolved
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import app.dodo.dalnetro.ping.AndroidPingProbeService
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import util.ProbeIo
import ping2.Outbounds as ProbeOutbounds

class PingProbe(@JvmField val service: AndroidPingProbeService, @JvmField val requestId: String, @JvmField val args: Bundle, val replyTo: Messenger, val limit: Int, val timeoutMillis: Int) {
    /**
     * Set only by stop; it makes isExpired true, so every later checkTimeout throws even if time
     * remains.
     */
    @JvmField val stopped = AtomicBoolean(false)
    @JvmField val done = AtomicBoolean(false)
    /**
     * Flipped by report's compareAndSet, so only the first result or failure reaches replyTo.
     */
    val reported = AtomicBoolean(false)
    /**
     * Holds the socket from tcpConnect so stop can close it from another thread, which aborts a
     * blocking connect.
     */
    @JvmField val socket = AtomicReference<Socket?>(null)
    /**
     * Holds the running ping process so stop can kill it through destroyProcess.
     */
    val process = AtomicReference<Process?>(null)
    /**
     * Volatile because stop reads it from another thread and interrupts it when set.
     */
    @Volatile @JvmField var worker: Thread? = null
    /**
     * Set true only after tryAcquire succeeds, so it records whether a session permit is held.
     */
    @JvmField var permitAcquired = false
    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shrink the deadline.
     */
    val startTime = SystemClock.elapsedRealtime()

    val remainingMillis: Int
        get() {
            // Checked first so an expired or stopped probe throws instead of returning a small
            // budget.
            checkTimeout()
            val remaining = timeoutMillis - (SystemClock.elapsedRealtime() - startTime)
            // Floored at 1 so callers never pass 0, which Socket.connect treats as no timeout;
            // with timeoutMillis 5000 and 4200 ms elapsed this gives 800.
            return maxOf(1, remaining.toInt())
        }

    fun checkTimeout() {
        if (isExpired) {
            throw ProbeException("timeout")
        }
    }

    /**
     * Expiry is inclusive: with a 5000 ms timeout, exactly 5000 ms elapsed already counts as
     * expired.
     */
    val isExpired: Boolean
        get() = stopped.get() || (SystemClock.elapsedRealtime() - startTime) >= timeoutMillis

    @Throws(InterruptedException::class)
    fun acquireSlot() {
        // ProbeRunnable takes the permit before the probe runs; the proxy and config tests ask again
        if (permitAcquired) return
        // Waits at most the remaining budget for a permit; if none frees up in time the probe
        // fails as a timeout.
        if (!service.probeSlots.value.tryAcquire(remainingMillis.toLong(), TimeUnit.MILLISECONDS)) {
            throw ProbeException("timeout")
        }
        permitAcquired = true
        // Rechecked because the wait can use up the budget or a stop can arrive while waiting.
        checkTimeout()
    }

    @Throws(UnknownHostException::class)
    fun resolveHost(host: String): Array<InetAddress> {
        // Rejects empty names, names over 253 characters, whitespace and control characters as
        // unsupported before any lookup is made.
        val printable = host.isNotEmpty() && host.length <= 253 && host.none { c -> c.isWhitespace() || c.code < 0x20 }
        if (!printable) {
            throw ProbeException("unsupported")
        }
        // Lookups go through the service's bound network; checkNotNull throws
        // IllegalStateException when none is bound.
        val bound = checkNotNull(service.boundNetwork)
        return bound.getAllByName(host)
    }

    /**
     * Returns the round-trip time in whole milliseconds, at least 1, parsed from one echo reply.
     */
    fun runPing(): Long {
        val deviceName = service.boundInterfaceName ?: throw ProbeException("unavailable")
        // The interface name becomes a command argument, so only these characters, 1 to 64 long,
        // are accepted.
        if (!deviceName.matches(Regex("""[A-Za-z0-9_.:-]{1,64}"""))) {
            throw ProbeException("unavailable")
        }
        val host = args.getString("host") ?: ""
        val address = resolveHost(host).firstOrNull() ?: throw ProbeException("network")
        checkTimeout()
        // A 16-byte address selects ping6. The -W wait rounds the remaining budget up to whole
        // seconds, so 1500 ms gives (1500 + 999) / 1000 = 2. A scope suffix is cut from the
        // address, so "fe80::1%wlan0" becomes "fe80::1".
        val ipv6 = address.address.size == 16
        // -I pins the ping to the service's interface.
        val cmd = arrayOf(
            System.getProperty("dodo.ping.dir", "/system/bin") + if (ipv6) "/ping6" else "/ping",
            "-n", "-c", "1", "-W", ((remainingMillis + 999) / 1000).toString(),
            "-I", deviceName,
            address.hostAddress!!.substringBefore('%'),
        )
        // Stderr is merged into stdout so one bounded read captures everything the binary prints.
        val builder = ProcessBuilder(*cmd).redirectErrorStream(true)
        // The C locale keeps the output in the form the "time=" pattern below expects, with a dot
        // as the decimal point.
        builder.environment()["LC_ALL"] = "C"
        val proc = builder.start()
        // Published before waiting so stop can kill the process mid-run.
        process.set(proc)
        // API 26 and later offer a timed waitFor; older releases poll exitValue, which throws
        // IllegalThreadStateException while the process runs, sleeping at most 25 ms between
        // polls.
        val finished = if (SDK_INT >= 26) proc.waitFor(remainingMillis.toLong(), TimeUnit.MILLISECONDS) else {
            var done = false
            while (true) {
                checkTimeout()
                try { proc.exitValue(); done = true; break } catch (ignored: IllegalThreadStateException) {}
                val delay = remainingMillis
                if (delay <= 0) break
                Thread.sleep(minOf(25, delay).toLong())
            }
            done
        }
        if (!finished) {
            throw ProbeException("timeout")
        }
        // At most 8192 bytes of output are read.
        val output = proc.inputStream.use { s -> ProbeIo.readBounded(s, 8192).toString(StandardCharsets.UTF_8) }
        checkTimeout()
        // A nonzero exit, such as no reply, is reported as a network failure.
        if (proc.exitValue() != 0) {
            throw ProbeException("network")
        }
        // Matches "time=23.9" or "time<1". The value is truncated and floored at 1, so 23.9 gives
        // 23 and 0.4 gives 1.
        val match = Regex("""time[=<]([0-9]+(?:\.[0-9]+)?)""").find(output) ?: throw ProbeException("network")
        return match.groupValues[1].toDouble().toLong().coerceAtLeast(1)
    }

    /**
     * Accepts only a narrow config shape: the four listed top-level keys, an empty inbounds array,
     * a dns object limited to three keys, 1 to 145 outbounds that are all objects with unique
     * non-empty tags, and 1 to 24 distinct requested tags that each name a proxy outbound. Only
     * then does it take a permit and run ConfigTestTask through runCore, which throws if the core
     * returns nothing.
     */
    fun runConfigTest() {
        val testUrlValue = args.getString("testURL") ?: ""
        ProbeIo.validateHttpsUrl(testUrlValue)
        // A missing tag list is rejected rather than treated as empty.
        val keepTags = args.getStringArrayList("tags")?.toList() ?: throw ProbeException("unsupported")
        // Any JSON parse error is reported as unsupported.
        val json = try { JSONObject(ProbeIo.readConfigFd(args)) } catch (e: JSONException) { throw ProbeException("unsupported") }
        val allowedTopLevel = listOf("outbounds", "inbounds", "dns", "log")
        if (json.keys().asSequence().any { k -> k !in allowedTopLevel }) {
            throw ProbeException("unsupported")
        }
        val inbounds = json.opt("inbounds") as? JSONArray
        // A missing or non-array inbounds value fails here too, so the key is required.
        if (inbounds == null || inbounds.length() != 0) {
            throw ProbeException("unsupported")
        }
        val dns = json.opt("dns")
        if (dns != null) {
            if (dns !is JSONObject) {
                throw ProbeException("unsupported")
            }
            val allowedDnsKeys = listOf("servers", "queryStrategy", "hosts")
            if (dns.keys().asSequence().any { k -> k !in allowedDnsKeys }) {
                throw ProbeException("unsupported")
            }
        }
        val outbounds = json.opt("outbounds") as? JSONArray ?: throw ProbeException("unsupported")
        val count = outbounds.length()
        // Rejected unless jsonObjects yields as many entries as the array holds.
        if (count !in 1..145 || outbounds.length() != ProbeOutbounds.jsonObjects(outbounds).size) {
            throw ProbeException("unsupported")
        }
        val protocols = HashMap<String, String?>()
        for (outbound in ProbeOutbounds.jsonObjects(outbounds)) {
            val tag = outbound.opt("tag") as? String
            // Duplicate tags are rejected because the map below keys protocols by tag.
            if (tag == null || tag.isEmpty() || protocols.containsKey(tag)) {
                throw ProbeException("unsupported")
            }
            // A missing or non-string protocol is stored as null, which the tag check below
            // rejects.
            protocols[tag] = outbound.opt("protocol") as? String
        }
        if (keepTags.isEmpty() || keepTags.size > 24 || keepTags.toSet().size != keepTags.size) {
            throw ProbeException("unsupported")
        }
        // every requested tag must name a proxy outbound
        for (tag in keepTags) {
            val protocol = protocols[tag]
            if (protocol == null || ProbeOutbounds.isNonProxyProtocol(protocol)) {
                throw ProbeException("unsupported")
            }
        }
        checkTimeout()
        acquireSlot()
        // getInt gives 0 when the key is absent, which the clamp raises to 1.
        val concurrency = args.getInt("concurrency").coerceIn(1, 16)
        runCore(ConfigTestTask(service, json, keepTags, testUrlValue, this, concurrency))
        checkTimeout()
    }

    /**
     * Chooses candidate outbounds from the expanded profile, optionally narrows them by evaluating
     * routing rules against the test URL's host, then probes them and returns the lowest latency
     * within limit.
     */
    fun runProxyTest(): Long {
        val testUrlValue = args.getString("testURL") ?: ""
        ProbeIo.validateHttpsUrl(testUrlValue)
        val config = ProbeIo.readConfigFd(args)
        checkTimeout()
        val reply = try {
            val remaining = remainingMillis
            // The probe-address call gets at most 10000 ms, or less when less budget remains.
            JSONObject(buildProbeConfig(config, if (remaining > 10000) 10000 else remaining, testUrlValue))
        } catch (e: IllegalArgumentException) { throw ProbeException("unsupported") }
        // An absent "dodoAndroidProbe" object or tag gives an empty string, which triggers the
        // balancer-based selection.
        val outboundTag = (reply.opt("dodoAndroidProbe") as? JSONObject)?.opt("outboundTag") as? String ?: ""
        val outbounds = ProbeOutbounds.jsonObjects(reply.opt("outbounds"))
        var candidates: List<String> = if (outboundTag.isEmpty()) {
            // pick the outbounds selected by the first rule's balancer
            val routing = reply.opt("routing") as? JSONObject
            val balancerTag = ProbeOutbounds.jsonObjects(routing?.opt("rules")).firstOrNull()?.opt("balancerTag") as? String ?: ""
            val balancer = ProbeOutbounds.jsonObjects(routing?.opt("balancers")).firstOrNull { it.opt("tag") == balancerTag }
            val selector = balancer?.opt("selector")
            // A selector may be a comma-separated string or an array; empty entries are dropped
            // because every tag starts with "".
            val prefixes = when (selector) {
                is String -> selector.split(',')
                is JSONArray -> (0 until selector.length()).mapNotNull { selector.opt(it) as? String }
                else -> emptyList()
            }.filter { it.isNotEmpty() }
            // Keeps proxy outbounds whose tag starts with a selector prefix: prefixes ["hk"] with
            // tags "hk-1" and "jp-1" select only "hk-1".
            val selected = outbounds.mapNotNull { outbound ->
                val tag = outbound.opt("tag") as? String
                val protocol = outbound.opt("protocol") as? String
                tag?.takeIf {
                    it.isNotEmpty() && protocol != null && !ProbeOutbounds.isNonProxyProtocol(protocol) &&
                        prefixes.any { prefix -> it.startsWith(prefix) }
                }
            }
            if (selected.isNotEmpty()) {
                // At most 8 candidates are probed.
                selected.take(8)
            } else {
                // With no selected tag, falls back to the first proxy outbound, then to the first
                // outbound's tag if non-empty; the list stays empty if neither exists.
                val fallbackTag = if (outboundTag.isEmpty()) {
                    outbounds.firstNotNullOfOrNull { outbound ->
                        val protocol = outbound.opt("protocol") as? String
                        (outbound.opt("tag") as? String)?.takeIf {
                            it.isNotEmpty() && protocol != null && !ProbeOutbounds.isNonProxyProtocol(protocol)
                        }
                    } ?: (ProbeOutbounds.jsonObjects(reply.opt("outbounds")).firstOrNull()?.opt("tag") as? String)?.takeIf { it.isNotEmpty() }
                } else {
                    outboundTag
                }
                listOfNotNull(fallbackTag)
            }
        } else {
            listOf(outboundTag)
        }
        if (args.getBoolean("ownRouting", false)) {
            // A URL that cannot be parsed gives a null host, so route is null and candidates stay
            // unchanged.
            val testHost = runCatching { URI(testUrlValue).host }.getOrNull()
            val inboundTag = (reply.opt("dodoAndroidProbe") as? JSONObject)?.opt("inboundTag") as? String
            val route = if (testHost != null) {
                val outboundList = RoutingRules.jsonObjects(reply.opt("outbounds"))
                val hostLower = testHost.lowercase(Locale.ROOT)
                val rules = RoutingRules.jsonObjects((reply.opt("routing") as? JSONObject)?.opt("rules"))
                // first rule that would route a TCP HTTPS request to the test host
                val target: RouteTarget = rules.firstNotNullOfOrNull rule@{ rule ->
                    if (inboundTag != null && RoutingRules.stringList(rule.opt("inboundTag"))?.contains(inboundTag) == true) {
                        return@rule null
                    }
                    // Rules with keys outside allowedRuleKeys are skipped, since their conditions
                    // cannot be evaluated here.
                    if (rule.keys().asSequence().any { k -> k !in RoutingRules.allowedRuleKeys }) {
                        return@rule null
                    }
                    val network = rule.opt("network") as? String
                    // "tcp,udp" passes; "udp" alone skips the rule.
                    if (network != null && "tcp" !in network.lowercase(Locale.ROOT).split(',').map { it.trim() }) {
                        return@rule null
                    }
                    val protocols = RoutingRules.stringList(rule.opt("protocol"))?.map { it.lowercase(Locale.ROOT) }
                    if (protocols != null && "http" !in protocols && "tls" !in protocols) {
                        return@rule null
                    }
                    if (rule.has("port")) {
                        val port = rule.opt("port")
                        // A port string is a comma list of single ports or ranges: "80,400-500"
                        // covers 443, while "1000-2000" does not.
                        val coversHttps = if (port is Number) {
                            port.toInt() == 443
                        } else {
                            (port as? String)?.split(',')?.any { part ->
                                val bounds = part.split('-').mapNotNull { it.trim().toIntOrNull() }
                                when (bounds.size) {
                                    1 -> bounds[0] == 443
                                    2 -> 443 <= maxOf(bounds[0], bounds[1]) && bounds[0] <= 443
                                    else -> false
                                }
                            } ?: false
                        }
                        if (!coversHttps) {
                            return@rule null
                        }
                    }
                    val domains = RoutingRules.stringList(rule.opt("domain"))
                    if (domains != null) {
                        val domainMatched = domains.any { pattern ->
                            val lower = pattern.lowercase(Locale.ROOT)
                            when {
                                // Patterns that need external data sets never match.
                                // "domain:example.com" matches "example.com" and "api.example.com"
                                // but not "badexample.com". An invalid regexp counts as no match,
                                // and a plain pattern is a substring test.
                                lower.startsWith("geosite:") || lower.startsWith("ext:") || lower.startsWith("ext-domain:") -> false
                                lower.startsWith("domain:") -> {
                                    val domain = lower.drop(7)
                                    domain.isNotEmpty() && (hostLower == domain || hostLower.endsWith(".$domain"))
                                }
                                lower.startsWith("full:") -> hostLower == lower.drop(5)
                                lower.startsWith("keyword:") -> {
                                    val keyword = lower.drop(8)
                                    keyword.isNotEmpty() && hostLower.contains(keyword)
                                }
                                lower.startsWith("regexp:") -> runCatching { Regex(pattern.drop(7)).containsMatchIn(hostLower) }.getOrDefault(false)
                                lower.startsWith("dotless:") -> false
                                else -> lower.isNotEmpty() && hostLower.contains(lower)
                            }
                        }
                        if (!domainMatched) {
                            return@rule null
                        }
                    } else if (rule.has("domain")) {
                        return@rule null
                    }
                    (rule.opt("outboundTag") as? String)?.takeIf { it.isNotEmpty() }?.let { return@rule OutboundTarget(it) }
                    (rule.opt("balancerTag") as? String)?.takeIf { it.isNotEmpty() }?.let { return@rule BalancerTarget(it) }
                    null
                } ?: ((RoutingRules.jsonObjects(reply.opt("outbounds")).firstOrNull()?.opt("tag") as? String)?.let { OutboundTarget(it) } ?: NoMatch)
                when (target) {
                    is OutboundTarget -> {
                        // A missing, loopback or dns outbound leaves the route unresolved; block
                        // or blackhole fails the probe.
                        val protocol = (outboundList.firstOrNull { it.opt("tag") == target.tag }?.opt("protocol") as? String)?.lowercase(Locale.ROOT)
                        when (protocol) {
                            null, "loopback", "dns" -> Unresolved
                            "block", "blackhole" -> Blocked
                            else -> TagList(listOf(target.tag))
                        }
                    }
                    is BalancerTarget -> {
                        val balancer = RoutingRules.jsonObjects((reply.opt("routing") as? JSONObject)?.opt("balancers"))
                            .firstOrNull { it.opt("tag") == target.tag }
                        // The selector may be a string list or one string.
                        val selectors = RoutingRules.stringList(balancer?.opt("selector"))
                            ?: (balancer?.opt("selector") as? String)?.let { listOf(it) }
                            ?: emptyList()
                        val matched = outboundList.mapNotNull { it.opt("tag") as? String }
                            .filter { tag -> selectors.any { prefix -> prefix.isNotEmpty() && tag.startsWith(prefix) } }
                        if (matched.isNotEmpty()) TagList(matched.take(8)) else Unresolved
                    }
                    NoMatch -> Unresolved
                }
            } else {
                null
            }
            // Only a resolved tag list replaces the candidates; an unresolved route keeps the
            // earlier choice.
            if (route is TagList) {
                candidates = route.tags
            } else if (route == Blocked) {
                throw ProbeException("routing_blocked")
            }
        }
        if (candidates.isEmpty()) {
            throw ProbeException("unsupported_profile")
        }
        acquireSlot()
        val results = runCore(ProxyProbeTask(service, reply, candidates, testUrlValue, this, 0))
        checkTimeout()
        // Picks the lowest latency among results that have one, so {a: 120, b: none, c: 80} picks
        // c. Failing that, it takes the first candidate with any result so its error is reported;
        // with no results at all it fails as a timeout.
        val best = candidates.mapNotNull { tag -> results[tag]?.takeIf { it.latencyMs != null } }
            .minByOrNull { it.latencyMs ?: Int.MAX_VALUE }
            ?: candidates.firstNotNullOfOrNull { results[it] }
            ?: throw ProbeException("timeout")
        val latency = best.latencyMs
        // A latency above limit fails with the error code derived from the result, or "timeout"
        // when it has none.
        if (latency == null || latency > limit) {
            throw ProbeException(ProbeOutbounds.errorCode(best.error ?: "timeout"))
        }
        return latency.toLong()
    }

    /**
     * A ProbeException passes through unchanged; an interrupt or an expired deadline becomes a
     * timeout. Other throwables are recorded by class name, and a null result, from the task or
     * from such a failure, is logged with up to 300 characters of reason and reported as
     * unsupported_profile.
     */
    fun runCore(task: () -> Map<String, ProbeResult>?): Map<String, ProbeResult> {
        var failure: String? = null
        val results = try {
            task()
        } catch (e: ProbeException) {
            throw e
        } catch (e: Throwable) {
            if (e is InterruptedException || isExpired) {
                throw ProbeException("timeout")
            }
            failure = "unavailable (" + e.javaClass.simpleName + ")"
            null
        }
        checkTimeout()
        if (results == null) {
            Log.i("DodoPing", "the core refused a profile: " + (failure ?: service.coreBridge.value.lastError).take(300))
            throw ProbeException("unsupported_profile")
        }
        return results
    }

    @Throws(IOException::class)
    fun tcpConnect(): Long {
        // Timing starts before name resolution, so DNS time is included in the returned duration.
        val host = args.getString("host") ?: ""
        val port = args.getInt("port")
        // getInt gives 0 for a missing port, which this range rejects.
        if (port !in 1..65535) {
            throw ProbeException("unsupported")
        }
        val started = SystemClock.elapsedRealtime()
        val address = resolveHost(host).firstOrNull() ?: throw ProbeException("network")
        checkTimeout()
        // Published before connecting so stop can close it and abort a blocking connect.
        val connected = Socket().also(socket::set)
        // Binding routes the connection over the service's bound network.
        checkNotNull(service.boundNetwork).bindSocket(connected)
        connected.connect(InetSocketAddress(address, port), remainingMillis)
        checkTimeout()
        return SystemClock.elapsedRealtime() - started
    }

    fun report(durationMs: Long?, failReason: String?) {
        if (reported.compareAndSet(false, true)) {
            AndroidPingProbeService.sendResult(replyTo, requestId, durationMs, failReason)
        }
    }

    /** Closes the socket and process, interrupts the worker and reports [reason] once. */
    fun stop(reason: String) {
        // Set first so the worker's next checkTimeout throws once it wakes.
        stopped.set(true)
        try { socket.getAndSet(null)?.close() } catch (ignored: Throwable) {}
        destroyProcess()
        worker?.interrupt()
        ProbeIo.closeConfigFd(args)
        report(null, reason)
        // After 2000 ms the service is asked to release its session if no probe is using it.
        service.mainHandler.postDelayed({ service.releaseSessionIfIdle() }, 2000)
    }

    fun destroyProcess() {
        // getAndSet hands the process to one caller only, so it is never destroyed twice.
        val proc = process.getAndSet(null) ?: return
        try {
            if (SDK_INT >= 26) proc.destroyForcibly() else @Suppress("DEPRECATION") proc.destroy()
        } catch (ignored: Throwable) {
            // Fall back to a plain destroy.
            try { @Suppress("DEPRECATION") proc.destroy() } catch (ignored: Throwable) {}
        }
    }
}
