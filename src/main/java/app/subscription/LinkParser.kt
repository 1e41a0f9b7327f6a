/*
 * Turns pasted text into importable subscription or proxy links. normalize cleans one candidate by
 * stripping quotes, zero-width characters and trailing punctuation, then hands it to resolveLink.
 * resolveLink unwraps add-prefixes and up to five nested import URLs, then completes scheme-less
 * or relative values into absolute https URLs. parseLinks splits a whole paste into candidates,
 * first by proxy and URL matches and then by lines, running each through normalize. WireGuard
 * configs and base64 or raw JSON payloads are passed through whole; the object holds no state
 * beyond its precompiled patterns.
 */
package app.subscription

import app.net.parseUriOrNull
import app.routing.Url
import java.util.regex.Pattern

internal object LinkParser {
    /**
     * Matches a line holding only "[interface]" plus surrounding whitespace; MULTILINE makes ^ and
     * $ work per line, so the section header can sit anywhere in the text.
     */
    private val INTERFACE_PATTERN: Pattern = Pattern.compile(
        "^[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*\\[interface\\][\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*$",
        Pattern.MULTILINE or Pattern.CASE_INSENSITIVE,
    )

    /**
     * Matches a line of the form "privatekey = value" with a non-empty value, case-insensitively,
     * on any line.
     */
    private val PRIVATE_KEY_PATTERN: Pattern = Pattern.compile(
        "^[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*privatekey[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*=[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*.+$",
        Pattern.MULTILINE or Pattern.CASE_INSENSITIVE,
    )

    /**
     * Captures an http, https or dodoapp URL up to the first whitespace, angle bracket or quote,
     * so links embedded in prose or markup stop at their delimiters.
     */
    private val URL_REGEX: Regex =
        Regex("((?:https?|dodoapp)://[^\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF<>\"'`]+)", RegexOption.IGNORE_CASE)

    /**
     * Zero-width space, non-joiner, joiner and byte-order mark; normalize deletes these before any
     * matching.
     */
    private val ZERO_WIDTH_REGEX: Regex =
        Regex("[\\u200B-\\u200D\\uFEFF]")

    private val WHITESPACE_REGEX: Regex =
        Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

    /**
     * Accepts both the standard and URL-safe base64 alphabets plus padding; the minimum length is
     * checked separately.
     */
    private val BASE64_REGEX: Regex =
        Regex("[A-Za-z0-9+/_=-]+")

