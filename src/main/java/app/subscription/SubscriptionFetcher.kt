/*
 * Downloads a subscription body over HTTP(S), following same-origin redirects while enforcing a
 * deadline, an attempt count and byte limits, and switches to alternate URLs when the primary one
 * fails. fetch drives the work: it calls executeRequest for the current URL, retries a transient
 * failure once, moves to the next configured candidate on TLS errors, status 451, transient
 * failures or HTML-like answers, and may try a compat-headers request before returning through
 * resultWithFallbacks. The mutable counters and flags below are shared by every request of one
 * instance, so an instance serves a single fetch, with its clock started at construction.
 * retryWithHwid is a separate step applied to a finished FetchOptions: it makes a direct request
 * to a provider URL and replaces the result only when that answer passes every check. Errors are
 * raised through FetchContext.fail and config.failWithDetails, which the code relies on never to
 * return normally.
 */
package app.subscription

import crypto.AgeDecryptor
import http.ProviderInfo
import util.UrlParser
import app.routing.Url as ParsedUrl
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import javax.net.ssl.SSLException

/**
 * The configs and providerId parameters are used only to derive candidates and the normalized
 * providerId. isActive is polled before and after each network step, so a cancellation surfaces as
 * CANCELLED instead of as a transport error.
 */
class SubscriptionFetcher(
    val config: FetchContext,
    val url: String,
    val headers: LinkedHashMap<String, String>,
    val parser: ContentParser,
    val isActive: () -> Boolean,
    val strictMode: Boolean,
    val decryptor: AgeDecryptor,
    configs: List<ConfigSource>,
    val primaryProviders: List<String>,
    val secondaryProviders: List<String>,
    val fallbackAllowed: Boolean,
    providerId: String?,
    val hwidMode: Boolean,
    val userAgent: String?,
) {
    val parsedUrl: ParsedUrl = UrlParser.parse(url)?.takeIf {
        UrlUtils.lowercase(it.scheme) in listOf("http", "https") && it.host.isNotEmpty() && it.userInfo.isEmpty()
    } ?: FetchContext.fail(config, ErrorCode.INVALID_URL)
    /**
     * All deadlines are measured from this moment, so time spent between construction and fetch
     * counts against connectTimeoutMillis.
     */
    val startTime: Long = config.resolver()

    // Configured fallbacks that belong to this subscription URL.
    val candidates: List<ConfigSource> = if (parsedUrl.scheme == "https") {
        // A configured source belongs to this subscription when its sourceDigest equals the
        // SHA-256 hex of the exact URL string. Duplicates by URL are dropped and at most 8 are
        // kept. Plain http subscriptions never get fallbacks.
        configs.filter { it.sourceDigest == SubscriptionProfiles.sha256Hex(url) }.distinctBy { it.url }.take(8)
    } else {
        emptyList()
    }
    /**
     * This starts as the configured list and may be replaced by fallbacks that the server
     * announces. It is what the result reports, while nextCandidateUrl always walks the fixed
     * candidates list.
     */
    var currentCandidates: List<ConfigSource> = this.candidates
    /**
     * A provider id passed in wins after normalization. Otherwise the first candidate that carries
     * one is used.
     */
    val providerId: String? = KeyFormat.normalizeProviderId(providerId)
        ?: this.candidates.firstNotNullOfOrNull { it.providerId }
    /**
     * This is a snapshot of currentCandidates taken when a non-streamable response is kept, and it
     * is restored when that saved response is returned later.
     */
    var lastCandidates: List<ConfigSource> = emptyList()

    // Leave part of the deadline for the configured fallbacks.
    val timeBudget: Long = if (this.candidates.isNotEmpty() && config.maxConnections >= 2) {
        (config.connectTimeoutMillis * 0.6).toLong()
    } else {
        config.connectTimeoutMillis
    }
    /**
     * This is thrown at the end of fetch when no request recorded a more specific failure.
     */
    var lastError: SubscriptionLoadException = SubscriptionLoadException(ErrorCode.UNSUPPORTED)

    /**
     * This counts every request opened, including redirects and the direct request in
     * retryWithHwid, and is compared with config.maxConnections.
     */
    var attemptCount = 0
    /**
     * This is the cumulative byte total over all responses of this instance, checked against
     * config.maxResponseBytes.
     */
    var bytesRead = 0L
    /**
     * Once set, this stays true, and every later executeRequest iteration fails with OVERSIZED
     * before opening a connection.
     */
    var oversized = false
    /**
     * usingFallback and fallbackIndex point into candidates. The index is meaningful only after
     * nextCandidateUrl has run once.
     */
    var usingFallback = false
    var fallbackIndex = 0
    var lastResponse: ResponseData? = null
    /**
     * retryable and invalidResponse are set when a 2xx body fails to parse but looks like HTML.
     * invalidResponse is reset on each outer loop of fetch, while retryable stays set.
     */
    var retryable = false
    var invalidResponse = false
    /**
     * This is set when a 2xx body fails to parse and does not look like HTML. fetch uses it only
     * to pick which UNSUPPORTED error to throw.
     */
    var sawEmptyResponse = false
    var pendingResult: FetchOptions? = null

    /**
     * The result is the elapsed time since construction, in the same unit as config.resolver().
     */
    fun elapsedMillis(): Long = config.resolver() - startTime

    /**
     * When fallbackAllowed is true, a non-streamable body is rejected with UNSUPPORTED. The result
     * carries the first current candidate as its fallback source, usingFallback in the fifth
     * field, no provider info, and the full candidate list.
     */
    fun resultWithFallbacks(body: ResponseData, source: String): FetchOptions {
        if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
        if (fallbackAllowed && !body.streamable) FetchContext.fail(config, ErrorCode.UNSUPPORTED)
        return FetchOptions(
            body.body,
            source,
            body.cacheable,
            currentCandidates.firstOrNull(),
            usingFallback,
            null,
            body.headers,
            body.streamable,
            currentCandidates,
        )
    }

    /**
     * Blank values are trimmed away and only URLs that isAllowedUrl accepts are kept. They are
     * tagged with the normalized provider id and with this subscription's URL digest,
     * deduplicated, and capped at 4. If every value is blank, the result is empty, which clears
     * candidates. If values are present but none is allowed, current is kept unchanged.
     */
    fun resolveCandidates(values: ArrayList<String>, providerId: String?, current: List<ConfigSource>): List<ConfigSource> {
        if (values.none { SubscriptionProfiles.trimJsonWhitespace(it).isNotEmpty() }) return emptyList()
        val resolved = values.asSequence()
            .map { SubscriptionProfiles.trimJsonWhitespace(it) }
            .filter { it.isNotEmpty() }
            .mapNotNull { value ->
                if (KeyFormat.isAllowedUrl(value)) {
                    ConfigSource(value, KeyFormat.normalizeProviderId(providerId), SubscriptionProfiles.sha256Hex(url))
                } else {
                    null
                }
            }
            .distinctBy { it.url }
            .take(4)
            .toList()
        return resolved.ifEmpty { current }
    }

    /**
     * Before the first switch, any candidate counts as available. After it, another candidate must
     * remain. With 3 candidates, fallbackIndex 0 gives true and fallbackIndex 2 gives false.
     */
    fun hasNextCandidate(): Boolean {
        return isActive() && if (!usingFallback) candidates.isNotEmpty() else fallbackIndex + 1 < candidates.size
    }

    /**
     * Callers check hasNextCandidate first, because the index is not bounds-checked here. The
     * first call selects index 0 and later calls advance by one. A candidate URL that does not
     * parse yields null, and fetch turns that into an error.
     */
    fun nextCandidateUrl(): ParsedUrl? {
        fallbackIndex = if (usingFallback) fallbackIndex + 1 else 0
        usingFallback = true
        return UrlUtils.parseUrl(candidates[fallbackIndex].url)
    }

    /**
     * This returns parsed data for a 2xx body the parser accepts and null for an unparsed or
     * non-error answer. Every failure is thrown. Each loop iteration is one request, and a
     * redirect feeds the next iteration.
     */
    fun executeRequest(initial: ParsedUrl, compatJson: Boolean): ResponseData? {
        var next = initial.withoutFragment()
        val requestHeaders = LinkedHashMap<String, String>()
        // Keys are lowercased so that the overrides below replace the caller's values whatever
        // case they used. If the caller sent two keys that differ only in case, the later one
        // wins.
        for ((key, value) in headers) {
            requestHeaders[UrlUtils.lowercase(key)] = value
        }
        // In compat mode, the caller's user-agent (or a default) is moved into a client header,
        // and user-agent and accept are replaced to request JSON.
        if (compatJson) {
            requestHeaders["x-dodo-client"] = requestHeaders["user-agent"] ?: "DoDoApp"
            requestHeaders["user-agent"] = "Happ/DoDoApp-compat"
            requestHeaders["accept"] = "application/json, text/plain, */*"
        }
        // An explicit userAgent overrides everything, including the compat user-agent.
        userAgent?.let { requestHeaders["user-agent"] = it }
        var redirects = 0
        while (true) {
            if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
            // The checks run before each request in this order, so a cancellation is reported
            // ahead of size, deadline or attempt limits.
            if (oversized) FetchContext.fail(config, ErrorCode.OVERSIZED)
            if (elapsedMillis() >= config.connectTimeoutMillis) FetchContext.fail(config, ErrorCode.DEADLINE)
            if (attemptCount >= config.maxConnections) FetchContext.fail(config, ErrorCode.ATTEMPT_LIMIT)
            // The primary URL may not use up the time and attempts reserved for the fallbacks.
            if (!usingFallback && candidates.isNotEmpty()) {
                if (elapsedMillis() >= timeBudget) FetchContext.fail(config, ErrorCode.TRANSPORT)
                // With maxConnections 3, the primary URL may use attempts 0 and 1 and fails when
                // attemptCount reaches 2, leaving one attempt for fallbacks. With maxConnections
                // 2, the primary URL gets a single attempt.
                if (config.maxConnections >= 2 && attemptCount > 0 && attemptCount >= config.maxConnections - 1) {
                    FetchContext.fail(config, ErrorCode.TRANSPORT)
                }
            }
            attemptCount++
            val budget = (if (usingFallback) config.connectTimeoutMillis else timeBudget) - elapsedMillis()
            var requestTimeout = minOf(
                budget,
                config.readTimeoutMillis.toLong(),
            )
            if (requestTimeout < 1) requestTimeout = 1
            val response = try {
                config.http.fetch(next.toString(), requestHeaders, requestTimeout)
            } catch (error: SSLException) {
                FetchContext.fail(config, ErrorCode.TLS)
            } catch (error: SocketTimeoutException) {
                // A timeout on the primary URL while candidates exist is TRANSPORT, so fetch
                // switches. It is also TRANSPORT when the read timeout, not the overall budget,
                // was the smaller limit. Otherwise the deadline itself ran out.
                FetchContext.fail(
                    config,
                    if (!isActive()) {
                        ErrorCode.CANCELLED
                    } else if (!usingFallback && candidates.isNotEmpty() || budget > config.readTimeoutMillis.toLong()) {
                        ErrorCode.TRANSPORT
                    } else {
                        ErrorCode.DEADLINE
                    },
                )
            } catch (error: IOException) {
                FetchContext.fail(config, ErrorCode.TRANSPORT)
            }
            // use closes the response on every path, including redirects and thrown failures. The
            // block yields a redirect target or leaves the method by returning or throwing.
            val redirectTarget: ParsedUrl = response.use {
                val statusCode = response.version
                @Suppress("UNCHECKED_CAST") val rawHeaders = response.metadata as LinkedHashMap<String?, List<String>>
                val responseHeaders = normalizeHeaders(rawHeaders)
                // Device-limit signals are checked before the status code, so they end the fetch
                // even on 2xx answers or redirects.
                if (isHeaderTrue("x-hwid-max-devices-reached", responseHeaders)) {
                    config.failWithDetails(ErrorCode.HWID_LIMIT, statusCode, responseHeaders, "")
                }
                if (isHeaderTrue("x-hwid-not-supported", responseHeaders)) {
                    config.failWithDetails(ErrorCode.HWID_REQUIRED, statusCode, responseHeaders, "")
                }
                if (isHeaderTrue("x-hwid-limit", responseHeaders)) {
                    config.failWithDetails(ErrorCode.HWID_LIMIT, statusCode, responseHeaders, "")
                }
                // Location is resolved against the current URL. It is rejected when it is missing,
                // when it points to another origin than this request's starting URL, when it has
                // user info, or once maxRedirects redirects have been followed. With maxRedirects
                // 3, the fourth redirect fails.
                if (statusCode in listOf(301, 302, 303, 307, 308)) {
                    val location = responseHeaders["location"]?.let { next.resolve(it) }
                    if (location == null || redirects >= config.maxRedirects || !isSameOrigin(initial, location) || location.userInfo.isNotEmpty()) {
                        FetchContext.fail(config, ErrorCode.REDIRECT_REJECTED)
                    }
                    return@use location.withoutFragment()
                }
                // A missing or unparsable Content-Length skips this early check. The real size is
                // still enforced while reading.
                val contentLength = SubscriptionProfiles.parseLong(responseHeaders["content-length"] ?: "")
                if (contentLength != null && contentLength > config.maxBodyBytes) {
                    FetchContext.fail(config, ErrorCode.OVERSIZED)
                }
                val bodyBytes = ByteArrayOutputStream()
                val stream = response.stream
                if (stream != null) {
                    // The body is read in 16 KiB chunks until the stream reports end-of-stream
                    // with a negative count.
                    val buffer = ByteArray(16_384)
                    while (true) {
                        val readCount = try {
                            stream.read(buffer)
                        } catch (error: SocketTimeoutException) {
                            // A read timeout is DEADLINE only when the whole deadline has passed.
                            // Otherwise it is TRANSPORT, so fetch may retry or switch URLs.
                            FetchContext.fail(
                                config,
                                if (!isActive()) {
                                    ErrorCode.CANCELLED
                                } else if (elapsedMillis() >= config.connectTimeoutMillis) {
                                    ErrorCode.DEADLINE
                                } else {
                                    ErrorCode.TRANSPORT
                                },
                            )
                        } catch (error: SSLException) {
                            FetchContext.fail(config, ErrorCode.TLS)
                        } catch (error: IOException) {
                            FetchContext.fail(config, ErrorCode.TRANSPORT)
                        }
                        if (readCount < 0) break
                        // There are two limits here. The cumulative total across all requests is
                        // checked against maxResponseBytes and sets the sticky oversized flag.
                        // This response alone is checked against maxBodyBytes. For example, with a
                        // 1 MB cumulative cap and an earlier 700 KB response, this one may add
                        // only 300 KB.
                        val nextTotal = bytesRead + readCount
                        if (nextTotal > config.maxResponseBytes) {
                            oversized = true
                            FetchContext.fail(config, ErrorCode.OVERSIZED)
                        }
                        bytesRead = nextTotal
                        if (bodyBytes.size() + readCount > config.maxBodyBytes) FetchContext.fail(config, ErrorCode.OVERSIZED)
                        bodyBytes.write(buffer, 0, readCount)
                    }
                }
                if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
                var responseBytes = bodyBytes.toByteArray()
                // Only the first 40 bytes are mapped as ASCII, with non-ASCII bytes replaced,
                // which is enough for the prefix test without decoding binary data.
                val probe = buildString {
                    for (byte in responseBytes.take(40)) {
                        append(if (byte >= 0) byte.toInt().toChar() else '\ufffd')
                    }
                }
                // These are the binary and armored header prefixes of the age encryption format.
                val protectedResponse = probe.startsWith("age-encryption.org/") ||
                    probe.startsWith("-----BEGIN AGE ENCRYPTED FILE-----")
                // Decryption applies only to 2xx answers. In strict mode, a 2xx body that is not
                // encrypted is rejected with PROTECTED_RESPONSE.
                if (statusCode in 200..299) {
                    if (protectedResponse) {
                        responseBytes = try {
                            decryptor.decrypt(responseBytes) as ByteArray
                        } catch (error: Exception) {
                            FetchContext.fail(config, ErrorCode.PROTECTED_RESPONSE)
                        }
                        val deadline = config.connectTimeoutMillis
                        // The size and deadline are checked again after decryption, because the
                        // plaintext has a different size and decrypting takes time.
                        if (responseBytes.size > config.maxBodyBytes || !isActive() || elapsedMillis() >= deadline) {
                            FetchContext.fail(
                                config,
                                if (!isActive()) {
                                    ErrorCode.CANCELLED
                                } else if (elapsedMillis() >= deadline) {
                                    ErrorCode.DEADLINE
                                } else {
                                    ErrorCode.OVERSIZED
                                },
                            )
                        }
                    } else if (strictMode) {
                        FetchContext.fail(config, ErrorCode.PROTECTED_RESPONSE)
                    }
                }
                // Error bodies must also be valid UTF-8, or the request fails with UNSUPPORTED
                // before any status handling.
                val decodedBody = decodeUtf8Strict(responseBytes) ?: FetchContext.fail(config, ErrorCode.UNSUPPORTED)
                if (statusCode in 200..299) {
                    // The parser receives the subscription URL, this request's starting URL and
                    // the final URL after redirects.
                    val parsed = parser.parse(decodedBody, responseHeaders, RedirectInfo(url, initial.toString(), next.toString())) as ResponseData?
                    if (parsed == null) {
                        if (SubscriptionProfiles.looksLikeHtml(decodedBody)) {
                            retryable = true
                            invalidResponse = true
                        } else {
                            sawEmptyResponse = true
                        }
                    } else {
                        val providerHeader = responseHeaders["providerid"]
                        val fallbackUrls = extractFallbackUrls(decodedBody, rawHeaders)
                        if (!usingFallback) {
                            // Only a primary https answer from the subscription's own origin may
                            // change the candidates. A provider id that differs from the first
                            // configured candidate discards the configured list, and announced
                            // fallback URLs then replace it.
                            if (parsedUrl.scheme == "https" && isSameOrigin(parsedUrl, next)) {
                                val firstProvider = currentCandidates.firstOrNull()?.providerId
                                if (providerHeader != null && firstProvider != null &&
                                    KeyFormat.normalizeProviderId(providerHeader) != firstProvider
                                ) {
                                    currentCandidates = emptyList()
                                }
                                if (fallbackUrls != null) {
                                    currentCandidates = resolveCandidates(fallbackUrls, providerHeader, currentCandidates)
                                }
                            }
                        } else {
                            // On a fallback, a candidate that names a provider must receive a
                            // matching header, or the fetch fails with the non-retryable
                            // FALLBACK_PROVIDER_MISMATCH. Announced fallbacks are adopted only
                            // when the header matches the expected provider, or when none is
                            // expected and the header is absent.
                            val candidate = candidates[fallbackIndex]
                            if (candidate.providerId != null && KeyFormat.normalizeProviderId(providerHeader) != candidate.providerId) {
                                FetchContext.fail(config, ErrorCode.FALLBACK_PROVIDER_MISMATCH)
                            }
                            val expectedProvider = providerId
                            val providerMatches = if (expectedProvider != null) {
                                KeyFormat.normalizeProviderId(providerHeader) == expectedProvider
                            } else {
                                providerHeader == null
                            }
                            if (fallbackUrls != null && providerMatches) {
                                currentCandidates = resolveCandidates(fallbackUrls, providerHeader, currentCandidates)
                            }
                        }
                        // Whether the body arrived encrypted is passed as the third field, which
                        // resultWithFallbacks reports as cacheable.
                        return ResponseData(parsed.body, parsed.streamable, protectedResponse, responseHeaders)
                    }
                }
                // Markers are matched case-insensitively and in a fixed order, so a 403 whose body
                // contains user_disabled fails as EXPIRED and not as HTTP.
                val body = UrlUtils.uppercase(decodedBody)
                if (statusCode >= 400 && responseHeaders["x-hwid-limit"]?.let { UrlUtils.lowercase(it) } == "true") {
                    config.failWithDetails(ErrorCode.HWID_LIMIT, statusCode, responseHeaders, decodedBody)
                }
                if (body.contains("HWID_LIMIT_REACHED") || body.contains("HWID_DEVICE_LIMIT_REACHED")) {
                    config.failWithDetails(ErrorCode.HWID_LIMIT, statusCode, responseHeaders, decodedBody)
                }
                if (body.contains("HWID_REQUIRED")) {
                    config.failWithDetails(ErrorCode.HWID_REQUIRED, statusCode, responseHeaders, decodedBody)
                }
                if (body.contains("USER_EXPIRED") || body.contains("SUBSCRIPTION_EXPIRED") || body.contains("USER_DISABLED")) {
                    config.failWithDetails(ErrorCode.EXPIRED, statusCode, responseHeaders, decodedBody)
                }
                if (statusCode >= 400) throw SubscriptionLoadException(ErrorCode.HTTP, statusCode)
                // This is reached for an unparsed 2xx body or a non-redirect status below 400.
                return null
            }
            // Each redirect also uses one attempt, because attemptCount grows on every iteration.
            next = redirectTarget
            redirects++
        }
    }

    /**
     * The copy keeps every field except provider info, which is set to null.
     */
    fun FetchOptions.withoutProviderInfo(): FetchOptions = FetchOptions(
        body,
        source,
        cacheable,
        fallbackSource,
        secure,
        null,
        headers,
        streaming,
        subscriptionFallbacks,
    )

    /**
     * This runs only when hwidMode is on and the result did not come from a fallback, using the
     * fifth field that resultWithFallbacks fills with usingFallback. When a precondition fails, c
     * is returned unchanged. Once the direct request is attempted, every exit clears provider
     * info.
     */
    fun retryWithHwid(c: FetchOptions): FetchOptions {
        val hexPattern = Regex("[0-9a-f]{64}")
        if (hwidMode && !c.secure) {
            // Both lists must stay under their size caps and contain only 64-character lowercase
            // hex keys. Otherwise the result is left as it is.
            if (primaryProviders.size < 16 && secondaryProviders.size <= 1024) {
                val allProviders = primaryProviders + secondaryProviders
                if (allProviders.any { !hexPattern.matches(it) }) return c
                val provider = try {
                    // A missing directive, or one that throws while parsing, leaves the result
                    // unchanged.
                    SubscriptionProfiles.parseProviderDirective(url, c.headers) ?: return c
                } catch (error: Exception) {
                    return c
                }
                val directUrl = provider.directUrl as String
                val identifier = KeyFormat.keyOf(directUrl)
                // The direct URL must yield a key that neither provider list already holds.
                if (identifier != null && identifier !in primaryProviders && identifier !in secondaryProviders) {
                    pendingResult = c
                    // The first pass sends no device id. A second pass sends it only when the
                    // provider asked for one.
                    var attemptedCompat = false
                    try {
                        while (true) {
                            if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
                            val deadline = config.connectTimeoutMillis
                            // responseLimit is what remains of the cumulative cap, clamped to the
                            // range 0 to maxBodyBytes. For example, a 5 MB cap with 4.5 MB already
                            // read and a 2 MB body cap gives 0.5 MB.
                            val timeoutMs = config.connectTimeoutMillis - elapsedMillis()
                            val responseLimit = (config.maxResponseBytes - bytesRead)
                                .coerceIn(0L, config.maxBodyBytes.toLong())
                                .toInt()
                            if (timeoutMs <= 0 || responseLimit <= 0 || attemptCount >= config.maxConnections) {
                                return c.withoutProviderInfo()
                            }
                            // The request headers mirror the compat mode when the original result
                            // came from the compat request.
                            val compatJson = c.source == "compatible-json"
                            val requestHeaders = linkedMapOf(
                                "user-agent" to if (compatJson) "Happ/DoDoApp-compat" else "DoDoApp",
                                "accept" to if (compatJson) "application/json, text/plain, */*" else "*/*",
                            )
                            // This takes the last non-empty x-hwid value among the caller's
                            // headers, matching the name case-insensitively.
                            val hwid = headers.entries.lastOrNull {
                                UrlUtils.lowercase(it.key) == "x-hwid" && it.value.isNotEmpty()
                            }?.value
                            if (attemptedCompat) {
                                if (hwid == null) return c.withoutProviderInfo()
                                requestHeaders["x-hwid"] = hwid
                            }
                            attemptCount++
                            val response = config.connectionPool.fetch(
                                directUrl,
                                requestHeaders,
                                minOf(timeoutMs, config.readTimeoutMillis.toLong()),
                                responseLimit,
                            )
                            // A failed cast throws, and the catch below then keeps the original
                            // result.
                            @Suppress("UNCHECKED_CAST")
                            val responseHeaders = response.headers as LinkedHashMap<String, String>
                            val finalUrl = response.finalUrl as String
                            val responseStatus = response.status
                            var body = response.body as ByteArray
                            if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
                            // The size and deadline are checked before the bytes are counted, so a
                            // rejected body is not added to bytesRead.
                            if (body.size > responseLimit || elapsedMillis() >= deadline) return c.withoutProviderInfo()
                            bytesRead += body.size
                            if (!provider.matches(finalUrl, responseHeaders)) {
                                return c.withoutProviderInfo()
                            }
                            // The body is decoded leniently here, only to scan for markers. The
                            // strict decode comes later.
                            val errorBody = UrlUtils.uppercase(String(body, Charsets.UTF_8))
                            val unsupported = responseHeaders["x-hwid-not-supported"]?.let { UrlUtils.lowercase(it) } == "true" ||
                                errorBody.contains("HWID_REQUIRED")
                            // Retry once with the device id when the provider asks for it.
                            if (unsupported && !attemptedCompat && hwid != null) {
                                if (responseStatus in 200..299 || responseStatus in listOf(400, 401, 403, 404)) {
                                    attemptedCompat = true
                                    continue
                                }
                            }
                            // Any device-limit, expiry or non-2xx signal discards the direct
                            // answer.
                            if (unsupported || responseStatus !in 200..299 ||
                                responseHeaders["x-hwid-limit"]?.let { UrlUtils.lowercase(it) } == "true" ||
                                responseHeaders["x-hwid-max-devices-reached"]?.let { UrlUtils.lowercase(it) } == "true" ||
                                errorBody.contains("HWID_LIMIT") ||
                                errorBody.contains("USER_EXPIRED") ||
                                errorBody.contains("SUBSCRIPTION_EXPIRED") ||
                                errorBody.contains("USER_DISABLED")
                            ) return c.withoutProviderInfo()
                            val text = buildString {
                                for (byte in body.take(40)) {
                                    append(if (byte >= 0) byte.toInt().toChar() else '\ufffd')
                                }
                            }
                            val protected = text.startsWith("age-encryption.org/") ||
                                text.startsWith("-----BEGIN AGE ENCRYPTED FILE-----")
                            // A plain answer cannot replace the original in strict mode or when
                            // the original was encrypted, which is carried in cacheable. A
                            // decryption failure throws into the catch below.
                            if (!protected) {
                                if (strictMode || c.cacheable) return c.withoutProviderInfo()
                            } else {
                                body = decryptor.decrypt(body) as ByteArray
                            }
                            if (body.size > responseLimit || elapsedMillis() >= deadline) return c.withoutProviderInfo()
                            // Invalid UTF-8 throws here, which also ends in the catch below.
                            val responseText = decodeUtf8Strict(body) ?: throw InvalidContentException("Invalid UTF-8", 0)
                            val parsed = parser.parse(responseText, responseHeaders, RedirectInfo(directUrl, directUrl, finalUrl)) as ResponseData?
                            if (parsed == null || c.streaming && !parsed.streamable) {
                                return c.withoutProviderInfo()
                            }
                            if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
                            // A single fallback-url value becomes one source when it is allowed
                            // and the provider header is absent, blank or normalizes. Otherwise
                            // the value is split on ", ". Both forms are tagged with the direct
                            // URL's digest, not the subscription's.
                            val fallbackUrl = responseHeaders["fallback-url"]
                            val fallbackSource = if (fallbackUrl != null) {
                                val header = responseHeaders["providerid"]
                                if (KeyFormat.isAllowedUrl(fallbackUrl)) {
                                    val normalized = KeyFormat.normalizeProviderId(header)
                                    if (header == null || SubscriptionProfiles.trimJsonWhitespace(header).isEmpty() || normalized != null) {
                                        ConfigSource(fallbackUrl, normalized, SubscriptionProfiles.sha256Hex(directUrl))
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                            val failOver = if (fallbackSource != null) {
                                listOf(fallbackSource)
                            } else {
                                (fallbackUrl ?: "").split(", ")
                                    .asSequence()
                                    .mapNotNull { value ->
                                        val trimmed = SubscriptionProfiles.trimJsonWhitespace(value)
                                        if (KeyFormat.isAllowedUrl(trimmed)) {
                                            ConfigSource(trimmed, null, SubscriptionProfiles.sha256Hex(directUrl))
                                        } else {
                                            null
                                        }
                                    }
                                    .distinctBy { it.url }
                                    .take(4)
                                    .toList()
                            }
                            // The new result marks encryption in the third field, clears the
                            // fallback flag, and records the subscription and direct URLs with the
                            // provider name.
                            return FetchOptions(
                                parsed.body,
                                c.source,
                                protected,
                                failOver.firstOrNull(),
                                false,
                                ProviderInfo(url, directUrl, provider.providerName as String),
                                responseHeaders,
                                parsed.streamable,
                                failOver,
                            )
                        }
                    } catch (error: Exception) {
                        // Any failure of the direct request keeps the original result.
                    }
                    if (!isActive()) FetchContext.fail(config, ErrorCode.CANCELLED)
                    return c.withoutProviderInfo()
                }
            }
        }
        // This is reached when hwidMode is off, the result came from a fallback, or the size caps
        // on the provider lists were exceeded.
        return c
    }

    /**
     * The outer loop runs once per URL, starting with the primary and then each candidate. The
     * inner loop repeats the same URL for the single quick retry.
     */
    fun fetch(): FetchOptions {
        var current = parsedUrl
        outer@ while (true) {
            // The reset keeps an HTML-like answer from the previous URL from triggering another
            // switch.
            invalidResponse = false
            var retries = 0
            var error: SubscriptionLoadException? = null
            while (true) {
                var response: ResponseData? = null
                if (retries < 2) {
                    try {
                        response = executeRequest(current, false)
                        error = null
                    } catch (value: SubscriptionLoadException) {
                        error = value
                        lastError = value
                        // One quick retry for transient failures while attempts are left.
                        if ((value.failure == ErrorCode.TRANSPORT ||
                                value.failure == ErrorCode.HTTP && value.statusCode in listOf(408, 500, 502, 503, 504)) &&
                            retries <= 0 && attemptCount < config.maxConnections
                        ) {
                            // The primary URL retries only if no candidates exist or at least two
                            // attempts are left. For example, with max 4 and attemptCount 2, 2 <
                            // 3, so it retries. A fallback retries only when it is the last
                            // candidate, because otherwise moving on comes first.
                            if ((usingFallback || candidates.isEmpty() || attemptCount < config.maxConnections - 1) &&
                                (!usingFallback || fallbackIndex + 1 >= candidates.size)
                            ) {
                                retries++
                                continue
                            }
                        }
                        response = null
                    }
                }
                val source = "dodo"
                val retryCompat: Boolean
                if (response != null) {
                    // A streamable answer, or any answer when config.followRedirects is off, is
                    // returned at once. Otherwise it is saved, along with its candidates, and the
                    // compat request is tried.
                    if (response.streamable || !config.followRedirects) {
                        return resultWithFallbacks(response, if (usingFallback) "subscription-fallback" else source)
                    }
                    lastResponse = response
                    lastCandidates = currentCandidates
                    retryCompat = true
                } else if (error == null) {
                    // A null result without an error means an unparsed or non-error answer. Only
                    // an HTML-like one moves to the next candidate.
                    if (invalidResponse && hasNextCandidate()) {
                        current = nextCandidateUrl() ?: throw SubscriptionLoadException(ErrorCode.UNSUPPORTED, null, true)
                        continue@outer
                    }
                    retryCompat = true
                } else {
                    // TLS failures and status 451 switch candidates before the non-retryable check
                    // below, which would otherwise end the fetch.
                    if (error.failure == ErrorCode.TLS ||
                        error.failure == ErrorCode.HTTP && error.statusCode == 451
                    ) {
                        if (hasNextCandidate()) {
                            current = nextCandidateUrl() ?: throw error
                            continue@outer
                        }
                    }
                    // Statuses 401, 403, 404, 410 and 429, expiry and the hard failures end the
                    // fetch without trying other URLs.
                    if (isNonRetryable(error) || error.failure == ErrorCode.EXPIRED || error.isRejectedStatus()) throw error
                    // Transport failures, deadlines, 408 and any 5xx move to the next candidate
                    // when one remains.
                    val transient = when (error.failure) {
                        ErrorCode.TRANSPORT, ErrorCode.DEADLINE -> true
                        ErrorCode.HTTP -> error.statusCode == 408 || (error.statusCode ?: 0) >= 500
                        else -> false
                    }
                    if (transient && hasNextCandidate()) {
                        current = nextCandidateUrl() ?: throw error
                        continue@outer
                    }
                    // Only 500, 502, 503 and 504 reach the compat request. Any other error, such
                    // as 400 or a deadline with no candidate left, is thrown.
                    retryCompat = error.failure == ErrorCode.HTTP && error.statusCode in listOf(500, 502, 503, 504)
                    if (!retryCompat) throw error
                }
                // The compat request runs on the same URL, and only when config.followRedirects is
                // set.
                if (config.followRedirects && retryCompat) {
                    try {
                        val compatResponse = executeRequest(current, true)
                        if (compatResponse != null && compatResponse.streamable) {
                            return resultWithFallbacks(compatResponse, if (usingFallback) "subscription-fallback" else "compatible-json")
                        }
                    } catch (value: SubscriptionLoadException) {
                        // If the compat request hits an unencrypted body in strict mode, the saved
                        // plain answer is returned instead, but only when strict mode is off.
                        if (value.failure == ErrorCode.PROTECTED_RESPONSE) {
                            val saved = lastResponse
                            if (saved != null && !strictMode) {
                                currentCandidates = lastCandidates
                                return resultWithFallbacks(saved, if (usingFallback) "subscription-fallback" else source)
                            }
                        }
                        // Any other compat failure falls back to the saved answer, unless the
                        // failure is cancellation, a device limit, a protection error or a
                        // provider mismatch.
                        if (
                            lastResponse != null &&
                            value.failure !in listOf(
                                ErrorCode.CANCELLED,
                                ErrorCode.HWID_LIMIT,
                                ErrorCode.HWID_REQUIRED,
                                ErrorCode.PROTECTED_RESPONSE,
                                ErrorCode.FALLBACK_PROVIDER_MISMATCH,
                            )
                        ) {
                            lastError = value
                            currentCandidates = lastCandidates
                            return resultWithFallbacks(lastResponse!!, if (usingFallback) "subscription-fallback" else source)
                        }
                        // A failure is thrown here when it is non-retryable, or when no answer was
                        // saved and the status is a rejected one.
                        if (isNonRetryable(value) || lastResponse == null && value.isRejectedStatus()) throw value
                        lastError = value
                    } catch (value: IllegalArgumentException) {
                        if (lastResponse == null) throw value
                    }
                }
                // If the compat request returned nothing streamable, the saved answer wins.
                lastResponse?.let {
                    currentCandidates = lastCandidates
                    return resultWithFallbacks(it, if (usingFallback) "subscription-fallback" else source)
                }
                // A bare UNSUPPORTED error with no status, after a body that parsed to nothing and
                // was not HTML-like, is replaced by a fresh UNSUPPORTED exception.
                if (
                    lastError.failure == ErrorCode.UNSUPPORTED &&
                    lastError.statusCode == null &&
                    sawEmptyResponse &&
                    !retryable &&
                    !lastError.isBlockedAnswer
                ) {
                    throw SubscriptionLoadException(ErrorCode.UNSUPPORTED)
                }
                throw lastError
            }
        }
    }

    companion object {
        /**
         * These failures skip the quick retry and the compat request. TLS is still handled earlier
         * in fetch by switching candidates when one remains.
         */
        fun isNonRetryable(error: SubscriptionLoadException): Boolean = error.failure in listOf(
            ErrorCode.CANCELLED,
            ErrorCode.HWID_LIMIT,
            ErrorCode.HWID_REQUIRED,
            ErrorCode.TLS,
            ErrorCode.PROTECTED_RESPONSE,
            ErrorCode.FALLBACK_PROVIDER_MISMATCH,
        )

        /**
         * The name must be lowercase, because it is looked up in headers normalized by
         * normalizeHeaders. The value is trimmed and compared without regard to case.
         */
        fun isHeaderTrue(name: String, headers: LinkedHashMap<String, String>): Boolean =
            headers[name]?.let { UrlUtils.lowercase(SubscriptionProfiles.trimJsonWhitespace(it)) } == "true"

        fun isSameOrigin(a: ParsedUrl, b: ParsedUrl): Boolean = UrlUtils.lowercase(a.scheme) == UrlUtils.lowercase(b.scheme) &&
            UrlUtils.lowercase(a.host) == UrlUtils.lowercase(b.host) &&
            a.portOrDefault == b.portOrDefault

        /**
         * These statuses end fetch without trying a candidate URL.
         */
        fun SubscriptionLoadException.isRejectedStatus(): Boolean = failure == ErrorCode.HTTP &&
            statusCode in listOf(401, 403, 404, 410, 429)

        // Collects fallback URLs from the headers and from "#fallback-url:" comment lines in the body.
        fun extractFallbackUrls(body: String, headers: LinkedHashMap<String?, List<String>>): ArrayList<String>? {
            // Header values are added as they are. The body and its base64-decoded form are each
            // scanned over their first 500 lines, and decoding is skipped for bodies over
            // 2,000,000 characters. The result is null when the key never appears, which is
            // distinct from a list. A comment line with an empty value adds an empty string, which
            // makes resolveCandidates clear the candidates.
            val headerValues = ArrayList<String>()
            var found = false
            for ((key, value) in headers) {
                // A null header key is skipped.
                val name = key ?: continue
                if (UrlUtils.lowercase(name) != "fallback-url") continue
                headerValues.addAll(value)
                found = true
            }
            val decodedBody = SubscriptionParser.decodeBase64Utf8(body)
            val textCandidates = arrayOf(body, if (body.length > 2000000) null else decodedBody).filterNotNull()
            for (textCandidate in textCandidates) {
                for (line in with(SubscriptionParser) { textCandidate.splitLines() }.take(500)) {
                    val comment = SubscriptionProfiles.trimJsonWhitespace(line)
                    if (comment.startsWith("#")) {
                        val content = SubscriptionProfiles.trimJsonWhitespace(comment.substring(1))
                        val separator = content.indexOf(':')
                        // A separator at position 0 means an empty key, so that line is ignored.
                        if (separator > 0) {
                            val key = SubscriptionProfiles.trimJsonWhitespace(content.substring(0, separator))
                            if (UrlUtils.lowercase(key) != "fallback-url") continue
                            headerValues.add(SubscriptionProfiles.trimJsonWhitespace(content.substring(separator + 1)))
                            found = true
                        }
                    }
                }
            }
            return if (found) headerValues else null
        }

        /**
         * REPORT makes malformed or unmappable input throw, and that is mapped to null so callers
         * can choose their own error.
         */
        private fun decodeUtf8Strict(data: ByteArray): String? = try {
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        } catch (error: CharacterCodingException) {
            null
        }

        /**
         * Keys are lowercased and null keys dropped, and repeated values are joined with ", ".
         * When two raw names differ only in case, the later one overwrites the earlier.
         */
        fun normalizeHeaders(headers: LinkedHashMap<String?, List<String>>): LinkedHashMap<String, String> {
            val normalized = LinkedHashMap<String, String>()
            for ((key, values) in headers) {
                if (key != null) {
                    normalized[UrlUtils.lowercase(key)] = values.joinToString(", ")
                }
            }
            return normalized
        }
    }
}
