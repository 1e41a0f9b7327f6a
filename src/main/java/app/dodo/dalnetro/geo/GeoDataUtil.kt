/*
 * Orchestrates geo rule data for stored subscriptions and builds the final V2Ray configuration
 * that uses it. Stored subscription records are re-parsed strictly, and a per-subscription scope
 * key is derived from the geo URLs in the provider profile; that key selects provider-specific geo
 * files in a lazily created repository. When a bootstrap directive is present,
 * buildV2RayConfigContent first pins every outbound host name to addresses fetched over
 * DNS-over-HTTPS from a fixed resolver IP, writes them into dns.hosts, and then patches geo file
 * references into the config. Subscriptions without a scope feed a shared data store or fall back
 * to a bundled catalog. The store, repository and scheduler singletons are created once under this
 * object's monitor, and the scheduler is wired back to the update and stale-scope routines here.
 */
package app.dodo.dalnetro.geo

import android.content.Context
import bridge.NativeStore
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoProviderGeoDataStore
import doh.ResolverUrls
import geodata.GeoConfigPatcher
import geodata.GeoFile
import json.JsonReader
import links.SubscriptionLinks
import profiles.ProfileStoreHolder
import provider.ProviderEntryBuilder
import provider.ProviderProfile
import provider.ProviderProfileParser
import provider.ProviderProfileStore
import storage.SubscriptionStorage
import subscription.AddressUtil
import subscription.ConfigException
import subscription.JsonMaps
import subscription.SubscriptionCodec
import timing.Deadline
import urls.UrlSanitizer
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only static helpers. Shared mutable state lives in the singleton fields of GeoDataStore,
 * ProviderGeoRepository and GeoScheduler, plus GeoUpdateTracker, which the getters at the end
 * create or reference.
 */
object GeoDataUtil {

    /**
     * Returns null both when the profile defines no geo URLs and when any step throws, such as an
     * id longer than 128 characters or an unparsable URL, because runCatching turns every failure
     * into null. Callers cannot tell "no scope" from "broken scope".
     */
    @JvmStatic
    fun subscriptionScopeKey(context: Context, subscriptionId: String): String? =
        runCatching {
            val profile = ProfileStoreHolder.get(context).getProfile(subscriptionId)
            val (primaryUrl, geositeUrl) = readGeoUrls(profile?.settings)
            computeScopeKey(subscriptionId, primaryUrl, geositeUrl)
        }.getOrNull()

    /**
     * Gathers only the primary file entries of every stored subscription, not its extra files.
     * Each record is re-serialized and re-parsed, and a record that fails to parse or decode adds
     * nothing instead of aborting the whole scan.
     */
    @JvmStatic
    fun collectSubscriptionEntries(context: Context): ArrayList<Any?> {
        val subscriptions = SubscriptionStorage(context, 0).readAll()
        val entries = ArrayList<Any?>()
        for (item in subscriptions) {
            // The cast runs outside runCatching, so a stored element that is not a JSONObject
            // throws out of the method rather than being skipped.
            val obj = item as JSONObject
            val files = runCatching {
                val text = obj.toString()
                val reader = JsonReader(text, 2)
                reader.skipWhitespace()
                val value = reader.readValue(0)
                reader.skipWhitespace()
                // After one value and any trailing whitespace, the reader must sit exactly at the
                // end of the text. Trailing content such as a second object makes JsonReader.fail
                // throw, and the record is then skipped.
                if (reader.position != text.length) JsonReader.fail()
                SubscriptionCodec.fromMap(value as Map<String, Any?>).primaryFiles.values
            }.getOrDefault(emptyList())
            entries.addAll(files)
        }
        return entries
    }

    /**
     * The first element is what callers treat as the primary file URL and the second comes from
     * Geositeurl. A null settings map, a missing key or any non-String value yields null for that
     * element instead of throwing.
     */
    @JvmStatic
    fun readGeoUrls(settings: Map<*, *>?): Pair<String?, String?> =
        (settings?.get("") as? String) to
            (settings?.get("Geositeurl") as? String)

    /**
     * Returns normally only through the inner return, and only after every check passes. Anything
     * else, including a non-map manifest, a wrong schema or source, or a bad file entry, throws
     * GeoException geo_invalid_manifest via invalidGeoManifest.
     */
    @JvmStatic
    fun validateGeoManifest(manifest: Any?, pinned: List<*>) {
        if (manifest is Map<*, *>) {
            if (isSchemaVersionOne(manifest["schema"]) && manifest["source"] == "Loyalsoldier/v2ray-rules-dat") {
                val release = manifest["release"] as? String ?: invalidGeoManifest()
                // The release label must have 1 to 256 characters. An empty string and a
                // 257-character string are both rejected.
                if (release.isEmpty() || release.length > 256) invalidGeoManifest()
                val files = manifest["files"] as? Map<*, *> ?: invalidGeoManifest()
                // Exactly two entries are allowed, and the loop below requires both expected names
                // to be present, so no extra or renamed file entry can pass.
                if (files.size != 2) invalidGeoManifest()
                for (name in listOf("", "geosite.dat")) {
                    val entry = files[name] as? Map<*, *> ?: invalidGeoManifest()
                    val sha256 = entry["sha256"] as? String ?: invalidGeoManifest()
                    // A size stored as Long or Int is accepted, so 1024 passes either way. A
                    // Double such as 1024.0 falls to null and rejects the manifest.
                    val size = when (val raw = entry["size"]) {
                        is Long -> raw
                        is Int -> raw.toLong()
                        else -> null
                    } ?: invalidGeoManifest()
                    // Each hash must match GeoDataStore.sha256Pattern, and each size must be
                    // between 1 byte and 67108864 bytes (64 MiB) inclusive.
                    if (!GeoDataStore.sha256Pattern.matches(sha256) || size < 1L || size > 67108864L) {
                        invalidGeoManifest()
                    }
                }
                // The pinned expectations are checked with the geosite file first and the primary
                // file second. That order differs from the loop above, so keep it when adding
                // files.
                GeoFiles.checkPinned(
                    pinned,
                    GeoFiles.fromManifest(files["geosite.dat"]),
                    GeoFiles.fromManifest(files[""]),
                )
                return
            }
        }
        invalidGeoManifest()
    }

    /**
     * Declared as returning Nothing so the validators can use it on the right side of an elvis
     * operator and in ifs that must not fall through.
     */
    @JvmStatic
    fun invalidGeoManifest(): Nothing {
        throw GeoException("geo_invalid_manifest")
    }

