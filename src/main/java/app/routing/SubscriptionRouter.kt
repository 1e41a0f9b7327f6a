/*
 * Keeps one smart-routing profile per subscription in preferences, given either as inline JSON or
 * fetched from an HTTPS source, and caches fetch results under success and failure time limits.
 * updateProfile normalizes the input, signs it, bumps the subscription's generation, stores a
 * prepared entry and then decides whether to fetch. fetchProfile follows a few same-origin
 * redirects within one shared deadline. Every stage rechecks isCurrent, so a newer update or
 * clearStoredRoutes makes older work stop before it writes. readEntry parses stored entries
 * strictly and treats anything malformed as absent.
 */
package app.routing

import app.geo.install.ComposeUtils
import app.json.JsonParser
import app.net.parseUriOrNull
import app.layout.ProviderEntry
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.routing.InvalidArgumentException as JsonReadException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import subscription.Announcement
import subscription.ProxyLinkCodec

/**
 * profileListener receives each profile before that profile is persisted, and a generation check
 * follows each call to it.
 */
internal class SubscriptionRouter(
    private val storage: FlutterPrefs,
    private val profileListener: ((String, SmartRoutingProfile) -> Unit)? = null,
) {
    private val clock: () -> Instant = Instant::now
    private val timeoutMillis = 8_000
    /**
     * 24 h = 86,400,000 ms; a successful fetch younger than this is reused without a new request.
     */
    private val successTtlMillis = 24L * 60L * 60L * 1000L
    /**
     * 5 min = 300,000 ms; a failure younger than this suppresses a retry.
     */
    private val failureTtlMillis = 5L * 60L * 1000L
    /**
     * 256 KiB = 262,144 bytes.
     */
    private val maxBodyBytes = 256 * 1024
    private val maxRedirects = 3
    private val lock = Any()
    /**
     * Generation counter per subscription id; an id that is absent counts as generation 0.
     */
    private val generations = ConcurrentHashMap<String, Int>()
    /**
     * In-memory failure times, consulted when the stored entry carries no lastFailureAt.
     */
    private val lastFailures = ConcurrentHashMap<String, Instant>()

    @Throws(IOException::class)
    private fun fetchProfile(entry: ProviderEntry): SmartRoutingProfile? {
        var url = entry.label!!.parseUriOrNull() ?: throw IOException("routing source invalid")
        // One deadline covers every redirect hop, not each hop separately.
        val endNanos = System.nanoTime() + timeoutMillis * 1_000_000L
        var redirects = 0
        while (isCurrent(entry)) {
            // For example, if the first hop used 3,000 of the 8,000 ms, the next hop gets 5,000 ms
            // for the connect timeout and 5,000 ms for the read timeout.
            val remainingMillis = ((endNanos - System.nanoTime()) / 1_000_000L).toInt()
            if (remainingMillis <= 0) throw IOException("routing deadline")
            val connection = URL(url.toString()).openConnection() as HttpURLConnection
            val statusCode: Int
            val location: String?
            val contentLength: Long?
            val bytes: ByteArray
            try {
                // Redirects are handled manually so that each target can be checked below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = remainingMillis
                connection.readTimeout = remainingMillis
                connection.useCaches = false
                mapOf(
                    "Accept" to "application/json, text/plain, */*",
                    "User-Agent" to "ExampleApp-Routing",
                ).forEach(connection::setRequestProperty)
                statusCode = connection.responseCode
                location = connection.getHeaderField("Location")
                contentLength = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull()
                // A non-2xx status or a declared length over the limit leaves the body unread.
                bytes = if (statusCode !in 200..299 || (contentLength != null && contentLength > maxBodyBytes)) {
                    ByteArray(0)
                } else {
                    val output = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(8 * 1024)
                        while (output.size() <= maxBodyBytes) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                        }
                    }
                    output.toByteArray()
                }
            } finally {
                // Runs on success and on failure, so no connection is left open.
                connection.disconnect()
            }
            if (statusCode in listOf(301, 302, 303, 307, 308)) {
                val target = location?.let { url.resolve(it) }
                // The post-increment lets redirects 0, 1 and 2 through and rejects the fourth.
                // Both hops must use https with the same case-insensitive host and the same port,
                // and the target must carry no user info.
                if (target == null || redirects++ >= maxRedirects ||
                    url.scheme != "https" || target.scheme != "https" ||
                    url.host.lowercase(Locale.ROOT) != target.host.lowercase(Locale.ROOT) ||
                    url.port != target.port || target.userInfo.isNotEmpty()
                ) throw IOException("routing redirect rejected")
                // The next loop pass starts at the target, with its fragment removed.
                url = target.withoutFragment()
                continue
            }
            if (statusCode !in 200..299 || (contentLength != null && contentLength > maxBodyBytes))
                throw IOException("routing response rejected")
            if (bytes.size > maxBodyBytes) throw IOException("routing response limit")
            // The generation may have moved while the body was read.
            if (!isCurrent(entry)) throw IOException("routing cancelled")
            val raw = UriUtil.decodeUtf8(bytes) ?: throw IOException("routing response not UTF-8")
            if (RoutingConfig.isRoutingOffLink(raw)) return null
            return RoutingConfig.parseRoutingInput(raw)
                ?: throw IOException("routing profile unsupported")
        }
        // Reached only when the loop condition finds the entry stale.
        throw IOException("routing cancelled")
    }

    /**
     * merge stores 1 for a new id and adds 1 otherwise. Either way, in-flight work carrying the
     * old generation fails isCurrent.
     */
    fun bumpGeneration(subscriptionId: String): Int = generations.merge(subscriptionId, 1, Int::plus) ?: 0

    /**
     * Elvis binds tighter than ==, so a missing id compares as 0 against entry.index.
     */
    private fun isCurrent(entry: ProviderEntry) = generations[entry.identifier] ?: 0 == entry.index

    /**
     * Runs under the lock that persistEntry takes, so no stale write can land between the
     * generation bumps and the key removal.
     */
    fun clearStoredRoutes() {
        synchronized(lock) {
            // The keys are copied first because bumpGeneration modifies the map being iterated.
            generations.keys.toList().forEach(::bumpGeneration)
            lastFailures.clear()
            val routeKeys = storage.getKeys()
                .filter { it.startsWith("android_subscription_routing_v1_") }
            val editor = storage.prefs.edit()
            val prefsEditor = PrefsEditor(editor)
            // Writes a null value for every key with the routing prefix.
            routeKeys.forEach { prefsEditor.putString(it, null) }
            editor.apply()
        }
    }

    /**
     * Returns null for an invalid id or when no readable entry is stored.
     */
    fun storedProfile(subscriptionId: String): SmartRoutingProfile? {
        if (ProxyLinkCodec.isValidRemark(subscriptionId)) {
            val entry = readEntry(subscriptionId)
            if (entry != null) return entry.profile
        }
        return null
    }

    /**
     * Returns early without bumping the generation when the input has neither a profile, an "off"
     * request nor a valid HTTPS source.
     */
    fun updateProfile(subscriptionId: String, profileJSON: String?, sourceUrl: String?) {
        if (!ProxyLinkCodec.isValidRemark(subscriptionId)) return
        val rawProfile = profileJSON?.let { UriUtil.trimWhitespace(it) }
        // "off" matches in any case, as does a routing-off link.
        val clearOverride = rawProfile?.lowercase(Locale.ROOT) == "off" ||
            rawProfile?.let { RoutingConfig.isRoutingOffLink(it) } == true
        val directProfile = if (rawProfile.isNullOrEmpty()) null else RoutingConfig.parseRoutingInput(rawProfile)
        // A source given alongside an "off" request is ignored.
        val normalizedSource = if (clearOverride) null
        else ProxyLinkCodec.normalizeHttpsUrl(sourceUrl?.let { UriUtil.trimWhitespace(it) })
        if (!clearOverride && directProfile == null && normalizedSource == null) return
        // The profile text is "off", the direct profile re-serialized as JSON, or empty when only
        // a source was given.
        val profileText = when {
            clearOverride -> "off"
            directProfile != null -> {
                val builder = StringBuilder()
                ComposeUtils.appendJson(builder, directProfile.toMap())
                builder.toString()
            }
            else -> ""
        }
        // The signature covers the profile text and the source joined by a newline, so repeating
        // the same call reproduces the same signature.
        val signature = ProxyLinkCodec.shortHash(profileText + "\n${normalizedSource.orEmpty()}")
        // The bump happens before the read, so any older call still running stops at its next
        // generation check.
        val current = ProviderEntry(bumpGeneration(subscriptionId), 0, subscriptionId, normalizedSource)
        val existing = readEntry(subscriptionId)
        if (!isCurrent(current)) return
        val sourceChanged = normalizedSource != existing?.sourceUrl
        // An unsigned entry that was already fetched from the same source counts as unchanged.
        val signatureChanged = !((existing != null && existing.metadataSignature == null &&
            existing.sourceUrl == normalizedSource && existing.fetchedAt != null && !clearOverride) ||
            existing?.metadataSignature == signature)
        val cacheValid = !sourceChanged && !signatureChanged
        if (sourceChanged || signatureChanged) lastFailures.remove(subscriptionId)
        // A changed signature with no inline profile keeps the previously stored profile until a
        // fetch replaces it.
        val profile = when {
            clearOverride -> null
            signatureChanged -> directProfile ?: existing?.profile
            else -> existing?.profile
        }
        // Any change resets both timestamps, which forces the fetch below.
        val fetchedAt = if (cacheValid) existing?.fetchedAt else null
        val failedAt = if (cacheValid) existing?.lastFailureAt else null
        val prepared = Announcement(normalizedSource, profile, fetchedAt, signature, failedAt)
        // Storage is also rewritten when the stored entry has no signature, so that it gains one.
        if (sourceChanged || signatureChanged || existing?.metadataSignature == null) {
            if (profile != null && profileListener != null) {
                profileListener.invoke(subscriptionId, profile)
                if (!isCurrent(current)) return
            }
            persistEntry(current, prepared)
        }
        // Fetching needs a source and never happens when routing is switched off.
        if (!isCurrent(current) || normalizedSource == null || clearOverride) return
        if (cacheValid) {
            val timestamp = clock().toEpochMilli()
            val latestFailure = failedAt ?: lastFailures[subscriptionId]
            // For example, a failure 120,000 ms ago lies in 0 until 300,000, so the fetch is
            // skipped. A negative difference, from a clock set back, counts as neither recent
            // failure nor recent success.
            val recentFailure = latestFailure?.toEpochMilli()?.let { timestamp - it in 0 until failureTtlMillis }
            val recentSuccess = fetchedAt?.toEpochMilli()?.let { timestamp - it in 0 until successTtlMillis }
            if (recentFailure == true || recentSuccess == true) return
        }
        if (!isCurrent(current)) return
        try {
            // resolved is null when the source returns an off link; null is then stored as the
            // profile.
            val resolved = fetchProfile(current)
            if (!isCurrent(current)) return
            if (profileListener != null && resolved != null) {
                profileListener.invoke(subscriptionId, resolved)
                if (!isCurrent(current)) return
            }
            val now = clock()
            val newEntry = Announcement(
                normalizedSource,
                resolved,
                now,
                signature,
                null,
            )
            // The in-memory failure is cleared only if this write actually happened.
            if (persistEntry(current, newEntry)) {
                lastFailures.remove(subscriptionId)
            }
        } catch (error: Exception) {
            if (!isCurrent(current)) return
            val now = clock()
            // Recorded in memory even if persisting fails, so the 5-minute backoff still applies.
            lastFailures[subscriptionId] = now
            val existingNow = readEntry(subscriptionId)
            // The failure time is stored only while the stored entry still points at the same
            // source, and its profile and fetchedAt are kept.
            if (existingNow != null && existingNow.sourceUrl == normalizedSource) {
                persistEntry(
                    current,
                    Announcement(
                        existingNow.sourceUrl,
                        existingNow.profile,
                        existingNow.fetchedAt,
                        signature ?: existingNow.metadataSignature,
                        now,
                    ),
                )
            }
        }
    }

    /**
     * The check and the write share the lock with clearStoredRoutes. This stops a cleared or
     * superseded subscription from being rewritten. Returns whether the write happened.
     */
    private fun persistEntry(current: ProviderEntry, entry: Announcement): Boolean {
        synchronized(lock) {
            if (isCurrent(current)) {
                storage.applyConfig {
                    putString(ProxyLinkCodec.subscriptionRoutingKey(current.identifier), entry.encodeJson())
                }
                return true
            }
        }
        return false
    }

    private fun readEntry(subscriptionId: String): Announcement? {
        // A stored text over 512 KiB is treated as absent.
        val text = storage.getString(ProxyLinkCodec.subscriptionRoutingKey(subscriptionId))
            ?.takeIf { it.length <= 512 * 1024 } ?: return null
        try {
            val parser = JsonParser(text, 1)
            parser.skipWhitespace()
            val parsed = parser.readValue()
            parser.skipWhitespace()
            // Anything after the JSON value, apart from whitespace, rejects the whole entry.
            if (parser.position != text.length) parser.fail("Unexpected character")
            val value = parsed as? Map<*, *> ?: return null
            val version = value["version"]
            val expectedVersion: Number = 1L
            // Version 1 is accepted as any integral Number or as the Double 1.0. A non-number is
            // compared with equals, which does not match.
            val versionMatches = if (version is Number) {
                if (version is Double) version.toDouble() == expectedVersion.toDouble() else version.toLong() == 1L
            } else {
                version == expectedVersion
            }
            if (!versionMatches) return null
            val rawProfile = value["profileJSON"]
            val profile = (rawProfile as? String)?.let { RoutingConfig.parseRoutingInput(it) }
            if (rawProfile != null && profile == null) return null
            val rawSource = value["sourceUrl"]
            val normalizedUrl = (rawSource as? String)?.let { ProxyLinkCodec.normalizeHttpsUrl(it) }
            if (rawSource != null && normalizedUrl == null) return null
            // A timestamp that cannot be parsed becomes null instead of rejecting the entry.
            val fetchedAt = (value["fetchedAt"] as? String)?.let { ProxyLinkCodec.parseInstant(it) }
            val metadataSignature = (value["metadataSignature"] as? String)
                ?.takeIf { HASH_PATTERN.matches(it) }
            val lastFailureAt = (value["lastFailureAt"] as? String)?.let { ProxyLinkCodec.parseInstant(it) }
            return Announcement(normalizedUrl, profile, fetchedAt, metadataSignature, lastFailureAt)
        } catch (error: JsonReadException) {
            // A malformed stored entry is treated as absent.
        }
        return null
    }

    companion object {
        val HASH_PATTERN = Regex("[a-f0-9]{64}")
        val ISO_DATE_TIME_PATTERN = Regex("^([+-]?\\d{4,6})-?(\\d\\d)-?(\\d\\d)(?:[T ](\\d\\d)(?::?(\\d\\d)(?::?(\\d\\d)(?:[.,](\\d+))?)?)?( ?[zZ]| ?([-+])(\\d\\d)(?::?(\\d\\d))?)?)?\$")
    }
}
