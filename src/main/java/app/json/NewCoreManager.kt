/*
 * Prepares and runs the native core: a companion builder turns a runtime JSON config into a
 * [ServerConfig], and a second companion function starts a core from a JSON config and wraps it in
 * a manager instance. Building the config resolves server names, falls back to a shared on-disk
 * address cache, writes the addresses into dns.hosts and rebuilds the inbounds around one loopback
 * TUN inbound. Starting picks a memory profile, opens the core, and on success registers a network
 * callback on a private handler thread. That thread carries the stats report task and is needed by
 * startStatsPolling. stop() undoes this in reverse order and closes the core last.
 */
package app.json

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import app.dodo.dalnetro.core.RustSocketProtector
import app.dodo.dalnetro.core.RustXrayNative

import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoTunMtu

import app.network.NetworkMonitor

import app.tasks.NetworkPlanScheduler

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Lifecycle of the Rust core instance. */
class NewCoreManager(
    val context: Context,
    val core: XrayCore,
) {

    /** One line of tunnel counters, followed by the core's recent open errors. */
    fun describeStats(): String {
        // When tunStats() is null the result is "not running" and the core lock is never taken.
        val s = core.tunStats() ?: return "not running"
        var recent: List<String> = emptyList()
        core.lock.read {
            // The recent errors are read under the read lock, only while the handle is non-zero
            // and the core runs; a failing native call leaves the list empty.
            if (core.handle != 0L && core.running) {
                runCatching { RustXrayNative.nativeRecentOpenErrors(core.handle) }
                    .getOrNull()
                    ?.let { report -> recent = report.split('\n').filter { !it.isBlank() } }
            }
        }
        // For errors "a" and "b" the suffix is "; a; b"; with none the counter line ends after the
        // I/O error count.
        val recentSuffix = if (recent.isEmpty()) "" else
            "; " + recent.joinToString("; ")
        return "flows tcp=${s.activeTcpFlows} udp=${s.activeUdpFlows}; " +
            "tcp opens=${s.tcpOpens} errors=${s.tcpOpenErrors}; " +
            "udp opens=${s.udpOpens} errors=${s.udpOpenErrors}; " +
            "read=${s.downloadBytes} written=${s.uploadBytes}; " +
            "dropped=${s.droppedPackets}; " +
            "tun packets in=${s.inboundPackets} out=${s.outboundPackets} " +
            "loop exits r=${s.tunReadLoopExits} w=${s.tunWriteLoopExits} " +
            "io errors=${s.tunTransientIoErrors}$recentSuffix"
    }

    /**
     * Volatile so that a poller set or cleared on one thread is seen by the others.
     */
    @Volatile
    private var statsPoller: NetworkPlanScheduler? = null

    /** The poller, as NetworkChangeCallback names it: told of each network change. */
    val networkListener: NetworkPlanScheduler? get() = statsPoller

    /**
     * Set only by start, and only after callback registration succeeded; stop() reads it to
     * unregister.
     */
    private var networkCallback: NetworkChangeCallback? = null

    /**
     * Owns the looper behind the network callback, the stats report task and the poller's handler;
     * null when registration never succeeded.
     */
    private var networkThread: HandlerThread? = null

    fun startStatsPolling(key: String) {
        // Without the network thread, polling silently never starts; while a poller exists,
        // further calls do nothing.
        val thread = networkThread ?: return
        if (statsPoller != null) return
        val poller = NetworkPlanScheduler(context, key, Handler(thread.looper))
        statsPoller = poller
        // The network type is detected on the calling thread, but the poller starts on the network
        // thread.
        val kind = NetworkMonitor.detectNetworkType(context)
        poller.handler.post { poller.start(kind) }
    }

    /** Probes [url] through the core with a 10 s timeout; -1 on failure. */
    fun measureLatency(url: String): Long =
        runCatching { core.probe(10_000L, url, null).delayMs ?: -1L }
            .getOrElse { ex ->
                Log.w(TAG, "probe failed: ${ex.message}")
                -1L
            }

    fun stop() {
        // The poller's stop is posted before the thread quits; quitSafely still runs messages that
        // are already due, so this stop runs first.
        statsPoller?.let { p ->
            p.handler.post { p.stop() }
        }
        statsPoller = null
        val callback = networkCallback
        if (callback != null) {
            // A failure to unregister is ignored so that teardown always goes on to close the
            // core.
            runCatching {
                context.getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(callback)
            }
        }
        networkCallback = null
        networkThread?.quitSafely()
        networkThread = null
        // Final counters are logged before close(), because describeStats needs a live handle.
        if (core.running) {
            Log.i(TAG, "stopping: ${describeStats()}")
        }
        core.close()
    }

    companion object {
        private const val TAG = "DodoNewCore"

        /**
         * Looks the server names up side by side (HostResolver), each for up to 5 s, and gives
         * the addresses of those that resolved; a name that fails is left out.
         */
        private fun resolve(names: Collection<String>): Map<String, List<String>> {
            val pool = Executors.newFixedThreadPool(names.size.coerceIn(1, 8))
            try {
                val lookups = names.map { pool.submit(HostResolver(it, 0)) }
                val found = LinkedHashMap<String, List<String>>()
                for (lookup in lookups) {
                    runCatching { lookup.get(5, TimeUnit.SECONDS) }.getOrNull()
                        ?.takeIf { it.second.isNotEmpty() }
                        ?.let { (name, addresses) -> found[name] = addresses }
                }
                return found
            } finally {
                pool.shutdownNow()
            }
        }

        /**
         * Gives the Rust core an address for every server name and prepares
         * the rest of the config for it. The returned [ServerConfig] carries
         * the adapted config, the MTU and the list of adaptations made.
         */
        @JvmStatic
        fun buildRuntimeConfig(runtimeJson: String, extraInboundJson: String?): ServerConfig {
            // The MTU is read from the unmodified runtime JSON, before any adaptation.
            val mtu = DodoTunMtu.fromConfiguration(runtimeJson)
            val top = JSONObject(runtimeJson)

            val serverDomains = ConfigJsonUtils.serverAddresses(top)
            // IP addresses the config itself maps in dns.hosts, by lower-case
            // name without the "full:" prefix.
            val configHosts: Map<String, List<String>> =
                ((top.opt("dns") as? JSONObject)?.opt("hosts") as? JSONObject)?.let { hosts ->
                    val pinned = HashMap<String, List<String>>()
                    // Keys are lower-cased before the prefix is removed, so "FULL:Example.com"
                    // becomes "example.com"; keys still holding a colon after that are skipped.
                    for (key in hosts.keys()) {
                        val name = key.lowercase(Locale.ROOT).removePrefix("full:")
                        if (name.contains(':')) continue
                        // A value may be one string or an array; non-strings and non-IP entries
                        // are dropped, and a name left with no address is not pinned.
                        val values = when (val value = hosts.opt(key)) {
                            is String -> listOf(value)
                            is JSONArray -> (0 until value.length()).mapNotNull { value.opt(it) as? String }
                            else -> emptyList()
                        }
                        val addresses = values.filter { ConfigJsonUtils.isIpLiteral(it) }
                        if (addresses.isNotEmpty()) pinned[name] = addresses
                    }
                    pinned
                } ?: emptyMap()

            // A server the config maps itself skips the lookup.
            val resolved = LinkedHashMap<String, List<String>>()
            // Names mapped by the config are used as they are and never enter the address cache.
            for (domain in serverDomains) {
                configHosts[domain]?.let { resolved[domain] = it }
            }
            val unpinned = serverDomains - resolved.keys
            var fetched: Map<String, List<String>> = emptyMap()
            // Only an entirely empty result triggers the single retry after 500 ms, which blocks
            // the caller; a partial result is kept as it is.
            if (unpinned.isNotEmpty()) {
                fetched = resolve(unpinned)
                if (fetched.isEmpty()) {
                    // One retry after a short pause when nothing resolved.
                    Thread.sleep(500L)
                    fetched = resolve(unpinned)
                }
            }
            resolved.putAll(fetched)

            var rescued = 0
            // All cache reads and writes happen under the lock on the shared entries map.
            synchronized(AddressCache.entries) {
                val wallClockMillis = AddressCache.clock()
                var memoryUpdated = false
                // Only freshly resolved names are stored, with at most 16 addresses each; a name
                // counts as changed only when its list differs from the cached one.
                for ((domain, addresses) in fetched) {
                    if (addresses.isEmpty()) continue
                    val capped = addresses.take(16)
                    val previous = AddressCache.entries.remove(domain)
                    if (previous?.entries != capped) memoryUpdated = true
                    AddressCache.entries[domain] = TimedList(wallClockMillis, capped)
                }
                // trim() is evaluated first, so it runs on every build, and the cache is saved
                // when trimming or an update changed anything.
                if (AddressCache.trim() || memoryUpdated) AddressCache.save()
                // Names the lookup missed fall back to addresses cached
                // within the last 14 days.
                for (domain in unpinned) {
                    // 1_209_600_000 ms is 14 days; a negative age, from a clock that moved back,
                    // rejects the entry as well.
                    if (!resolved[domain].isNullOrEmpty()) continue
                    val cached = AddressCache.entries[domain]?.takeIf {
                        val age = wallClockMillis - it.timeMillis
                        age >= 0L && age < 1_209_600_000L
                    }?.entries as List<String>?
                    if (cached != null) {
                        resolved[domain] = cached
                        rescued++
                    }
                }
            }

            if (rescued > 0) {
                Log.i(TAG, "server addresses from the last good lookup: " +
                    "$rescued of ${serverDomains.size}")
            }
            // Building fails only when every server name is still missing: with 3 servers and 1
            // resolved, it logs "2 of 3" and continues. With no server names at all, nothing is
            // missing and nothing is thrown.
            val stillMissing = serverDomains.count { resolved[it].isNullOrEmpty() }
            if (stillMissing > 0 && stillMissing == serverDomains.size) {
                throw IllegalStateException(
                    "server name did not resolve ($stillMissing of ${serverDomains.size})",
                )
            }
            if (stillMissing > 0) {
                Log.i(TAG, "server names not resolved: $stillMissing of ${serverDomains.size}; " +
                    "those servers stay unreachable")
            }
            val extraInbound = extraInboundJson?.let { JSONObject(it) }
            // The deep copy keeps [top] intact; the loopback inbound is later looked up in it
            // after configNode's inbounds have been replaced.
            val configNode = ConfigJsonUtils.deepCopy(top) as JSONObject
            val originalInbounds = ConfigJsonUtils.objectList(configNode.opt("inbounds")).orEmpty()
            // The first inbound whose protocol is "tun" in any letter case supplies the tag and
            // sniffing; without one, the tag is "tun".
            val originalAppTunnel = originalInbounds
                .find { inbound ->
                    (inbound.opt("protocol") as? String)
                        ?.lowercase(Locale.ROOT) == "tun"
                }
            val tunTag = (originalAppTunnel?.opt("tag") as? String)
                ?: "tun"

            // Only the tag and sniffing of the original TUN inbound are kept.
            val tunInbound = JSONObject()
                .put("tag", tunTag)
                .put("protocol", "tun")
                .put("listen", "127.0.0.1")
                .put("port", 0)
                .put("settings", JSONObject())
                .also { inbound ->
                    if (originalAppTunnel?.has("sniffing") == true) {
                        inbound.put(
                            "sniffing",
                            ConfigJsonUtils.deepCopy(originalAppTunnel.opt("sniffing")),
                        )
                    }
                }
            // All original inbounds are replaced here; how many were dropped is reported after
            // adaptation.
            configNode.put("inbounds", JSONArray().put(tunInbound))

            // An extra inbound with a tag rides next to the TUN inbound and
            // joins every routing rule that matches the TUN inbound.
            val extraCopy = extraInbound?.let { ConfigJsonUtils.deepCopy(it) as JSONObject }
            val extraTag = extraCopy?.opt("tag") as? String
            // An extra inbound without a string tag is dropped entirely and no rule is touched.
            if (extraCopy != null && extraTag != null) {
                if (originalAppTunnel?.has("sniffing") == true) {
                    extraCopy.put(
                        "sniffing",
                        ConfigJsonUtils.deepCopy(originalAppTunnel.opt("sniffing")),
                    )
                }
                configNode.put("inbounds", JSONArray().put(tunInbound).put(extraCopy))
                val tunInboundTag = tunInbound.opt("tag") as? String ?: ""
                val routing = configNode.opt("routing") as? JSONObject
                val rules = routing?.let { ConfigJsonUtils.objectList(it.opt("rules")) }
                if (rules != null) {
                    for (rule in rules) {
                        // inboundTag may be an array or a single string and is written back as an
                        // array: ["tun"] with extra tag "socks-in" becomes ["tun","socks-in"].
                        // Rules that do not name the TUN tag stay unchanged.
                        val tags = ConfigJsonUtils.stringList(rule.opt("inboundTag"))
                            ?: (rule.opt("inboundTag") as? String)?.let { listOf(it) }
                            ?: emptyList()
                        if (tags.contains(tunInboundTag) && !tags.contains(extraTag)) {
                            rule.put("inboundTag", JSONArray(tags + extraTag))
                        }
                    }
                }
            }

            // Every address found goes into dns.hosts unless the config
            // already maps that name.
            if (resolved.isNotEmpty()) {
                // dns and hosts are created when absent; the has() check matches the exact key, so
                // only a name stored exactly as given is left unchanged.
                val dns = configNode.opt("dns") as? JSONObject ?: JSONObject()
                val hosts = dns.opt("hosts") as? JSONObject ?: JSONObject()
                for ((domain, addresses) in resolved) {
                    if (!hosts.has(domain) && addresses.isNotEmpty()) {
                        hosts.put(domain, JSONArray(addresses))
                    }
                }
                dns.put("hosts", hosts)
                configNode.put("dns", dns)
            }

            // Address families are chosen before adaptForNewCore runs, and the switch count is
            // added to the adaptations it returns.
            val addressFamilySwitched = ConfigJsonUtils.chooseAddressFamilies(configNode)
            val (adaptedConfig, adaptations, rejected) = ConfigJsonUtils.adaptForNewCore(configNode)
            if (addressFamilySwitched > 0) {
                adaptations.add(
                    "server address family chosen for $addressFamilySwitched name(s)",
                )
            }
            // For 3 original inbounds of which one is TUN, this reports "removed 2"; without a TUN
            // inbound, all of them count.
            val extraInbounds = originalInbounds.size -
                if (originalAppTunnel != null) 1 else 0
            if (extraInbounds > 0) {
                adaptations.add("removed $extraInbounds extra local inbound(s)")
            }
            adaptations.addAll(ConfigJsonUtils.normalizeOutboundConfig(adaptedConfig))

            // The app's own loopback SOCKS inbound is carried over unchanged.
            val topInbounds = top.opt("inbounds") as? JSONArray
            if (topInbounds != null) {
                val originalLoopback = (0 until topInbounds.length())
                    .mapNotNull { topInbounds.opt(it) as? JSONObject }
                    .find { inbound ->
                        inbound.optString("tag") == "dodo-app-tunnel" &&
                            inbound.optString("protocol").equals("socks", ignoreCase = true) &&
                            inbound.optString("listen") == "127.0.0.1"
                    }
                originalLoopback?.let { inbound ->
                    val targetInbounds = (adaptedConfig.opt("inbounds") as? JSONArray)
                        ?: JSONArray().also { adaptedConfig.put("inbounds", it) }
                    targetInbounds.put(JSONObject(inbound.toString()))
                    adaptations.add("kept the app's loopback inbound")
                }
            }

            // Rejections are checked only after all adaptation work, and every rejected item
            // appears in the message.
            if (rejected.isNotEmpty()) {
                throw IllegalStateException(
                    "profile is not supported by the new core: " +
                        rejected.joinToString("; ") { it.render() },
                )
            }
            if (adaptations.isNotEmpty()) {
                Log.i(TAG, "adapted config: " + adaptations.joinToString(", "))
            }
            Log.i(TAG, "prepared: ${serverDomains.size} server " +
                "name(s) pinned, MTU $mtu")
            return ServerConfig(adaptedConfig.toString(), mtu, adaptations)
        }

        /**
         * Starts a core from [json] on [tunFd] and returns a manager that owns it. If the core
         * fails to start it is closed and an IllegalStateException is thrown. A failure to
         * register the network callback only leaves the manager without a network thread.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun start(
            context: Context,
            json: String,
            tunFd: Int,
            mtu: Int,
            geodataDirectory: String,
            protector: RustSocketProtector?,
        ): NewCoreManager {
            if (RustXrayNative.loadError != null) {
                throw IllegalStateException("new core unavailable: ${RustXrayNative.loadError}")
            }
            // Profile 3 on low-RAM devices or up to about 3.4 GB of memory, 1 otherwise.
            val activityManager = context.getSystemService(ActivityManager::class.java)
            // 3_400_000_000 bytes: a 3 GB device gets profile 3, an 8 GB device that is not
            // low-RAM gets 1, and without an ActivityManager the profile is 1.
            val profile = if (activityManager != null) {
                val info = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(info)
                if (activityManager.isLowRamDevice || info.totalMem <= 3_400_000_000L) 3 else 1
            } else {
                1
            }
            val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Debug logging only in debuggable builds with the flag file present.
            val logDir = File(context.filesDir, "rust-core-logs")
                .takeIf { debuggable && File(context.filesDir, "rust-core-debug-log").isFile }
            val config = JSONObject(json)
            if (logDir != null) {
                logDir.mkdirs()
                // This replaces any "log" object in the config.
                config.put(
                    "log",
                    JSONObject().put("loglevel", "debug").put("access", "").put("error", ""),
                )
            }
            val (core, startupNotes) = XrayProfileOpener.openProfile(
                config,
                XrayConfigApplier(geodataDirectory, profile, mtu, protector, tunFd, logDir),
            )
            for (note in startupNotes) {
                Log.i(TAG, note)
            }
            // Config warnings are read under the write lock before start, and only the first 2000
            // characters are logged.
            val configWarnings = core.lock.write {
                RustXrayNative.nativeConfigWarnings(core.requireHandle())
            }
            configWarnings.takeUnless { it.isBlank() }?.let {
                Log.w(TAG, "config warnings: " + it.take(2000))
            }
            try {
                core.start()
            } catch (e: Throwable) {
                // The core is closed before the exception is rethrown, so a failed start leaves no
                // open instance; only the original message is carried over.
                core.close()
                throw IllegalStateException("the new core did not start: ${e.message}")
            }
            Log.i(TAG, "started (ABI ${RustXrayNative.nativeAbiVersion()}, profile $profile, MTU $mtu)")
            // The manager keeps the application context, so it does not hold on to the caller's
            // context.
            val appContext = context.applicationContext
            val manager = NewCoreManager(appContext, core)
            val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
            if (connectivityManager != null) {
                val thread = HandlerThread("dodo-rust-network")
                thread.start()
                val callback = NetworkChangeCallback(manager, Ref.ObjectRef<Network?>())
                val handler = Handler(thread.looper)
                val appDebuggable =
                    (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                // The first stats report runs 10 s after start, on the network thread.
                handler.postDelayed(
                    HealthRunnable(manager, appDebuggable, Ref.BooleanRef(), handler),
                    10_000L,
                )
                runCatching {
                    when {
                        // On API 31 and later the callback follows the best network with internet
                        // access that is not a VPN. API 26 to 30 use the default network with this
                        // handler; older versions register without a handler.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                            connectivityManager.registerBestMatchingNetworkCallback(
                                NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                    .build(),
                                callback,
                                handler,
                            )
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                            connectivityManager.registerDefaultNetworkCallback(callback, handler)
                        else -> connectivityManager.registerDefaultNetworkCallback(callback)
                    }
                    // These fields are set only after registration succeeds; on failure the thread
                    // is quit and the manager keeps no thread or callback.
                    manager.networkThread = thread
                    manager.networkCallback = callback
                }.onFailure { e ->
                    thread.quitSafely()
                    Log.w(TAG, "network changes are not observed: ${e.message}")
                }
            }
            return manager
        }
    }
}