    /**
     * Accepts only a state whose manifest names the provider source, uses schema 1 and re-encodes
     * to at most 512 KiB. It must list exactly the two expected files with sizes from 1 to 64 MiB
     * and hashes matching ProviderGeoRepository.hexPattern. The state's generation must equal
     * those hashes joined in order, and the pinned checks must pass. scopeKey and source are
     * copied unchanged into the returned ProviderGeoResult.
     */
    @JvmStatic
    fun validateProviderManifest(
        scopeKey: String,
        state: LinkedHashMap<String, Any?>,
        pinned: List<*>,
        source: String,
    ): ProviderGeoResult {
        val manifest = state["manifest"] as? Map<*, *> ?: invalidProviderManifest()
        if (manifest["source"] == "DoDo/provider-geodata") {
            // The serialized manifest itself is capped at 512 KiB.
            if (isSchemaVersionOne(manifest["schema"]) &&
                SubscriptionCodec.utf8(SubscriptionCodec.toJson(manifest)).size <= 524288
            ) {
                val files = manifest["files"] as? Map<*, *> ?: invalidProviderManifest()
                if (files.size != 2) invalidProviderManifest()
                // Insertion-ordered map of the two parsed entries. The later getValue calls cannot
                // fail, because reaching them means both names were inserted.
                val parsed = LinkedHashMap<String, GeoFile>()
                val hashes = ArrayList<String>()
                for (name in listOf("", "geosite.dat")) {
                    val entry = files[name] as? Map<*, *> ?: invalidProviderManifest()
                    val size = when (val raw = entry["size"]) {
                        is Long -> raw
                        is Int -> raw.toLong()
                        else -> null
                    } ?: invalidProviderManifest()
                    val sha256 = entry["sha256"] as? String ?: invalidProviderManifest()
                    if (size < 1L || size > 67108864L || !ProviderGeoRepository.hexPattern.matches(sha256)) {
                        invalidProviderManifest()
                    }
                    // Hashes are collected primary first, then geosite. For hashes a and b the
                    // required generation is "a-b", so swapping files in the manifest invalidates
                    // the state.
                    hashes.add(sha256)
                    parsed[name] = GeoFiles.fromManifest(entry)
                }
                // The generation id is the file hashes joined in manifest order.
                if (state["generation"] != hashes.joinToString("-")) invalidProviderManifest()
                // Pinned checks run only after the generation matches. The arguments are geosite
                // then primary, the same order as in validateGeoManifest.
                GeoFiles.checkPinned(pinned, parsed.getValue("geosite.dat"), parsed.getValue(""))
                return ProviderGeoResult(scopeKey, parsed.getValue("geosite.dat"), parsed.getValue(""), source)
            }
        }
        invalidProviderManifest()
    }

    @JvmStatic
    fun invalidProviderManifest(): Nothing {
        throw GeoException("provider_geo_invalid_manifest")
    }

    /**
     * Streams the file in 32 KiB chunks, so large geo files are never held in memory. Returns 64
     * lowercase hex characters, two per digest byte. A missing file throws from FileInputStream.
     */
    @JvmStatic
    fun fileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(32768)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" on a Byte yields two digits even for negative bytes, so -1 becomes "ff" and the
        // result length is always 64.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Uses a strict decoder that reports malformed and unmappable input instead of substituting
     * replacement characters. A lone byte 0xFF therefore fails, and any decoder exception becomes
     * GeoException utf8_invalid.
     */
    @JvmStatic
    fun decodeUtf8(bytes: ByteArray): String {
        try {
            val decoder = Charsets.UTF_8.newDecoder()
            val action = CodingErrorAction.REPORT
            return decoder.onMalformedInput(action)
                .onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: Exception) {
            throw GeoException("utf8_invalid")
        }
    }

    /**
     * Validates a stored shared geo state and returns a shallow copy without statusError, leaving
     * the input map untouched. Example: with rootPath "/data/geo" and file hashes a and b,
     * generation must be "a-b" and activePath must be exactly "/data/geo/generations/a-b".
     */
    @JvmStatic
    fun validateGeoState(state: LinkedHashMap<String, Any?>): LinkedHashMap<String, Any?> {
        val manifest = state["manifest"]
        // An empty pinned list is passed, so only the manifest's own structure is checked here,
        // not any expected hashes.
        validateGeoManifest(manifest, emptyList<Any?>())
        // These casts cannot fail, because validateGeoManifest has just proven that files is a map
        // holding both named entries.
        val files = (manifest as Map<*, *>)["files"] as Map<*, *>
        val primarySha256 = (files[""] as Map<*, *>)["sha256"]
        val geositeSha256 = (files["geosite.dat"] as Map<*, *>)["sha256"]
        val generation = "$primarySha256-$geositeSha256"
        val rootPath = state["rootPath"]
        if (rootPath is String) {
            // rootPath must be absolute with no trailing slash, so appending "/generations/..."
            // produces a single separator.
            if (rootPath.startsWith("/") && !rootPath.endsWith("/")) {
                if (!rootPath.contains("/../") && !rootPath.contains("/./") &&
                    state["generation"] == generation &&
                    state["activePath"] == "$rootPath/generations/$generation" &&
                    state["isUpdated"] is Boolean &&
                    state["previousAvailable"] is Boolean
                ) {
                    val copy = LinkedHashMap(state)
                    copy.remove("statusError")
                    return copy
                }
            }
        }
        throw GeoException("geo_invalid_manifest")
    }