    private val WHITESPACE_CHAR_REGEX: Regex =
        Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]")

    /**
     * Strips leading and trailing slashes so a path of "/import/" compares equal to "import".
     */
    private val SLASHES_REGEX: Regex =
        Regex("^/+|/+$")

    // A percent-encoded scheme such as "vless%3A"
    private val SCHEME_REGEX: Regex =
        Regex("^[A-Za-z][A-Za-z0-9+.-]*%3A", RegexOption.IGNORE_CASE)

    /**
     * A bare host such as "example.com/sub": dot-separated labels ending in two or more letters,
     * followed by a slash or the end of input.
     */
    private val HOST_REGEX: Regex =
        Regex("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}(?:/|\\z)")

    private val ADD_PREFIXES: List<String> = listOf("dodoapp://add/", "dodo://add/", "dodoapp://add?url=", "dodo://add?url=")

    /**
     * The only schemes resolveLink accepts after an add-prefix; any other scheme yields null.
     */
    private val SUPPORTED_SCHEMES: Set<String> =
        setOf("https", "http", "vless", "vmess", "trojan", "ss", "hysteria2", "hy2", "socks", "socks5", "dodoapp")

    /**
     * Ignores surrounding JSON whitespace and letter case; WireGuard-style schemes also count as
     * proxy links.
     */
    fun isProxyLink(link: String): Boolean {
        val normalized: String = UrlUtils.lowercase(link.trimJsonWhitespace())
        val prefixes = listOf(
            "vless://",
            "vmess://",
            "trojan://",
            "ss://",
            "socks://",
            "socks5://",
            "hy2://",
            "hysteria2://",
        )
        if (prefixes.any { normalized.startsWith(it) }) {
            return true
        }
        return isWireGuardLink(link)
    }

    fun isCryptLink(text: String): Boolean {
        val trimmed: String = UrlUtils.lowercase(text.trimJsonWhitespace())
        return trimmed.startsWith("dodoapp://crypt1")
    }

    private fun isWireGuardLink(input: String): Boolean {
        val normalized: String = UrlUtils.lowercase(input.trimJsonWhitespace())
        val prefixes = listOf("wireguard://", "wg://", "amneziawg://", "awg://")
        return prefixes.any { normalized.startsWith(it) }
    }

    // Raw JSON, or base64 (optionally "base64:"-prefixed) that decodes to a JSON object or array
    private fun isBase64Json(value: String): Boolean {
        // A leading brace or bracket is accepted without parsing, so even malformed JSON counts.
        if (value.startsWith("{") || value.startsWith("[")) {
            return true
        }
        var content: String = value
        val normalized: String = UrlUtils.lowercase(value)
        if (normalized.startsWith("base64:")) {
            // Cuts the 7 characters of "base64:" from the original-case value, not from the
            // lowercased copy.
            content = value.substring(7)
        }
        val compact: String = WHITESPACE_CHAR_REGEX.replace(content, "")
        // Shorter strings are rejected without any decode attempt.
        if (compact.length >= 8 && BASE64_REGEX.matches(compact)) {
            // A DecodeException from decoding or parsing is swallowed, and the method then returns
            // false.
            try {
                val decodedText: String = UrlUtils.decodeBase64(compact).toUtf8String()
                val json: Any? = parseJsonValue(decodedText)
                // Only an object or array counts; a payload that decodes to a plain string or
                // number returns false.
                if (json is Map<*, *>) {
                    return true
                }
                if (json is List<*>) {
                    return true
                }
            } catch (_: DecodeException) {
            }
        }
        return false
    }

    fun isWireGuardConfig(input: String): Boolean {
        val trimmed: String = input.trimJsonWhitespace()
        if (trimmed.isEmpty()) {
            return false
        }
        // Both a "[interface]" line and a privatekey line must be present; their relative order is
        // not checked.
        return INTERFACE_PATTERN.matcher(trimmed).find()
            && PRIVATE_KEY_PATTERN.matcher(trimmed).find()
    }

    /**
     * Returns an absolute link, a JSON or base64 payload, or null for empty, oversized or
     * unresolvable input. Add-prefixed input is unwrapped once and returned without following any
     * further wrappers; all other input loops through import URLs and is then given a scheme or
     * base if it lacks one.
     */
    fun resolveLink(raw: String): String? {
        var currentValue: String = raw.trimJsonWhitespace()
        if (currentValue.isEmpty()) {
            return null
        }
        // Caps input at 2000000 characters and at 2000000 UTF-8 bytes; multi-byte text can pass
        // the first check and still fail the second.
        if (currentValue.length > 2000000 || currentValue.toUtf8Bytes().size > 2000000) {
            return null
        }
        val currentLowered: String = currentValue.trim().lowercase()
        if (ADD_PREFIXES.any { currentLowered.startsWith(it) }) {
            val trimmedValue: String = currentValue.trim()
            val trimmedLowered: String = trimmedValue.lowercase()
            val prefix: String = ADD_PREFIXES.firstOrNull { trimmedLowered.startsWith(it) } ?: return null
            val encoded: String = trimmedValue.substring(prefix.length)
            val addressValue: String = encoded.trim()
            if (addressValue.isEmpty()) {
                return null
            }
            if (addressValue.toUtf8Bytes().size > 2000000) {
                return null
            }
            val resolvedAddress: String = if (!addressValue.contains("://")) {
                val addressLower: String = addressValue.lowercase()
                if (addressLower.contains("%3a%2f%2f")) {
                    runCatching { UrlCodec.decodeComponent(addressValue) }.getOrNull() ?: return null
                } else {
                    addressValue
                }
            } else {
                addressValue
            }
            // The scheme is the text before the first colon; with no colon it is empty and fails
            // the set check.
            val scheme: String = resolvedAddress.substringBefore(':', "").lowercase()
            if (scheme !in SUPPORTED_SCHEMES) {
                return null
            }
            // Of the dodoapp links, only crypt1 payloads pass, so e.g. a dodoapp import URL behind
            // an add-prefix is rejected rather than followed.
            if (scheme == "dodoapp" && !resolvedAddress.startsWith("dodoapp://crypt1/")) {
                return null
            }
            return resolvedAddress
        }
        // hops counts the import wrappers followed so far; lastWebBase keeps the origin of the
        // last http(s) wrapper, which later serves as the base for a relative target.
        var hops: Int = 0
        var lastWebBase: String? = null
        // Follow import chains
        while (true) {
            // Checked on every hop, so an import URL whose url parameter is base64 JSON returns
            // that payload directly.
            if (isBase64Json(currentValue)) {
                return currentValue
            }
            // A value that parseUriOrNull rejects ends resolution with null.
            val parsed = currentValue.parseUriOrNull() ?: return null
            val protocolLower: String = UrlUtils.lowercase(parsed.scheme)
            val hostLower: String = UrlUtils.lowercase(parsed.host)
            val isDedicatedDodoImport = protocolLower == "dodoapp" && setOf("import", "import-sub").contains(hostLower)
            val isWebImportLike = protocolLower == "https" || protocolLower == "http"

            val pathLower: String = UrlUtils.lowercase(SLASHES_REGEX.replace(parsed.path, ""))
            // The fragment is cut from the raw string, so it stays percent-encoded until
            // parseQueryParams decodes its parts.
            val hashIndex: Int = currentValue.indexOf('#')
            val fragmentStr: String = if (hashIndex == -1) {
                ""
            } else {
                currentValue.substring(hashIndex + 1)
            }
            val fragmentResult = fragmentStr.parseQueryParams()
            val fragmentTargets: Int = fragmentResult.count
            val queryLooksLikeImport: Boolean =
                isWebImportLike && (setOf("import", "import-sub").contains(pathLower) || fragmentTargets != 0)
            val isAddLink: Boolean = isDedicatedDodoImport || queryLooksLikeImport
            if (isAddLink) {
                // At most five nested wrappers are followed; the next one returns null, which also
                // ends chains of links pointing at each other.
                if (hops >= 5) {
                    return null
                }
                // The query runs from just after the first '?' to the first '#' or the end; a '?'
                // that appears only after '#' belongs to the fragment and leaves the query empty.
                var queryStart: Int = currentValue.indexOf('?')
                var fragmentStart: Int = currentValue.indexOf('#')
                val queryContent: String
                if (queryStart != -1 && (fragmentStart == -1 || queryStart <= fragmentStart)) {
                    queryStart++
                    if (fragmentStart == -1) {
                        fragmentStart = currentValue.length
                    }
                    queryContent = currentValue.substring(queryStart, fragmentStart)
                } else {
                    queryContent = ""
                }
                val queryResult = queryContent.parseQueryParams()
                // Exactly one url or link key across query and fragment is required, and any blank
                // or undecodable target value fails. E.g. "?url=a#link=b" has two targets and
                // returns null.
                if (!queryResult.flagged && !fragmentResult.flagged &&
                    queryResult.count + fragmentTargets == 1
                ) {
                    // The query value is preferred; with a combined count of one, only one side
                    // holds a target anyway.
                    val extractedValue: String? = (queryResult.value ?: fragmentResult.value) as String?
                    // A target equal to the current text would repeat the same hop, so it falls
                    // through to the null return.
                    if (extractedValue != null && extractedValue.trimJsonWhitespace().isNotEmpty() &&
                        extractedValue != currentValue
                    ) {
                        if (isWebImportLike) {
                            // Only http(s) wrappers set the base; if formatUri cannot build an
                            // origin, the method returns null.
                            lastWebBase = formatUri(parsed) ?: return null
                        }
                        currentValue = extractedValue.trimJsonWhitespace()
                        hops += 1
                        continue
                    }
                }
                return null
            }
            val isDedicatedDodo = protocolLower == "dodoapp" || protocolLower == "dodo"
            if (isDedicatedDodo) {
                if (protocolLower != "dodoapp" || hostLower != "crypt1") {
                    if (hops != 0) {
                        return null
                    }
                }
                return currentValue
            }
            // Proxy schemes, plain web URLs and relative values leave the loop for completion
            // below.
            break
        }
        if (currentValue.startsWith("/http://") || currentValue.startsWith("/https://")) {
            currentValue = currentValue.substring(1)
        }
        // Protocol-relative "//host/path" input is given the https scheme.
        if (currentValue.startsWith("//")) {
            return "https:$currentValue"
        }
        val parsed = currentValue.parseUriOrNull()
        if (parsed != null && parsed.hasScheme) {
            return currentValue
        }
        // A percent-encoded scheme such as "vless%3A..." is refused rather than treated as a path.
        if (SCHEME_REGEX.containsMatchIn(currentValue)) {
            return null
        }
        if (HOST_REGEX.containsMatchIn(currentValue)) {
            return "https://$currentValue"
        }
        if (lastWebBase == null) {
            val baseParsed = "https://bot.example".parseUriOrNull()
            lastWebBase = if (baseParsed == null || !listOf("http", "https").contains(baseParsed.scheme)) {
                null
            } else {
                formatUri(baseParsed)
            }
            if (lastWebBase == null) {
                return null
            }
        }
        // The path is forced to begin with a slash and appended to the origin string, e.g.
        // "sub/42" becomes "/sub/42" after the base.
        val pathSegment: String = if (!currentValue.startsWith("/")) {
            "/$currentValue"
        } else {
            currentValue
        }
        return "$lastWebBase$pathSegment"
    }

    /**
     * Returns null for an empty host or when UrlCodec.buildOrigin throws IllegalArgumentException;
     * the port is passed only when the URL has one.
     */
    private fun formatUri(url: Url): String? {
        if (url.host.isEmpty()) {
            return null
        }
        return try {
            UrlCodec.buildOrigin(
                scheme = url.scheme,
                host = url.host,
                port = if (url.hasPort) url.port else null,
            )
        } catch (_: IllegalArgumentException) {
            return null
        }
    }

    // Counts the url/link parameters of a query or fragment string and keeps the last decoded value
    private fun String.parseQueryParams(): Slot {
        var hasInvalidData = false
        var hasTarget = 0
        var targetValue: String? = null
        // Splitting an empty string gives one empty part with no target key, so an absent query or
        // fragment yields a count of zero.
        for (part in split('&')) {
            val eqIndex: Int = part.indexOf('=')
            // A part without '=' is all key; a target key written that way gets an empty value and
            // is flagged invalid.
            val keyPart: String = if (eqIndex == -1) part else part.substring(0, eqIndex)
            val decodedKey: String? = try {
                UrlCodec.decodeComponent(keyPart)
            } catch (_: IllegalArgumentException) {
                null
            }
            val keyName: String? = decodedKey?.let { UrlUtils.lowercase(it) }
            // Keys are compared after decoding and lowercasing, so "URL" and "Link" both count.
            val isTarget: Boolean = keyName == "url" || keyName == "link"
            if (isTarget) {
                hasTarget++
                val valPart: String = if (eqIndex == -1) {
                    ""
                } else {
                    part.substring(eqIndex + 1)
                }
                // Each target overwrites targetValue, so with several targets the last one is
                // kept; resolveLink rejects counts other than one.
                targetValue = try {
                    UrlCodec.decodeComponent(valPart)
                } catch (_: IllegalArgumentException) {
                    null
                }
                if (targetValue == null || targetValue.trimJsonWhitespace().isEmpty()) {
                    hasInvalidData = true
                }
            }
        }
        val result = Slot()
        result.count = hasTarget
        result.value = targetValue
        result.flagged = hasInvalidData
        return result
    }

    fun isSupportedLink(input: String): Boolean {
        val trimmed: String = input.trimStart(Char::isUnicodeWhitespace)
        val normalized: String = UrlUtils.lowercase(trimmed)
        val prefixes = listOf(
            "http://",
            "https://",
            "dodoapp://",
            "vless://",
            "vmess://",
            "trojan://",
            "hy2://",
            "hysteria2://",
            "ss://",
            "socks://",
            "socks5://",
            "wireguard://",
            "wg://",
            "amneziawg://",
            "awg://",
        )
        return prefixes.any { normalized.startsWith(it) }
    }

    /**
     * Removes one pair of matching outer quotes, double or single, and trims again; a lone or
     * mismatched quote is kept.
     */
    private fun String.stripQuotes(): String {
        var result: String = trimJsonWhitespace()
        if (result.length >= 2) {
            val first: Char = result[0]
            val last: Char = result[result.length - 1]
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                result = result.substring(1, result.length - 1).trimJsonWhitespace()
            }
        }
        return result
    }

    /**
     * Returns one cleaned link, a payload left whole, or "" for blank input.
     */
    fun normalize(raw: String): String {
        // A crypt link is returned before zero-width removal, so its exact characters are
        // preserved.
        var trimmed: String = raw.trimJsonWhitespace().stripQuotes()
        if (isCryptLink(trimmed)) {
            return trimmed
        }
        // Zero-width characters are removed from raw, not from the trimmed value, so trimming and
        // quote stripping are repeated afterwards.
        trimmed = ZERO_WIDTH_REGEX.replace(raw, "").trimJsonWhitespace().stripQuotes()
        if (trimmed.isEmpty()) {
            return ""
        }
        if (isCryptLink(trimmed) || isWireGuardConfig(trimmed) || isBase64Json(trimmed.trimJsonWhitespace())) {
            return trimmed
        }
        // Extraction runs only when the text does not already start with a supported scheme. A
        // single proxy link wins; failing that, a single URL match is used; two or more of either
        // give null, and the text is kept whole.
        val extracted: String? = if (!isSupportedLink(trimmed)) {
            val allMatches = ProxyLinkParser.extractLinks(trimmed)
            if (allMatches.size == 1) {
                allMatches.single()
            } else if (allMatches.size <= 1) {
                val urlMatches = URL_REGEX.findAll(trimmed).toList()
                if (urlMatches.size == 1) {
                    val candidate: String = urlMatches.single().groupValues[1]
                    if (candidate.trimJsonWhitespace().isEmpty()) {
                        null
                    } else {
                        // Strip trailing punctuation and unbalanced closing brackets
                        var cleaned: String = candidate.trimJsonWhitespace().trimJsonWhitespace()
                        while (cleaned.isNotEmpty() && (cleaned.endsWith(".") || cleaned.endsWith(",") || cleaned.endsWith(";") || cleaned.endsWith("،") || cleaned.endsWith("。"))) {
                            cleaned = cleaned.substring(0, cleaned.length - 1).trimEndWhitespace()
                        }
                        // A closing bracket is removed only when no opening bracket of the same
                        // kind appears anywhere in the string.
                        while (cleaned.endsWith(")") && !cleaned.contains('(')) {
                            cleaned = cleaned.substring(0, cleaned.length - 1).trimEndWhitespace()
                        }
                        while (cleaned.endsWith("]") && !cleaned.contains('[')) {
                            cleaned = cleaned.substring(0, cleaned.length - 1).trimEndWhitespace()
                        }
                        while (cleaned.endsWith("}") && !cleaned.contains('{')) {
                            cleaned = cleaned.substring(0, cleaned.length - 1).trimEndWhitespace()
                        }
                        cleaned
                    }
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
        val target: String = extracted ?: trimmed
        // Resolution is tried for an extracted link, a supported scheme or a leading slash; when
        // it yields null, the unresolved target is returned.
        if (extracted != null || isSupportedLink(target) || target.startsWith("/")) {
            val resolved = resolveLink(target)
            if (resolved != null) {
                // socks5 results are passed through ProxyLinkParser.normalizeLink; other schemes
                // are returned as resolved.
                return if (UrlUtils.lowercase(resolved).startsWith("socks5://")) {
                    ProxyLinkParser.normalizeLink(resolved)
                } else {
                    resolved
                }
            }
        }
        return target
    }

    /**
     * Returns the input whole when it is a WireGuard config, a JSON or base64 payload, or when no
     * line normalizes to a non-empty value.
     */
    fun parseLinks(input: String): List<String> {
        if (isWireGuardConfig(input)) {
            return listOf(input)
        }
        if (isBase64Json(input.trimJsonWhitespace())) {
            return listOf(input)
        }
        val fromExtractor = ProxyLinkParser.extractLinks(input)
        val fromUrlRegex = URL_REGEX.findAll(input)
        val urlMatches: MutableList<String> = mutableListOf()
        // Proxy-extractor and URL-regex matches are pooled; a link found by both normalizes to the
        // same value, and distinct drops the duplicate.
        urlMatches.addAll(fromExtractor)
        for (match in fromUrlRegex) {
            urlMatches.add(match.groupValues[1])
        }
        val allValues: List<String> = urlMatches.map { normalize(it) }
        val items: List<String> = allValues.filter { it.isNotEmpty() }.distinct()
        // Two or more distinct links are returned directly; one or none falls through to the line
        // split, so single-link input takes the line path.
        if (items.size > 1) {
            return items
        }
        val lines: List<String> = Regex("\r?\n").split(input).map { normalize(it) }
        val filtered: List<String> = lines.filter { it.isNotEmpty() }
        if (filtered.size > 1) {
            // When some lines are not supported links, only the supported ones are kept; if none
            // are, the whole input with all whitespace removed is returned as one item, rejoining
            // text broken across lines.
            val hasUnsupported: Boolean = filtered.any { !isSupportedLink(it) }
            if (hasUnsupported) {
                val supportedOnly: List<String> = filtered.filter { isSupportedLink(it) }
                if (supportedOnly.isNotEmpty()) {
                    return supportedOnly
                }
                return listOf(WHITESPACE_REGEX.replace(input, ""))
            }
        } else if (filtered.isEmpty()) {
            return listOf(input)
        }
        // A single non-empty line, or several that are all supported links, are returned as
        // normalized.
        return filtered
    }

    /** A deep link the activity opens itself: the dodoapp and dodo schemes of its intent filter. */
    fun isAppLink(text: String): Boolean {
        val normalized: String = UrlUtils.lowercase(text.trimJsonWhitespace())
        return normalized.startsWith("dodoapp://") || normalized.startsWith("dodo://")
    }

    /** The app's own subscription-import link, dodoapp://import-sub?url=… */
    fun isSubscriptionUrl(link: String): Boolean {
        val parsed = link.trimJsonWhitespace().parseUriOrNull() ?: return false
        return parsed.scheme == "dodoapp" && UrlUtils.lowercase(parsed.host) == "import-sub"
    }

    /** A link on the app's own web base, the host resolveLink completes relative links against. */
    fun isKnownHost(link: String): Boolean {
        val host = link.trimJsonWhitespace().parseUriOrNull()?.host ?: return false
        return host.isNotEmpty() && host == "https://bot.example".parseUriOrNull()?.host
    }
}
