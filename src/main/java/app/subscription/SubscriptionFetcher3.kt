/*
 * Turns a downloaded subscription body and its response headers into a ResponseData wrapping a
 * SubscriptionProfile, or null when the body yields no links. buildSubscription reads metadata
 * through SubscriptionParser and links through LinkExtractor. It then derives, in sequence, the
 * profile name, provider hints, support and refill links, network header overrides, expiry and
 * traffic figures. When a stored profile is passed in, its id and migration digests are kept, and
 * user fields the new response does not mention keep their old values. The assembled profile goes
 * through fragmentation and geo-data steps before it is returned.
 */
package app.subscription

import app.network.NetworkHeaderSettings
import functions.ContentFunction
import keys.UriParser
import kotlin.math.floor
import subscription.SubscriptionInfo

/**
 * settings supplies the clock, id factory and URI resolver; fragmentName can name the profile
 * through its '#' part; existing is the stored profile being refreshed, or null for a new one.
 */
class SubscriptionFetcher3(
    private val settings: SubscriptionRepository,
    private val fragmentName: String,
    private val existing: SubscriptionProfile?,
) : ContentFunction<String, Map<String, String>, RedirectInfo, ResponseData?> {

    /**
     * Returns null when the body has no links. Throws InvalidInputException when the server
     * address bootstrap is enabled, and UnsupportedOperationException when a numeric expiry is NaN
     * or infinite.
     */
    override fun buildSubscription(
        body: String,
        responseHeaders: Map<String, String>,
        context: RedirectInfo,
    ):
        ResponseData?
    {
        val url = context.subscriptionSource
        val effectiveUrl = context.receivedUrl
        val subInfoResult = SubscriptionParser.mergeResults(body, responseHeaders)
        val supportRaw = subInfoResult.supportText
        val subInfo = subInfoResult.subInfo
        val profileTitle = subInfoResult.profileTitle
        val profileWebPageUrl = subInfoResult.webPageText
        val announceRaw = subInfoResult.description
        val refillDate = subInfoResult.providerText
        val routingRulesRaw = subInfoResult.androidRoutingInput
        val profileUrl = subInfoResult.androidAutoroutingUrl
        val updateIntervalHeader = subInfoResult.updateIntervalHours

        // parseBody yields a triple: the formatted links go back in ResponseData, the links form
        // the profile, and the visible-link map fills both formattedLinks and visibleLinks.
        val parsed = LinkExtractor.parseBody(body)
        val links = parsed.second
        val visibleLinks = parsed.third
        val formattedLinks = parsed.first
        if (links.isEmpty()) return null

        // Name precedence: the header profile title, then the decoded '#' fragment of
        // fragmentName, then the URL host, then "Subscription"; decode failures are ignored and
        // fall through to the next source.
        var profileName = profileTitle ?: ""
        if (profileName.isEmpty()) {
            val idx = fragmentName.indexOf('#')
            if (idx >= 0) {
                try {
                    profileName = LinkCodec.decode(fragmentName.split(*charArrayOf()).last())
                } catch (_: Exception) {}
            }
        }
        if (profileName.isEmpty()) {
            val host = UrlUtils.parseUrl(url)?.host
            profileName = host ?: "Subscription"
        }
        val serverAddress = TextUtils2.resolveServerAddressBootstrap(url, responseHeaders)
        // A resolved bootstrap whose enabled flag is true aborts the whole build rather than being
        // stored.
        if (serverAddress?.enabled == true) {
            throw InvalidInputException("Invalid server address bootstrap", 0)
        }

        val now = settings.clock.now()
        val idFactory = settings.parserFactory
        val lastUpdateTime = Timestamp(now, true)
        // Migration digests are carried over from the stored profile so a refresh does not lose
        // them.
        val previousMigrationDigests = existing?.migrationHistoryDigests ?: emptyList()
        val providerStatus = KeyFormat.keyOf(url)
        // The legacy hint is built only when the source URL has a key and the received URL maps to
        // the same key. It needs exactly one provider-id header and at most one connector-id
        // header; any other count gives null.
        val legacyHintProvider = if (providerStatus != null && KeyFormat.keyOf(effectiveUrl) == providerStatus) {
            val providerValues = subInfoEntries(responseHeaders, "x-dodo-provider-id")
            val connectorValues = subInfoEntries(responseHeaders, "x-dodo-connector-id")
            if (providerValues.size != 1 || connectorValues.size > 1) {
                null
            } else {
                val providerId = providerValues.single().value
                val hintDict = mutableMapOf<String, Any?>("providerId" to providerId, "origin" to providerStatus)
                if (connectorValues.isNotEmpty()) {
                    hintDict["connectorId"] = connectorValues.single().value
                }
                TextUtils2.parseProviderHint(hintDict, url)
            }
        } else {
            null
        }
        // The connector bridge needs a host key for the source URL, and the requested and received
        // URLs must have the same non-null host key.
        val boundRequested = KeyFormat.hostKey(context.requestedUrl)
        val effectiveBound = KeyFormat.hostKey(effectiveUrl)
        val connectorBridge = if (KeyFormat.hostKey(url) != null && boundRequested != null && boundRequested == effectiveBound) {
            val providerValues = subInfoEntries(responseHeaders, "x-dodo-provider-id")
            if (providerValues.size != 1) {
                null
            } else {
                // The connector id is the host of the received URL; both ids must pass the
                // KeyFormat checks, and the bridge also records the SHA-256 hex of the source URL.
                val effectiveUri = UriParser.parseUriOrNull(effectiveUrl)
                val connectorId = effectiveUri?.host ?: null
                if (connectorId == null) {
                    null
                } else {
                    val providerId = providerValues.single().value
                    val pair = if (providerId is String && KeyFormat.isProviderId(providerId) && KeyFormat.isConnectorId(connectorId)) {
                        Pair(providerId, connectorId)
                    } else {
                        null
                    }
                    if (pair != null) Base64Matcher(pair.first, pair.second, TextUtils2.sha256Hex(url), false) else null
                }
            }
        } else {
            null
        }

        // The support link is extracted, normalized and trimmed; an empty result leaves supportUrl
        // null.
        var supportCandidate = TextUtils2.trimJsonWhitespace(
            SubscriptionRepository.normalizeLink(SubscriptionRepository.extractLink(supportRaw) ?: "")
        )
        val supportUrl: String?
        if (supportCandidate.isNotEmpty()) {
            // "@name" handles are turned into Telegram links
            if (supportCandidate.startsWith("@") && supportCandidate.length > 1) {
                supportCandidate = "https://t.me/" + supportCandidate.substring(1)
            }
            val supportUri = UrlUtils.parseUrl(supportCandidate)
            supportUrl = if (supportUri == null || !supportUri.hasWebScheme() || supportUri.host.isEmpty()) {
                if (!Regex("").containsMatchIn(supportCandidate) && !supportCandidate.startsWith("") &&
                    !Regex("").matches(supportCandidate)
                ) {
                    null
                } else {
                    "https://" + supportCandidate
                }
            } else {
                supportCandidate
            }
        } else {
            supportUrl = null
        }

        // Only public https links without user info are accepted
        val refillLink = SubscriptionRepository.extractLink(refillDate)
        val refillDateValue: String? = run {
            // Links longer than 2048 characters, or that do not parse, are dropped before any host
            // checks.
            if (refillLink == null || refillLink.isEmpty() || refillLink.length > 2048) return@run null
            val refillUri = UriParser.parseUriOrNull(refillLink) ?: return@run null
            val refillHost = refillUri.host
            if (UrlUtils.lowercase(refillUri.scheme) != "https" ||
                TextUtils2.trimJsonWhitespace(refillHost).isEmpty() ||
                refillUri.userInfo.isNotEmpty()
            ) {
                return@run null
            }
            val host = UrlUtils.lowercase(TextUtils2.trimJsonWhitespace(refillHost))
            // Hosts that resolve locally are rejected: localhost, any .localhost subdomain and
            // 0.0.0.0.
            if (host.isEmpty() || host == "localhost" || host.endsWith(".localhost") || host == "0.0.0.0") {
                return@run null
            }
            // A colon marks an IPv6 literal: the unspecified and loopback addresses and a set of
            // prefixes are rejected.
            if (host.contains(':')) {
                if (host == "::" || host == "::1") return@run null
                val blockedPrefixes = listOf("", "", "", "", "", "")
                if (blockedPrefixes.any { host.startsWith(it) }) return@run null
            } else {
                val octets = host.split(*charArrayOf()).map { TextUtils2.parseLongLiteral(it) }
                if (octets.size == 4 && octets.all { it != null }) {
                    val first = octets[0]!!
                    val second = octets[1]!!
                    if (first == 0L || first == 10L || first == 127L ||
                        first == 169L && second == 254L ||
                        first == 172L && 16L <= second && second < 32L ||
                        first == 192L && second == 168L
                    ) {
                        return@run null
                    }
                }
            }
            UrlUtils.rebuildUrl(refillUri, null, null, 94)?.toString()
        }

        // Provider info exists only when there is a support or refill link; its userId is the
        // trimmed profile name, or "Subscription" when that is blank.
        val providerInfo: ProviderInfo?
        if (supportUrl == null && refillDateValue == null) {
            providerInfo = null
        } else {
            val name = TextUtils2.trimJsonWhitespace(profileName)
            providerInfo = ProviderInfo(
                providerId = "subscription",
                providerName = "free",
                userId = name.ifEmpty { "Subscription" },
                purchaseUrl = refillDateValue,
                status = supportUrl,
                lastPaymentAmount = null,
                lastPaymentDate = null,
                expirationDate = null,
                null,
                null,
                emptyList(),
                null,
                false,
                null,
                null,
                null,
                null,
            )
        }

        val normalizedHeaderNames = GeoCacheUtils.normalizeHeaders(responseHeaders)
        val extractedNetworkHeaders = NetworkHeaderSettings.networkHeaderNames
        // Bodies over 2,000,000 characters are not scanned for header values.
        val sourceHeaders: Map<String, String> = if (body.length > 2000000) {
            emptyMap()
        } else {
            // Values found directly in the body take priority; an embedded body only adds keys not
            // already collected.
            val collected = LinkedHashMap(SubscriptionParser.extractKeyValues(body, extractedNetworkHeaders))
            val embeddedBody = SubscriptionParser.extractEmbeddedBody(body)
            if (embeddedBody != null) {
                for ((key, value) in SubscriptionParser.extractKeyValues(embeddedBody, extractedNetworkHeaders)) {
                    collected.putIfAbsent(key, value)
                }
            }
            collected
        }
        // Response headers win; values found in the body only fill the gaps
        val headers = LinkedHashMap(normalizedHeaderNames)
        // Iterating the names in sorted order fixes the insertion order of the added keys in the
        // LinkedHashMap. Each body value is normalized the same way as the response headers, and
        // values that do not survive normalization are skipped.
        for (key in NetworkHeaderSettings.networkHeaderNames.sorted()) {
            if (!headers.containsKey(key)) {
                val value = sourceHeaders[key] ?: continue
                val normalized = GeoCacheUtils.normalizeHeaders(mapOf(key to value))[key]
                if (normalized != null) {
                    headers[key] = normalized
                }
            }
        }
        // The first non-empty value among the expire keys is taken; empty and "0" mean no expiry.
        val uploadStr = SubscriptionProfile.expireKeys.firstNotNullOfOrNull { subInfo[it]?.takeIf { it.isNotEmpty() } }
        val expireDate: Timestamp? = if (uploadStr != null && uploadStr.isNotEmpty() && uploadStr != "0") {
            val numeric = UrlUtils.parseDouble(uploadStr)
            if (numeric != null) {
                if (numeric.isNaN() || numeric.isInfinite()) {
                    throw UnsupportedOperationException("Infinity or NaN toInt")
                }
                // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
                var rounded = if (numeric < 0.0) {
                    -floor(-numeric + 0.5).toLong()
                } else {
                    floor(numeric + 0.5).toLong()
                }
                // values below 10^10 are seconds rather than milliseconds
                if (rounded < 10000000000L) {
                    rounded *= 1000L
                }
                DateTimeUtil.fromEpochMillis(rounded)
            } else {
                // A value that is not a number is read as an ISO date-time instead.
                DateTimeUtil.parseIsoDateTime(uploadStr)
            }
        } else {
            null
        }

        // Without an expiry value, durations written in the profile name are summed in
        // microseconds: one day is 86,400,000,000, one hour 3,600,000,000 and one minute
        // 60,000,000. Matches with non-positive or unparsable numbers are skipped.
        val expirationDate = expireDate ?: run {
            val namePart = UrlUtils.lowercase(profileName.replace('\u00A0', ' '))
            if (TextUtils2.trimJsonWhitespace(namePart).isEmpty()) null
            else {
                var totalUs = 0L
                var found = false
                for (m in SubscriptionProfile.durationPattern.findAll(namePart)) {
                    val value = TextUtils2.parseLongLiteral(m.groupValues[1]) ?: continue
                    val unitStr = m.groupValues[2]
                    if (value <= 0L) continue
                    when {
                        unitStr.startsWith("") || unitStr.startsWith("") -> {
                            totalUs += value * 86_400_000_000L
                            found = true
                        }
                        unitStr.startsWith("") || unitStr.startsWith("") -> {
                            totalUs += value * 3_600_000_000L
                            found = true
                        }
                        unitStr.startsWith("") || unitStr.startsWith("") -> {
                            totalUs += value * 60_000_000L
                            found = true
                        }
                    }
                }
                if (found && totalUs > 0L) {
                    // now is cut to a multiple of 1000 before adding; a name with "2 days" gives
                    // now plus 172,800,000,000.
                    val nowUs = now / 1000L * 1000L
                    Timestamp(nowUs + totalUs, true)
                } else null
            }
        }
        val uploadKey = TextUtils2.firstNonEmptyValue(subInfo, listOf("", "", "", ""))
        val downloadKey = TextUtils2.firstNonEmptyValue(subInfo, listOf("download", "traffic_download", "down", ""))
        val totalFallback = TextUtils2.firstNonEmptyValue(subInfo, listOf("total", "traffic_limit", "trafficTotal", "limit"))
        // A non-empty traffic_limit wins; otherwise the first non-empty total-style value is used.
        val limit = if ((subInfo["traffic_limit"] ?: totalFallback).isEmpty()) totalFallback else (subInfo["traffic_limit"] ?: totalFallback)
        // A non-empty traffic_used wins. Otherwise upload and download are added, an unparsable
        // side counting as 0, so "100" and "250" give "350". When neither parses, the result is
        // "0".
        val used = subInfo["traffic_used"]?.takeIf { it.isNotEmpty() } ?: run {
            val upNum = TextUtils2.parseLongLiteral(uploadKey)
            val downNum = TextUtils2.parseLongLiteral(downloadKey)
            if (upNum == null && downNum == null) "0" else ((upNum ?: 0L) + (downNum ?: 0L)).toString()
        }
        val supportLink = supportRaw?.let { TextUtils2.trimJsonWhitespace(it) }?.takeIf { it.isNotEmpty() }
            ?: (subInfo["support-url"] ?: subInfo["supportUrl"] ?: subInfo["support_url"])
                ?.let { TextUtils2.trimJsonWhitespace(it) }
        // The header web page URL is preferred; otherwise several spellings of the key in subInfo
        // are tried in order, and the result is trimmed.
        val profilePageUrl = profileWebPageUrl?.let { TextUtils2.trimJsonWhitespace(it) }?.takeIf { it.isNotEmpty() }
            ?: (subInfo["profile-web-page-url"] ?: subInfo["profileWebPageUrl"] ?: subInfo["profile_web_page_url"]
                ?: subInfo["profile-url"] ?: subInfo["profileUrl"])
                ?.let { TextUtils2.trimJsonWhitespace(it) }

        // The expiry goes into the password field, as an ISO string when it was parsed, or else as
        // the raw non-zero value.
        val userInfo = SubscriptionInfo(
            username = profileName,
            password = expirationDate?.toIsoString() ?: uploadStr?.takeIf { it.isNotEmpty() && it != "0" },
            trafficUsed = used,
            trafficLimit = limit.ifEmpty { "0" },
            upload = uploadKey,
            download = downloadKey,
            total = totalFallback,
        )

        // Reusing the stored id keeps the refreshed profile the same entity; a new id is made only
        // for a first fetch. The announcement is cut to 4000 characters.
        var subscription = SubscriptionProfile(
            id = existing?.id ?: idFactory.newId(),
            user = userInfo,
            links = links,
            subUrl = url,
            providerInfo = providerInfo,
            supportUrl = supportUrl,
            profileUrl = profilePageUrl?.takeIf { it.isNotEmpty() },
            profileTitle = TextUtils2.firstLineSummary(profileTitle),
            announce = TextUtils2.truncateWithEllipsis(4000, announceRaw),
            androidRoutingInput = routingRulesRaw,
            androidAutoroutingUrl = profileUrl,
            bridge = legacyHintProvider,
            connectorBridge = connectorBridge,
            formattedLinks = visibleLinks,
            formattingDisabled = emptyMap(),
            serverAddress = serverAddress,
            migrationHistoryDigests = previousMigrationDigests,
            visibleLinks = LinkedHashSet(visibleLinks.keys),
            updateIntervalHours = TextUtils2.toUpdateIntervalHours(updateIntervalHeader?.toLong()),
            lastUpdateTime = lastUpdateTime,
            networkHeaderOverrides = headers,
        )

        // Keys are lowercased, trimmed and have '-' turned into '_', so "Traffic-Used" matches
        // "traffic_used". Each new field replaces the old one only when a related key is present.
        // trafficUsed is also refreshed when only upload or download keys appear, since it can be
        // derived from them.
        if (existing != null) {
            val oldUser = existing.user
            val cleanedRawKeys = subInfo.keys.map {
                UrlUtils.lowercase(TextUtils2.trimJsonWhitespace(it)).replace('-', '_')
            }.toSet()
            val usernameRaw = SubscriptionRepository.containsAny(cleanedRawKeys, "username", "user", "shortuuid")
            val passwordRaw = SubscriptionRepository.containsAny(cleanedRawKeys, "expire", "expireat", "expire_at", "expires",
                "expiresat", "expires_at", "expiry", "expiration", "expiredate", "expire_date", "expiration_date")
            val uploadRaw = SubscriptionRepository.containsAny(cleanedRawKeys, "upload", "traffic_upload", "", "")
            val downloadRaw = SubscriptionRepository.containsAny(cleanedRawKeys, "download", "traffic_download", "down", "")
            val usedRaw = SubscriptionRepository.containsAny(cleanedRawKeys, "traffic_used", "trafficused", "used")
            val limitRaw = SubscriptionRepository.containsAny(cleanedRawKeys, "traffic_limit", "trafficlimit", "total",
                "traffic_total", "traffictotal", "limit")
            val merged = SubscriptionInfo(
                username = if (usernameRaw) userInfo.username else oldUser.username,
                password = if (passwordRaw) userInfo.password else oldUser.password,
                trafficUsed = if (usedRaw || uploadRaw || downloadRaw) userInfo.trafficUsed else oldUser.trafficUsed,
                trafficLimit = if (limitRaw) userInfo.trafficLimit else oldUser.trafficLimit,
                upload = if (uploadRaw) userInfo.upload else oldUser.upload,
                download = if (downloadRaw) userInfo.download else oldUser.download,
                total = if (limitRaw) userInfo.total else oldUser.total,
            )
            subscription = subscription.copy(user = merged)
        }
        // Fragmentation runs after the user merge so it sees the final profile; geo data is
        // applied last, using the stored profile.
        subscription = LinkConfigBuilder.applyFragmentation(subscription, responseHeaders, settings.uriResolver, existing)
        return ResponseData(GeoDataParser.withGeoData(subscription, existing), formattedLinks, false, emptyMap())
    }

    /**
     * Matches by lowercasing each header name, so differently cased duplicates are all returned,
     * and callers that require exactly one entry then reject them. key must already be lowercase
     * to match.
     */
    private fun subInfoEntries(headers: Map<String, String>, key: String): List<Map.Entry<String, String>> {
        return headers.entries.filter { UrlUtils.lowercase(it.key) == key }
    }
}