    /**
     * Produces the config text that is actually run. It optionally pins outbound host names
     * through DoH, then selects geo files from a provider download, the shared store or the
     * bundled catalog, and patches them in. Flag bit 0x10 clears ready, which is passed to
     * download both as is and negated. Bit 0x20 replaces timeoutMs with 8000 ms.
     */
    @JvmStatic
    fun buildV2RayConfigContent(
        context: Context,
        configText: String,
        config: JSONObject?,
        profile: ProviderProfile?,
        timeoutMs: Long,
        flags: Int,
    ): GeoCachedResult {
        val ready = (flags and 0x10) == 0
        val timeout = if ((flags and 0x20) != 0) 8000L else timeoutMs
        // This cancellation callback always returns false, so every deadline and cancel check
        // below can only stop the work through the time budget.
        val cancelled: () -> Boolean = { false }

        // The bootstrap directive comes from the config object's androidServerAddressBootstrapV1
        // entry and its subscriptionUrl. A null config or a non-object value yields no directive,
        // and configText is then used verbatim without pinning. A strict-parse failure propagates.
        val directive = if (config != null) {
            val text = config.toString()
            val reader = JsonReader(text, 2)
            reader.skipWhitespace()
            val value = reader.readValue(0)
            reader.skipWhitespace()
            if (reader.position != text.length) JsonReader.fail()
            val map = value as? Map<*, *>
            if (map != null) {
                val bootstrap = map["androidServerAddressBootstrapV1"]
                val subscriptionUrl = map["subscriptionUrl"] as? String
                SubscriptionCodec.parseBootstrap(bootstrap, subscriptionUrl ?: "")
            } else {
                null
            }
        } else {
            null
        }

        val content: String
        if (directive != null) {
            // Pin every outbound host name to addresses resolved through the bootstrap DoH resolver.
            val start = System.nanoTime()
            // An invalid directive, a missing resolver or a missing pinned IP each fail with code
            // "directive" before any network work.
            if (directive.invalid) ConfigDnsPinner.fail("directive")
            val resolver = directive.resolver
            if (resolver == null || directive.pinnedIp == null) ConfigDnsPinner.fail("directive")
            val resolverUrl = AddressUtil.parseResolverUrl(
                if (!resolver.contains("://")) "https://$resolver/dns-query" else resolver
            )
            val pinnedIp = AddressUtil.parseIp(directive.pinnedIp!!)
            // The pinned resolver IP must be a public address, and the resolver URL must parse.
            // Either failure ends with code "directive".
            if (resolverUrl == null || pinnedIp == null || !AddressUtil.isPublicAddress(pinnedIp)) {
                ConfigDnsPinner.fail("directive")
            }
            // Configs larger than 2 MiB in UTF-8 are rejected before parsing.
            if (SubscriptionCodec.utf8(configText).size > 2097152) ConfigDnsPinner.fail("configuration")
            val parsed = SubscriptionCodec.parseJson(configText) as? Map<*, *>
                ?: ConfigDnsPinner.fail("configuration")
            // Works on a mutable copy of the parsed tree. The rewrite loop later casts outbound
            // entries to MutableMap, which needs this copy to have made the nested maps mutable.
            val root = JsonMaps.mutableCopy(parsed)
            val outbounds = root["outbounds"] as? List<*> ?: ConfigDnsPinner.fail("configuration")
            // Between 1 and 256 outbounds are allowed. An empty list fails just like an oversized
            // one.
            if (outbounds.isEmpty() || outbounds.size > 256) ConfigDnsPinner.fail("configuration")
            val dns = ConfigDnsPinner.asMap(root["dns"])
            // System hosts could bypass the pinned entries, so only an absent or false
            // useSystemHosts is accepted.
            if (dns["useSystemHosts"] != null && dns["useSystemHosts"] != false) {
                ConfigDnsPinner.fail("unsupported")
            }
            val hosts = ConfigDnsPinner.asMap(dns["hosts"])
            // Bitmask of the address families the DNS query strategy allows (bit 1 IPv4, bit 2
            // IPv6). It is intersected with each outbound's own strategy below.
            val queryFamilies = ConfigDnsPinner.parseDomainStrategy(dns["queryStrategy"], true).second

            val targets = ArrayList<PinTarget>()
            for (index in 0 until outbounds.size) {
                // The time budget is consulted once per outbound, so a large config cannot exceed
                // the timeout while it is only being scanned.
                ConfigDnsPinner.remaining(cancelled, timeout, start)
                val outbound = ConfigDnsPinner.asMap(outbounds[index])
                val settings = ConfigDnsPinner.asMap(outbound["settings"])
                val streamSettings = ConfigDnsPinner.asMap(outbound["streamSettings"])
                val sockopt = ConfigDnsPinner.asMap(streamSettings["sockopt"])
                val proxySettings = outbound["proxySettings"]
                // A proxy chain is allowed only in one shape: keys limited to tag and
                // transportLayer, a non-empty string tag, transportLayer exactly true, and a
                // sockopt.dialerProxy that is absent, empty or equal to that tag. Anything else
                // fails "unsupported".
                if (proxySettings != null) {
                    val proxy = ConfigDnsPinner.asMap(proxySettings)
                    val tag = proxy["tag"]
                    if (proxy.keys.any { it != "tag" && it != "transportLayer" }) {
                        ConfigDnsPinner.fail("unsupported")
                    }
                    if (tag !is String || tag.isEmpty() ||
                        proxy["transportLayer"] != true ||
                        sockopt["dialerProxy"] != null &&
                        sockopt["dialerProxy"] != "" &&
                        sockopt["dialerProxy"] != tag
                    ) {
                        ConfigDnsPinner.fail("unsupported")
                    }
                }
                val protocol = outbound["protocol"] as? String ?: ConfigDnsPinner.fail("configuration")
                val locale = Locale.ROOT
                val name = protocol.lowercase(locale)
                // freedom outbounds need no pinning but must not redirect. blackhole, dns and
                // loopback have no server address and are skipped entirely.
                if (name == "freedom") {
                    if (settings["redirect"] != null && settings["redirect"] != "") {
                        ConfigDnsPinner.fail("unsupported")
                    }
                } else if (!setOf("blackhole", "dns", "loopback").contains(name)) {
                    if (name == "vless") {
                        // The method key takes precedence over network. A vless outbound whose
                        // value lowercases to "xdrive" is skipped with continue and is never
                        // pinned.
                        val method = streamSettings["method"] ?: streamSettings["network"]
                        val network = (method as? String)?.lowercase(locale)
                        if (network == "xdrive") continue
                    }
                    // The server address is taken from the servers list, the vnext list or a plain
                    // address field, depending on the protocol. Any protocol not listed fails
                    // "unsupported".
                    val address = when (name) {
                        "shadowsocks", "trojan", "http", "socks" ->
                            ConfigDnsPinner.serverAddress("servers", settings)
                        "masque", "hysteria" ->
                            settings["address"] as? String ?: ConfigDnsPinner.fail("unsupported")
                        "vless", "vmess" ->
                            ConfigDnsPinner.serverAddress("vnext", settings)
                        else -> ConfigDnsPinner.fail("unsupported")
                    }
                    // Outbounds for which isSet reports xhttpSettings or splithttpSettings are
                    // rejected.
                    if (ConfigDnsPinner.isSet(0, streamSettings["xhttpSettings"]) ||
                        ConfigDnsPinner.isSet(0, streamSettings["splithttpSettings"])
                    ) {
                        ConfigDnsPinner.fail("unsupported")
                    }
                    // Only an absent, empty or "none" addressPortStrategy is allowed, because
                    // other strategies would change the address used for dialing.
                    if (sockopt["addressPortStrategy"] != null &&
                        !setOf<Any?>("", "none").contains(sockopt["addressPortStrategy"])
                    ) {
                        ConfigDnsPinner.fail("unsupported")
                    }
                    val strategy = ConfigDnsPinner.parseDomainStrategy(sockopt["domainStrategy"], false)
                    // Literal IP addresses need no pinning. Only host names become targets,
                    // lowercased and validated; an invalid name fails with code "private_address".
                    if (AddressUtil.parseIp(address) == null) {
                        val host = address.lowercase(locale)
                        if (!ConfigDnsPinner.isValidHostname(host)) ConfigDnsPinner.fail("private_address")
                        // Example: an outbound strategy allowing both families (3) under a query
                        // strategy allowing only IPv4 (1) leaves 1. A result of 0 means no family
                        // can be used and fails "family".
                        val families = strategy.second and queryFamilies
                        if (families == 0) ConfigDnsPinner.fail("family")
                        targets.add(PinTarget(index, families, host, strategy.first))
                    }
                }
            }

            val targetHosts = targets.map { it.host }
            // The TreeSet removes duplicates and sorts the names, so several outbounds sharing a
            // host cost one lookup. More than 16 distinct names fail.
            val uniqueHosts = targetHosts.toCollection(TreeSet<String>()).toList()
            if (uniqueHosts.size > 16) ConfigDnsPinner.fail("unsupported")

            // Hosts already fixed by the config's own dns.hosts entries.
            val pinned = LinkedHashMap<String, List<String>>()
            // Existing dns.hosts entries are checked per host. A "domain:" key covering the host,
            // whether equal or a parent such as domain:b.c for a.b.c, fails "unsupported";
            // non-covering domain keys are skipped. Any key with another colon prefix or a "*"
            // fails even if it names an unrelated host. An exact or "full:" match must already be
            // lowercase and hold 1 to 16 addresses.
            for (host in uniqueHosts) {
                val matches = ArrayList<List<String>>()
                for ((key, entryValue) in hosts) {
                    var value = entryValue
                    val name = key.lowercase(Locale.ROOT)
                    if (name.startsWith("domain:")) {
                        val domain = name.substring(7)
                        if (host != domain && !host.endsWith(".$domain")) continue
                        ConfigDnsPinner.fail("unsupported")
                    }
                    if (name.contains(':') && !name.startsWith("full:") || name.contains('*')) {
                        ConfigDnsPinner.fail("unsupported")
                    }
                    val exact = if (name.startsWith("full:")) name.substring(5) else name
                    if (exact == host) {
                        if (key != name) ConfigDnsPinner.fail("unsupported")
                        if (value is String) value = listOf(value)
                        if (value is List<*> && value.isNotEmpty() && value.size <= 16) {
                            matches.add(value.map { ConfigDnsPinner.hostAddress(it) })
                            continue
                        }
                        ConfigDnsPinner.fail("unsupported")
                    }
                }
                // Two keys naming the same host, for example "a.b" and "full:a.b", make the
                // mapping ambiguous and fail.
                if (matches.size > 1) ConfigDnsPinner.fail("unsupported")
                // A host already mapped by the config is not resolved again. Each of its targets
                // must still find at least one mapped address in its own families, so IPv6-only
                // addresses for an IPv4-only target fail "family".
                if (matches.isNotEmpty()) {
                    val addresses = matches.single()
                    val hostTargets = targets.filter { it.host == host }
                    for (target in hostTargets) {
                        if (addresses.any {
                                ((if (AddressUtil.parseIp(it)!!.size == 4) 1 else 2) and target.families) != 0
                            }
                        ) continue
                        ConfigDnsPinner.fail("family")
                    }
                    pinned[host] = addresses
                }
            }

            // The second pass resolves each remaining host once, using the union of its targets'
            // families. Families 3 issue an A query (type 1) and an AAAA query (type 28), while 1
            // issues only the A query.
            for (host in uniqueHosts) {
                ConfigDnsPinner.remaining(cancelled, timeout, start)
                var families = 0
                for (target in targets.filter { it.host == host }) {
                    families = families or target.families
                }
                if (!pinned.containsKey(host)) {
                    val resolved = LinkedHashSet<String>()
                    for (type in listOf(1, 28)) {
                        if (((if (type == 1) 1 else 2) and families) != 0) {
                            // DNS wire-format query for the host and record type.
                            val queryId = DnsMessages.random.nextInt(65536)
                            if (!ConfigDnsPinner.isValidHostname(host) || !setOf(1, 28).contains(type)) {
                                DnsMessages.fail()
                            }
                            val queryStream = ByteArrayOutputStream()
                            queryStream.write(byteArrayOf())
                            for (label in host.split(*charArrayOf())) {
                                queryStream.write(label.length)
                                queryStream.write(label.toByteArray(Charsets.US_ASCII))
                            }
                            queryStream.write(byteArrayOf(0, 0, type.toByte(), 0, 1))
                            val query = queryStream.toByteArray()

                            val resolverText = resolverUrl.toString()
                            val pinnedText = ConfigDnsPinner.formatIp(pinnedIp)
                            // The per-request budget is what remains of the overall timeout at
                            // this point, so later queries get less time.
                            val budget = ConfigDnsPinner.remaining(cancelled, timeout, start)
                            val url = ResolverUrls.parse(resolverText) ?: throw DnsPinException("directive")
                            val requestStart = System.nanoTime()
                            // The socket list is shared with the watchdog thread and is therefore
                            // synchronized. The plain and TLS sockets opened by openPinnedHttps
                            // are registered through the onSocket callback.
                            val sockets: MutableList<Socket> = Collections.synchronizedList(ArrayList<Socket>())
                            val watchdog = Thread(DohWatchdog(cancelled, requestStart, budget, sockets))
                            // The watchdog is a daemon thread, so a stuck watchdog cannot keep the
                            // process alive. It is interrupted on both the success and the failure
                            // path.
                            watchdog.isDaemon = true
                            watchdog.start()
                            val answer = try {
                                val target = StringBuilder()
                                var path = url.path
                                // An empty URL path is sent as "/". Any query string is kept after
                                // "?" so that resolver URLs with parameters are honored.
                                if (path.length == 0) path = "/"
                                target.append(path)
                                val queryString = url.query
                                if (queryString != null) {
                                    target.append('?')
                                    target.append(queryString)
                                }
                                val pathAndQuery = target.toString()
                                // pinnedText is a formatted literal IP, so getByName only parses
                                // it and the connection never depends on the system resolver.
                                val address = InetAddress.getByName(pinnedText)
                                val headers = linkedMapOf(
                                    "Accept" to "application/dns-message",
                                    "Content-Type" to "application/dns-message",
                                    "Accept-Encoding" to "identity",
                                )
                                // The TCP connection goes to the pinned IP, while url.host is used
                                // for the TLS server name, the certificate check and the Host
                                // header. DohTimeout supplies the timeout for each stage from the
                                // shared budget.
                                val response = openPinnedHttps(
                                    address,
                                    url.host,
                                    url.port(),
                                    "POST",
                                    pathAndQuery,
                                    headers,
                                    query,
                                    DohTimeout(cancelled, budget, requestStart),
                                    { socket: Socket -> sockets.add(socket) },
                                )
                                response.use {
                                    // Only the media type is compared. Parameters after ";" are
                                    // dropped and case is ignored, so "Application/DNS-Message;
                                    // charset=x" is accepted.
                                    val contentType = it.header("content-type")
                                        ?.firstOrNull()
                                        ?.substringBefore(';')
                                        ?.trim()
                                        ?.lowercase(Locale.ROOT)
                                    if (it.status != 200 || contentType != "application/dns-message") {
                                        throw DnsPinException("http")
                                    }
                                    val body = ByteArrayOutputStream()
                                    val buffer = ByteArray(8192)
                                    while (true) {
                                        // The deadline is checked before every read, and the body
                                        // is capped at 65535 bytes. A response whose next chunk
                                        // would push the total past that limit fails "oversized".
                                        Deadline.check(cancelled, budget, requestStart)
                                        val read = it.body.read(buffer)
                                        if (read < 0) break
                                        if (body.size() + read > 65535) throw DnsPinException("oversized")
                                        body.write(buffer, 0, read)
                                    }
                                    body.toByteArray()
                                }
                            } catch (e: Throwable) {
                                watchdog.interrupt()
                                synchronized(sockets) {
                                    for (socket in sockets) {
                                        runCatching { socket.close() }
                                    }
                                }
                                throw e
                            }
                            // On success the sockets are closed as well, because
                            // PinnedHttpResponse.use has already released its own resources but
                            // the TLS and plain socket objects are still registered in the list.
                            watchdog.interrupt()
                            synchronized(sockets) {
                                for (socket in sockets) {
                                    socket.close()
                                }
                            }
                            ConfigDnsPinner.remaining(cancelled, timeout, start)
                            // Answers are parsed against the original query. The LinkedHashSet
                            // drops duplicates across the A and AAAA results.
                            resolved.addAll(DnsMessages.parseAnswers(query, answer))
                        }
                    }
                    // A host for which no query returned an address fails, so no outbound is ever
                    // left unpinned.
                    if (resolved.isEmpty()) ConfigDnsPinner.fail("no_addresses")
                    pinned[host] = resolved.toList().sorted()
                    // Fresh results are written under a "full:" key, which is a form the matching
                    // pass above accepts for exact hosts.
                    hosts["full:$host"] = ArrayList(pinned.getValue(host))
                }
                // Every target of the host must be served by at least one resolved address in its
                // families. An IPv6-only target whose AAAA query returned nothing fails here.
                for (target in targets.filter { it.host == host }) {
                    if (pinned.getValue(host).any {
                            val family = if (AddressUtil.parseIp(it)!!.size == 4) 1 else 2
                            (target.families and family) != 0
                        }
                    ) continue
                    ConfigDnsPinner.fail("family")
                }
            }

            // Every target gets its computed domainStrategy in sockopt, including targets whose
            // host was already mapped in dns.hosts. The maps are reassigned so that maps newly
            // created by asMap are attached to the tree.
            for (target in targets) {
                val outbound = outbounds[target.index] as MutableMap<String, Any?>
                val streamSettings = ConfigDnsPinner.asMap(outbound["streamSettings"])
                val sockopt = ConfigDnsPinner.asMap(streamSettings["sockopt"])
                sockopt["domainStrategy"] = target.domainStrategy
                streamSettings["sockopt"] = sockopt
                outbound["streamSettings"] = streamSettings
            }

            // With no host names there are no targets and nothing was changed, so the original
            // text is returned byte for byte instead of a re-serialized copy.
            if (uniqueHosts.isEmpty()) {
                content = configText
            } else {
                dns["hosts"] = hosts
                root["dns"] = dns
                ConfigDnsPinner.remaining(cancelled, timeout, start)
                val builder = StringBuilder()
                SubscriptionCodec.writeJson(builder, root)
                content = builder.toString()
            }
        } else {
            content = configText
        }

        // Provider geo data is used only when the config object holds a string under the key read
        // here. That string, the profile's geo URLs and the final content are handed to the
        // repository download.
        val scopeSource = config?.opt("") as? String
        val (primaryUrl, geositeUrl) = readGeoUrls(profile?.settings)
        val result = if (scopeSource != null) {
            getProviderRepository(context).download(
                scopeSource,
                primaryUrl,
                geositeUrl,
                listOf(content),
                ready,
                profile?.stealth,
                !ready,
                userName(config),
                cancelled,
            )
        } else {
            null
        }
        if (cancelled()) throw GeoException("provider_geo_cancelled")
        // Without a provider result, the shared store's active files are used, then the bundled
        // catalog. Pairs are ordered geosite first, primary second, which the destructuring below
        // relies on.
        val files = if (result != null) {
            Pair(result.geositeFile, result.primaryFile)
        } else {
            getDataStore(context).activeFiles ?: loadCatalog(context)
        }
        val (geositeFile, primaryFile) = files
        val patched = GeoConfigPatcher.apply(JSONObject(content), geositeFile, primaryFile)
        // The patched JSON goes back together with the provider scope key. That key is null when
        // the shared store or the catalog supplied the files.
        return GeoCachedResult(patched, result?.scopeKey)
    }

    /**
     * Maps an exception to a stable error code. Socket and concurrent timeouts become geo_timeout.
     * Codes from the known geo and config exceptions are kept only if they match errorCodePattern.
     * Everything else, including a null ConfigException message, becomes geo_update_failed.
     */
    @JvmStatic
    fun geoErrorCode(e: Exception): String {
        if (e !is SocketTimeoutException && e !is TimeoutException) {
            val code = when (e) {
                is ProviderGeoException -> e.code
                is GeoException -> e.code
                is ConfigException -> e.message
                else -> null
            }
            if (code != null && GeoDataStore.errorCodePattern.matches(code)) return code
            return "geo_update_failed"
        }
        return "geo_timeout"
    }

    /**
     * Returns the two file paths under activePath only if the state holds both hashes in valid hex
     * and the generation equals their join; otherwise it returns an empty map and never throws.
     * Hashes are lowercased first, so an uppercase manifest hash passes only if the stored
     * generation is also lowercase.
     */
    @JvmStatic
    fun activeGeoFiles(state: LinkedHashMap<String, Any?>): Map<String, LocalGeoFile> {
        val activePath = state["activePath"] as? String
        if (activePath != null) {
            val manifest = state["manifest"] as? Map<*, *>
            val files = manifest?.get("files") as? Map<*, *>
            if (files != null) {
                val hashes = listOf("", "geosite.dat").map { name ->
                    ((files[name] as? Map<*, *>)?.get("sha256") as? String)?.lowercase(Locale.ROOT)
                }
                for (hash in hashes) {
                    if (hash == null || !ProviderGeoRepository.hexPattern.matches(hash)) return emptyMap()
                }
                if (state["generation"] == hashes.joinToString("-")) {
                    return linkedMapOf(
                        "" to LocalGeoFile(File(activePath, "").path, hashes[0]!!),
                        "geosite.dat" to LocalGeoFile(File(activePath, "geosite.dat").path, hashes[1]!!),
                    )
                }
            }
        }
        return emptyMap()
    }

    /**
     * Accepts the number 1 as a Long, an Int or the Double 1.0, because JSON numbers can be
     * decoded into any of these. The string "1", 2 and 1.5 all return false.
     */
    @JvmStatic
    fun isSchemaVersionOne(value: Any?): Boolean {
        if (value is Long) return value == 1L
        if (value is Int) return value == 1
        if (value is Double && value == 1.0) return true
        return false
    }

    /**
     * Lists the ids of subscriptions that have a geo scope but no local provider files yet. The
     * stored profile is preferred, with the subscription's embedded profile JSON as a fallback.
     * Records that have no profile, no geo URLs or any parse error are left out.
     */
    @JvmStatic
    fun listSubscriptionsMissingGeo(context: Context): ArrayList<String> {
        val profiles = ProfileStoreHolder.get(context)
        val repository = getProviderRepository(context)
        val subscriptions = SubscriptionStorage(context, 0).readAll()
        val missing = ArrayList<String>()
        for (item in subscriptions) {
            val obj = item as JSONObject
            val id = runCatching {
                val text = obj.toString()
                val reader = JsonReader(text, 2)
                reader.skipWhitespace()
                val value = reader.readValue(0)
                reader.skipWhitespace()
                if (reader.position != text.length) JsonReader.fail()
                val sub = SubscriptionCodec.fromMap(value as Map<String, Any?>)
                val profile = profiles.getProfile(sub.id)
                    ?: sub.profileJson?.let { ProviderProfileParser.parse(it) }
                    ?: return@runCatching null
                val (primaryUrl, geositeUrl) = readGeoUrls(profile.settings)
                val scope = computeScopeKey(sub.id, primaryUrl, geositeUrl)
                if (scope != null && repository.getLocalGeoFiles(scope).isEmpty()) sub.id else null
            }.getOrNull()
            if (id != null) missing.add(id)
        }
        return missing
    }

    /**
     * Prefers a trimmed, non-empty user.username and otherwise uses a trimmed serviceName. The
     * org.json accessors return text for missing or null values, so an empty value or the literal
     * text "null" counts as absent. Any exception yields null.
     */
    @JvmStatic
    fun userName(from: JSONObject?): String? = runCatching {
        val user = from
            ?.optJSONObject("user")
            ?.takeUnless { it.isNull("username") }
            ?.optString("username")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (user != null) return@runCatching user

        val service = from
            ?.optString("serviceName")
            ?.trim()

        if (service == null || service.isEmpty() || service == "null") null else service
    }.getOrNull()

    /**
     * Runs the resolver on a new daemon thread for every call and waits at most timeoutMs. On
     * timeout the task is cancelled with interruption and SocketTimeoutException("dns") is thrown.
     * A resolver exception is rethrown unwrapped, and a null result fails the non-null assertion.
     */
    @JvmStatic
    fun resolveWithTimeout(
        timeoutMs: Int,
        resolver: (String) -> List<InetAddress>,
        host: String,
    ): List<InetAddress> {
        val task = FutureTask(Callable { resolver(host) })
        val thread = Thread(task, "dodo-geo-dns")
        thread.isDaemon = true
        thread.start()
        val timeout = timeoutMs.toLong()
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS)!!
        } catch (e: TimeoutException) {
            task.cancel(true)
            throw SocketTimeoutException("dns")
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /**
     * Returns an unconnected connection that bypasses any system proxy, uses the same timeout for
     * connect and read, follows redirects and disables caches. The caller must disconnect it.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openHttpConnection(timeoutMs: Int, urlString: String): HttpURLConnection {
        val url = URL(urlString)
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.instanceFollowRedirects = true
        connection.useCaches = false
        return connection
    }

    /**
     * Rebuilds the provider entries for one subscription and downloads its scoped geo data. A
     * missing record throws provider_geo_cancelled, and a subscription without geo URLs returns
     * without work. Parse or scope-key errors propagate to the caller.
     */
    @JvmStatic
    fun refreshSubscriptionGeo(
        context: Context,
        subscriptionId: String,
        profile: ProviderProfile,
    ) {
        val storage = SubscriptionStorage(context, 0)
        val subscription = storage.readAll()
            .firstOrNull { (it as JSONObject).opt("") == subscriptionId } as JSONObject?
            ?: throw GeoException("provider_geo_cancelled")
        val (primaryUrl, geositeUrl) = readGeoUrls(profile.settings)
        if (computeScopeKey(subscriptionId, primaryUrl, geositeUrl) == null) return

        val text = subscription.toString()
        val reader = JsonReader(text, 2)
        reader.skipWhitespace()
        val value = reader.readValue(0)
        reader.skipWhitespace()
        if (reader.position != text.length) JsonReader.fail()
        val originals = SubscriptionCodec.fromMap(value as Map<String, Any?>)
        val builder = ProviderEntryBuilder(storage)
        val files = ArrayList<String>()
        for (url in originals.urls) {
            val normalized = SubscriptionCodec.normalizeUrl(url).lowercase(Locale.ROOT)
            if (listOf("", "", "", "").any { normalized.startsWith(it) }) continue
            // Each entry is built from the sanitized subscription link and a flag saying whether
            // the URL already has a primary or extra file recorded.
            files.add(
                builder.build(
                    UrlSanitizer.sanitize(
                        SubscriptionLinks.build(subscription, SubscriptionCodec.accessToken(subscription), url),
                        false,
                        null,
                    ),
                    originals.primaryFiles.containsKey(url) || originals.extraFiles.containsKey(url),
                    profile,
                )
            )
        }

        // The download is called with ready false and no cancellation callback argument, unlike
        // the call in buildV2RayConfigContent.
        getProviderRepository(context).download(
            subscriptionId,
            primaryUrl,
            geositeUrl,
            files,
            false,
            profile.stealth,
            false,
            userName(subscription),
        )
    }

    /**
     * Rebuilds the shared geo store from every subscription that has no provider scope, adding
     * both its primary and extra files. Unparsable records are skipped, a failing reset is
     * ignored, and syncFiles then runs on the collected list, which may be empty.
     */
    @JvmStatic
    fun updateAllGeoFiles(context: Context) {
        val storage = SubscriptionStorage(context, 0)
        val store = ProviderProfileStore(storage)
        val files = ArrayList<Any?>()

        for (item in storage.readAll()) {
            val obj = item as JSONObject

            val sub = runCatching {
                val text = obj.toString()
                val reader = JsonReader(text, 2)
                reader.skipWhitespace()
                val value = reader.readValue(0)
                reader.skipWhitespace()
                if (reader.position != text.length) JsonReader.fail()
                SubscriptionCodec.fromMap(value as Map<String, Any?>)
            }.getOrNull() ?: continue

            val profile = runCatching { store.getProfile(sub.id) }.getOrNull()

            val (primaryUrl, geositeUrl) = readGeoUrls(profile?.settings)

            val scope = runCatching {
                // A scope-key failure maps to a non-null marker, so a subscription with malformed
                // geo URLs is treated as scoped and its files stay out of the shared store.
                computeScopeKey(sub.id, primaryUrl, geositeUrl)
            }.getOrElse { "invalid" }

            // Only subscriptions without their own provider geo data feed the shared store.
            if (scope == null) {
                files.addAll(sub.primaryFiles.values)
                files.addAll(sub.extraFiles.values)
            }
        }

        val data = getDataStore(context)
        runCatching { data.reset() }
        data.syncFiles(files, false)
    }

    /**
     * Removes provider scopes that no other subscription still uses. The owner's own scope is not
     * counted as in use, so it can be dropped. The tracker entry is finished both before and after
     * the work, including the early return when there are no candidate keys.
     */
    @JvmStatic
    fun removeStaleScopes(
        context: Context,
        ownerSubscriptionId: String,
        staleScopeKeys: String?,
    ) {
        GeoUpdateTracker.finish(ownerSubscriptionId)
        if (staleScopeKeys == null) return

        val inUse = ArrayList<String>()
        for (item in SubscriptionStorage(context, 0).readAll()) {
            val id = (item as JSONObject).opt("") as? String
            val scope = if (id != null && id != ownerSubscriptionId) subscriptionScopeKey(context, id) else null
            if (scope != null) inUse.add(scope)
        }
        val current = inUse.toSet()

        val repository = getProviderRepository(context)
        val candidates = ProviderGeoScopes.parseScopeKeys(staleScopeKeys)

        val removed = LinkedHashSet<String>()

        for (scopeKey in candidates) {
            // Keys that are not valid hex are ignored, and keys still used by another subscription
            // are kept.
            if (!ProviderGeoRepository.hexPattern.matches(scopeKey) || scopeKey in current) continue

            // The job lookup and the cancelled flag are set under the repository lock, so a
            // download cannot start or finish between the two. The wait happens outside the lock,
            // so the job can still take the lock while it winds down.
            val job = synchronized(repository.lock) {
                repository.currentJob
                    ?.takeIf { it.scopeKey == scopeKey }
                    ?.also { it.cancelled = true }
            }

            if (job != null) {
                // The method waits up to 30 seconds for the cancelled job. A timeout or a job
                // failure is ignored, and removal continues anyway.
                runCatching { job.task.get(30L, TimeUnit.SECONDS) }
            }

            synchronized(repository.lock) {
                repository.results.remove(scopeKey)
            }

            // Native removal errors are converted by ProviderGeoScopes.toException and then
            // absorbed by runCatching. A failed key is simply left out of the removed set.
            val ok = runCatching {
                val nativeStore = repository.nativeStore
                try {
                    DodoProviderGeoDataStore.removeScope(nativeStore.context, scopeKey)
                } catch (e: Throwable) {
                    throw ProviderGeoScopes.toException(e)
                }
            }.getOrDefault(false)

            if (ok) removed += scopeKey
        }

        GeoUpdateTracker.finish(ownerSubscriptionId)
    }

    /**
     * Sends one HTTP/1.1 request over TLS to a fixed IP, with no proxy and no DNS lookup. The
     * caller's onSocket sees both the plain and the TLS socket, so an outside watchdog can close
     * them. timeout() is called again at each stage, so a shrinking budget is picked up between
     * connect, handshake and reads.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openPinnedHttps(
        pinned: InetAddress,
        host: String,
        port: Int,
        method: String,
        pathAndQuery: String,
        headers: LinkedHashMap<String, String>,
        body: ByteArray?,
        timeout: () -> Int,
        onSocket: (Socket) -> Unit,
    ): PinnedHttpResponse {
        val socket = Socket(Proxy.NO_PROXY)
        onSocket(socket)
        try {
            socket.connect(InetSocketAddress(pinned, port), timeout())
            socket.soTimeout = timeout()
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // The host passed here becomes the TLS server name. autoClose is true, so closing the
            // TLS socket also closes the underlying TCP socket.
            val tls = factory.createSocket(socket, host, port, true) as SSLSocket
            onSocket(tls)
            tls.soTimeout = timeout()
            tls.startHandshake()
            // The peer is reached by a pinned address, so the certificate is checked against the host name.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.session)) {
                throw SSLException("hostname")
            }
            val request = StringBuilder("$method $pathAndQuery HTTP/1.1\r\n")
            request.append("Host: ")
            // The port appears in the Host header only when it is not 443, for example
            // "resolver.example:8443".
            request.append(if (port != 443) "$host:$port" else host)
            request.append("\r\n")
            for ((key, value) in headers) {
                request.append(key)
                request.append(": ")
                request.append(value)
                request.append("\r\n")
            }
            if (body != null) {
                request.append("Content-Length: ")
                request.append(body.size)
                request.append("\r\n")
            }
            // Connection: close lets a body with neither chunked encoding nor a length be read
            // until the server closes the connection.
            request.append("Connection: close\r\n\r\n")
            val output = tls.outputStream
            // The header block is encoded as ISO-8859-1, one byte per character. The body bytes
            // follow unchanged.
            output.write(request.toString().toByteArray(Charsets.ISO_8859_1))
            if (body != null) output.write(body)
            output.flush()

            val input = tls.inputStream
            val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
            var stream: InputStream = buffered
            val statusText = readHeaderLine(buffered).split(*charArrayOf()).getOrNull(1)
            if (statusText != null) {
                val status = statusText.toIntOrNull()
                if (status != null) {
                    val responseHeaders = ArrayList<Pair<String, String>>()
                    // Header names are trimmed and lowercased, and lines without a colon at
                    // position 1 or later are ignored. More than 256 headers abort the response.
                    // The empty line ends the headers.
                    while (true) {
                        val line = readHeaderLine(buffered)
                        if (line.isEmpty()) {
                            val chunked = responseHeaders.any {
                                it.first == "transfer-encoding" &&
                                    it.second.lowercase(Locale.ROOT).contains("chunked")
                            }
                            // singleOrNull leaves the length null when Content-Length is missing
                            // or repeated, and the raw stream is then read until the connection
                            // closes.
                            val length = responseHeaders
                                .filter { it.first == "content-length" }
                                .singleOrNull()
                                ?.second
                                ?.trim()
                                ?.toLongOrNull(10)
                            // HEAD requests and 204 or 304 responses always get an empty body.
                            // Otherwise chunked transfer encoding takes precedence over
                            // Content-Length.
                            if (method != "HEAD" && status != 204 && status != 304) {
                                if (chunked) {
                                    stream = ChunkedInputStream(buffered) { readHeaderLine(buffered) }
                                } else if (length != null) {
                                    stream = LengthLimitedInputStream(buffered, length)
                                }
                            } else {
                                stream = ByteArrayInputStream(ByteArray(0))
                            }
                            // The response keeps the plain socket, so closing the response ends
                            // the connection. After this return the catch below no longer closes
                            // anything.
                            return PinnedHttpResponse(status, responseHeaders, stream, socket)
                        }
                        val colon = line.indexOf(':')
                        if (colon > 0) {
                            val name = line.substring(0, colon).trim().lowercase(Locale.ROOT)
                            val value = line.substring(colon + 1).trim()
                            responseHeaders.add(name to value)
                            if (responseHeaders.size > 256) throw IOException("too many headers")
                        }
                    }
                }
            }
            throw IOException("status")
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
    }

    /**
     * Reads one line ending in LF and strips every trailing CR. End of stream with nothing read
     * throws "eof", while a partial line at end of stream is returned. The size check runs before
     * each write, so up to 65537 bytes are kept before "header too long" is thrown.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readHeaderLine(stream: BufferedInputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val read = stream.read()
            if (read < 0) {
                if (line.size() == 0) throw IOException("eof")
                break
            }
            if (read == 10) break
            if (line.size() > 65536) throw IOException("header too long")
            line.write(read)
        }
        return line.toString("ISO-8859-1").trimEnd('\r')
    }

    /**
     * Syncs one subscription's stored profile and refreshes its geo data. A missing record
     * finishes the tracker entry and returns. Profile-store and refresh errors are swallowed, so
     * this method does not throw for them.
     */
    @JvmStatic
    fun updateSubscriptionGeo(
        context: Context,
        subscriptionId: String,
    ) {
        val tracker = GeoUpdateTracker
        val subscription = SubscriptionStorage(context, 0).readAll()
            .firstOrNull { (it as JSONObject).opt("") == subscriptionId } as JSONObject?

        if (subscription == null) {
            tracker.finish(subscriptionId)
            return
        }

        val setting = runCatching {
            val text = subscription.toString()
            val reader = JsonReader(text, 2)
            reader.skipWhitespace()
            val value = reader.readValue(0)
            reader.skipWhitespace()
            if (reader.position != text.length) JsonReader.fail()
            SubscriptionCodec.fromMap(value as Map<String, Any?>)
        }.getOrNull()

        val store = ProfileStoreHolder.get(context)
        // The generation is taken before the profile update. If another update is scheduled while
        // store.update runs, the counter moves and this run stops before refreshing.
        val generation = tracker.generation(subscriptionId)

        if (setting != null) {
            runCatching {
                store.update(subscriptionId, setting.profileJson, setting.profileSource)
            }
        }

        // Skip the refresh when another update started meanwhile.
        if (tracker.generation(subscriptionId) == generation) {
            val profile = runCatching {
                store.getProfile(subscriptionId)
            }.getOrNull()

            // Without a profile, the tracker entry is finished only when the record carries no
            // profile JSON or source at all. A record that does carry profile data leaves the
            // entry open.
            if (profile == null) {
                if (setting == null || setting.profileJson == null && setting.profileSource == null) {
                    tracker.finish(subscriptionId)
                }
            } else {
                runCatching {
                    refreshSubscriptionGeo(context, subscriptionId, profile)
                }
            }
        }
    }

    /**
     * Collects the display and routing values for one subscription. It returns null when the
     * profile is missing or its lookup throws. A scope-key failure is treated like having no
     * scope, so the geo file info is built from an empty local map.
     */
    @JvmStatic
    fun loadSubscriptionSettings(
        context: Context,
        id: String,
    ): ProviderRoutingSettings? {
        val profile = runCatching { ProfileStoreHolder.get(context).getProfile(id) }
            .getOrNull()
            ?: return null
        val settings = profile.settings

        val (primaryUrl, geositeUrl) = readGeoUrls(settings)

        val scope = runCatching {
            computeScopeKey(id, primaryUrl, geositeUrl)
        }.getOrNull()

        val local = if (scope == null) {
            null
        } else {
            getProviderRepository(context).getLocalGeoFiles(scope)
        } ?: emptyMap()

        // The label is trimmed and cut to 300 characters. An empty result or the exact text
        // "Provider routing" becomes null.
        val label = profile.name.trim().ifEmpty { null }
            ?.take(300)
            ?.takeIf { it != "Provider routing" }

        val dnsMode = ProviderSettings.stringValue(settings, "RemoteDNSType")
        val dnsServer = ProviderSettings.stringValue(settings, "RemoteDNSDomain")
        val dnsService = ProviderSettings.stringValue(settings, "RemoteDNSIP", "RemoteDns")

        val geositeFile = ProviderSettings.geoFileInfo(settings, local, "Geositeurl", "geosite.dat")
        val primaryFile = ProviderSettings.geoFileInfo(settings, local, "", "")

        return ProviderRoutingSettings(
            label,
            dnsMode,
            dnsServer,
            dnsService,
            geositeFile,
            primaryFile,
        )
    }

    /**
     * Throws for an id that is empty or longer than 128 characters, returns null when both URLs
     * are absent or empty, and throws when a non-empty URL fails ProviderUrls.parse. Otherwise it
     * returns the SHA-256 hex of a versioned JSON tuple.
     */
    @JvmStatic
    fun computeScopeKey(
        subscriptionId: String,
        primaryUrl: String?,
        geositeUrl: String?,
    ): String? {
        if (
            subscriptionId.isEmpty() ||
            subscriptionId.length > 128
        )
            throw GeoException("provider_geo_invalid_scope")

        if (primaryUrl.isNullOrEmpty() && geositeUrl.isNullOrEmpty())
            return null

        for (raw in listOf(primaryUrl, geositeUrl)) {
            if (!raw.isNullOrEmpty() && ProviderUrls.parse(raw) == null) {
                throw GeoException("provider_geo_invalid_url")
            }
        }

        // The scope key is the SHA-256 of the JSON-encoded identity tuple.
        return SubscriptionCodec.sha256Hex(
            SubscriptionCodec.toJson(
                listOf(
                    "dodo-android-provider-geo-v1",
                    subscriptionId,
                    primaryUrl.orEmpty(),
                    geositeUrl.orEmpty(),
                )
            )
        )
    }

    /**
     * Parses the bundled catalog asset once and caches it in GeoDataStore.catalog. Later calls
     * return without taking the lock. A read or parse failure stores nothing, so the next call
     * tries again.
     */
    @Throws(IOException::class, JSONException::class)
    fun loadCatalog(context: Context): Pair<GeoFile, GeoFile> {
        val cached = GeoDataStore.catalog
        if (cached != null) return cached
        synchronized(this) {
            var loaded = GeoDataStore.catalog
            if (loaded == null) {
                val text = context.assets.open("xray/android-geodata-catalog.json")
                    .bufferedReader()
                    .use { it.readText() }
                loaded = GeoCatalogParser.parse(text)
                GeoDataStore.catalog = loaded
            }
            return loaded
        }
    }

    /**
     * Fetches 262144 bytes (256 KiB) with 7-second timeouts and returns the number of body bytes
     * read. For 4xx the error stream is drained instead, and a missing stream counts as 0.
     * Statuses outside 200..499 throw, and every failure is rethrown unchanged.
     */
    @Throws(IOException::class)
    fun measureDownload(): Int {
        val outcome = runCatching {
            val connection = openHttpConnection(
                7_000,
                "https://speed.cloudflare.com/__down?bytes=262144",
            )
            try {
                val code = connection.responseCode
                if (code !in 200..499) throw IOException("HTTP $code")

                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                stream?.use { it.readBytes().size } ?: 0
            } finally {
                connection.disconnect()
            }
        }
        return outcome.getOrElse { throw it }
    }

    /**
     * Derived from nanoTime, so the value is monotonic but not wall-clock time. It is meaningful
     * only as a difference between two calls.
     */
    fun nowMs(): Long = System.nanoTime() / 1_000_000L

    /**
     * Returns any status from 200 to 499 after a best-effort drain of the body. Other statuses
     * throw IOException, and the connection is always disconnected.
     */
    @Throws(IOException::class)
    fun pingUrl(url: String): Int {
        val conn = openHttpConnection(6_000, url)
        try {
            val code = conn.responseCode
            if (code !in 200..499) throw IOException("HTTP $code")
            // Draining the body is best effort; the status code is the result.
            runCatching {
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                stream?.use { it.readBytes() }
            }
            return code
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Creates the shared data store once, using double-checked lookup under this object's monitor.
     * Concurrent first callers therefore share a single instance.
     */
    fun getDataStore(context: Context): GeoDataStore {
        val current = GeoDataStore.instance
        if (current != null) return current
        synchronized(this) {
            var store = GeoDataStore.instance
            if (store == null) {
                val applicationContext = context.applicationContext
                store = GeoDataStore(
                    SubscriptionStorage(applicationContext, 0),
                    NativeStore(context, 2),
                )
                GeoDataStore.instance = store
            }
            return store
        }
    }

    /**
     * Same once-only creation for the provider repository, backed by its own NativeStore.
     */
    fun getProviderRepository(context: Context): ProviderGeoRepository {
        val current = ProviderGeoRepository.instance
        if (current != null) return current
        synchronized(this) {
            var repository = ProviderGeoRepository.instance
            if (repository == null) {
                repository = ProviderGeoRepository(NativeStore(context, 3))
                ProviderGeoRepository.instance = repository
            }
            return repository
        }
    }

    /**
     * Creates the scheduler once with callbacks bound to the application context. Its callbacks
     * run updateSubscriptionGeo and removeStaleScopes.
     */
    fun getGeoScheduler(context: Context): GeoScheduler {
        val current = GeoScheduler.instance
        if (current != null) return current
        synchronized(this) {
            var scheduler = GeoScheduler.instance
            if (scheduler == null) {
                val applicationContext = context.applicationContext
                val tracker = GeoUpdateTracker
                val created = GeoScheduler(
                    tracker,
                    { id: String -> updateSubscriptionGeo(applicationContext, id) },
                    { id: String, scopes: String? -> removeStaleScopes(applicationContext, id, scopes) },
                )
                GeoScheduler.instance = created
                // The tracker's schedule and cancel hooks are installed only here. Until the first
                // call to this method, the tracker has no scheduler to forward to.
                tracker.onSchedule = created::schedule
                tracker.onCancel = { id: String -> created.cancel(id) }
                scheduler = created
            }
            return scheduler
        }
    }
}
