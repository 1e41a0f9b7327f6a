/*
 * Turns each link of a subscription profile into a stored link plus an optional runtime JSON
 * config that carries fragmentation and extra TLS settings. applyFragmentation drives the flow. It
 * validates the fragmentation response headers with normalizeHeaders and reads per-link
 * fragmentation parameters with parseLinkParams. It checks delay budgets through
 * estimateFragmentBytes, then patches the "proxy" outbound's streamSettings in the JSON produced
 * by the caller's buildUriRuntime. Masks from an earlier profile with the same subscription URL
 * are reused, so an unchanged link keeps the same masked form across refreshes. Invalid input is
 * rejected by throwing KeyImportException, mostly through fail.
 */
package app.subscription

import net.parseUriOrNull

object LinkConfigBuilder {
    /**
     * Header names that normalizeHeaders keeps, compared against the normalizeToken form of each
     * header name; every other response header is ignored.
     */
    val fragmentationKeys = setOf(
        "fragmentation-enable",
        "fragmentation-packets",
        "fragmentation-length",
        "fragmentation-delay",
        "fragmentation-interval",
        "fragmentation-maxsplit",
        "fragmentation-type",
        "fragmentation-advanced-param",
    )
    /**
     * Maps normalized link parameter names to the canonical keys that parseLinkParams stores.
     * Names absent from this map are dropped. "fragmentinterval" is stored under "delay".
     */
    val fragmentAliases = mapOf(
        "" to "",
        "fragment" to "fragment",
        "fragmentpackets" to "packets",
        "fragmentlength" to "length",
        "fragmentinterval" to "delay",
    )
    /**
     * normalizeHeaders rejects any fragmentation header value in which this pattern finds a match.
     */
    val rejectedValuePattern = Regex("")
    /**
     * Used with matches, so the whole text must be one unsigned number, optionally followed by a
     * dash and a second number.
     */
    val rangePattern = Regex("[0-9]+(?:-[0-9]+)?")

    @Suppress(
        "LongMethod",
        "CyclomaticComplexMethod",
        "ThrowsCount",
        "ReturnCount",
        "NestedBlockDepth",
        "UNCHECKED_CAST",
    )
    /**
     * Returns a copy of profile in which links holds, in input order, either the untouched, clean
     * or masked form of each link. uriMaskingRuntimeConfigs maps every masked link to its runtime
     * JSON. Links already present in providerRuntimeConfigs pass through verbatim and get no
     * entry. When a previous profile with the same subscription URL exists, its id replaces the
     * new one.
     */
    fun applyFragmentation(
        profile: SubscriptionProfile,
        responseHeaders: Map<String, String>,
        buildUriRuntime: (String) -> String,
        previousProfile: SubscriptionProfile?,
    ): SubscriptionProfile {
        // A previous profile only counts when its subscription URL matches. Otherwise masks and id
        // would be borrowed from an unrelated subscription.
        @Suppress("NAME_SHADOWING")
        val previousProfile = previousProfile?.takeIf {
            it.subscriptionUrl == profile.subscriptionUrl
        }
        // Normalizing here also validates the headers, so a malformed fragmentation header fails
        // the whole import even when no link would use it.
        val headers = normalizeHeaders(responseHeaders)
        val fragmentEnabled = parseBoolFlag(headers["fragmentation-enable"] ?: "false")
        // Indexes the previous masked links by their unmasked form, so a link that reappears
        // unchanged gets its old mask back. If two masked links strip to the same clean link,
        // associateBy keeps the last one.
        val previousMaskedByClean = previousProfile?.links
            ?.filter(::hasUriMask)
            ?.associateBy(::stripUriMask)
            .orEmpty()
        val outputLinks = mutableListOf<String>()
        val outputRuntimeConfigs = linkedMapOf<String, String>()
        for (link in profile.links) {
            // A link that has a provider-supplied config is kept exactly as given, including any
            // mask it carries.
            if (profile.providerRuntimeConfigs.containsKey(link)) {
                outputLinks += link
                continue
            }
            val cleanLink = stripUriMask(link)
            val parameters = parseLinkParams(cleanLink)
            val scheme = parseUriOrNull(cleanLink)?.let { normalizeToken(it.scheme) }
            // Links whose scheme falls in this list may not carry fragmentation parameters. When
            // they have none, they are kept in clean form with no runtime config.
            if (scheme in listOf("", "", "", "")) {
                if (parameters.isNotEmpty()) {
                    throw KeyImportException("This key's fragmentation does not fit its transport.", 0)
                }
                outputLinks += cleanLink
                continue
            }
            val previousUriMask = previousMaskedByClean[cleanLink]
            // A link stays clean, with no mask and no runtime config, only when nothing about it
            // needs rewriting. It must have no fragmentation or TLS parameters, no header-enabled
            // fragmentation, no earlier mask and no mask of its own.
            if (parameters.isEmpty() &&
                parseShareLink(cleanLink).keys.none { it in TLS_KEYS } &&
                !fragmentEnabled &&
                previousUriMask == null &&
                !hasUriMask(link)
            ) {
                outputLinks += cleanLink
                continue
            }
            // Mask order: the previous profile's masked link for this clean link, then the link
            // itself if it already carries a mask, and only otherwise a new hash. Hashing with the
            // previous id keeps the mask stable across refreshes.
            val maskedLink = previousUriMask
                ?: if (hasUriMask(link)) link
                else {
                    // Tags the clean link with a hash of the profile id and the link itself.
                    val mask = sha256Hex(
                        toJsonString(
                            listOf("dodo-android-uri-mask-v1", previousProfile?.id ?: profile.id, cleanLink),
                        ),
                    )
                    val hashIndex = cleanLink.indexOf('#')
                    val pre = if (hashIndex < 0) cleanLink else cleanLink.substring(0, hashIndex)
                    val fragment = if (hashIndex < 0) "" else cleanLink.substring(hashIndex)
                    "$pre${if (pre.contains('?')) "&" else "?"}dodo-uri-mask=$mask$fragment"
                }
            // The runtime JSON is built from the clean link, so the mask parameter never reaches
            // the caller's builder.
            val configJson = buildUriRuntime(cleanLink)
            val linkParameters = parseLinkParams(stripUriMask(cleanLink))
            val linkFragment = linkParameters["fragment"] as String?
            var linkFragmentSettings = linkFragment?.let { value ->
                val values = value.split(',')
                // The compact fragment value is ordered length,delay,packets with an optional
                // maxSplit. For example, "100-200,10-20,tlshello" gives packets tlshello, length
                // 100-200, delay 10-20 and maxSplit "0". Any other count of commas fails.
                if (values.size != 3 && values.size != 4) fail()
                buildFragmentSettings(values[2], values[0], values[1], values.getOrElse(3) { "0" })
            }
            val alternateFragment = listOf("packets", "length", "delay")
            // The separate packets, length and delay parameters must all appear together. When the
            // compact form is also present, both must serialize to the same JSON, or the link
            // fails.
            if (alternateFragment.any { it in linkParameters }) {
                if (!alternateFragment.all { it in linkParameters }) fail()
                val alternateSettings = buildFragmentSettings(
                    linkParameters["packets"]!! as String,
                    linkParameters["length"]!! as String,
                    linkParameters["delay"]!! as String,
                    "0",
                )
                if (linkFragmentSettings != null &&
                    buildString { appendJson(this, linkFragmentSettings) } !=
                    buildString { appendJson(this, alternateSettings) }
                ) {
                    fail()
                }
                linkFragmentSettings = linkFragmentSettings ?: alternateSettings
            }
            // The raw JSON form must be an object of at most 65,536 UTF-8 bytes and must stay
            // inside validateDepth's nesting and size limits.
            val rawFragmentText = linkParameters[""] as String?
            val rawFragment = rawFragmentText?.let {
                if (it.utf8Bytes().size > 65_536) fail()
                val value = parseJsonValue(it)
                if (value !is Map<*, *>) fail()
                validateDepth(0, value)
                value as Map<String, Any?>
            }
            if (rawFragment != null) {
                // Keys that normalize to tcp, udp or quicParams are renamed to those names. Two
                // keys that normalize alike fail inside normalizeKeys.
                val normalized = normalizeKeys(rawFragment, listOf("tcp", "udp", "quicParams"))
                // The delay budget is summed over all tcp fragment entries of the raw JSON, so
                // several small entries cannot together exceed 20,000. Each list holds at most 16
                // entries, and each entry needs a non-empty type of at most 64 bytes and an object
                // or null as settings.
                var totalEstimate = 0L
                for (key in listOf("tcp", "udp")) {
                    val value = normalized[key] ?: continue
                    if (value !is List<*> || value.size > 16) fail()
                    for (entry in value) {
                        if (entry !is Map<*, *>) fail()
                        val item = normalizeKeys(entry as Map<String, Any?>, listOf("type", "settings"))
                        val type = item["type"]
                        if (type !is String ||
                            type.isEmpty() ||
                            type.utf8Bytes().size > 64 ||
                            (item["settings"] != null && item["settings"] !is Map<*, *>)
                        ) {
                            fail()
                        }
                        // Only tcp entries of type fragment count toward the budget. udp entries
                        // and other types are checked for shape only.
                        if (key == "tcp" && normalizeToken(type) == "fragment") {
                            totalEstimate += estimateFragmentBytes(
                                item["settings"] as Map<String, Any?>? ?: emptyMap(),
                            )
                            if (totalEstimate > 20_000L) fail()
                        }
                    }
                }
            }
            // The caller's JSON must be an object whose outbounds value is a list. Anything else
            // fails before TLS or fragmentation edits are tried.
            val parsedConfig = parseJsonValue(configJson)
            if (parsedConfig !is Map<*, *> || parsedConfig["outbounds"] !is List<*>) fail()
            val builtInTlsLink = stripUriMask(cleanLink)
            val config = parsedConfig as LinkedHashMap<String, Any?>
            val builtInTlsParameters = parseShareLink(builtInTlsLink)
            // This block runs only when the share link carries at least one TLS_KEYS parameter. It
            // edits the proxy outbound's streamSettings inside config, which is serialized later
            // only if a proxy outbound is found again below.
            if (builtInTlsParameters.keys.any { it in TLS_KEYS }) {
                val outboundList = config["outbounds"] as? MutableList<Any?> ?: rejectTlsParams()
                val proxyIndex = outboundList.indexOfFirst { it is Map<*, *> && it["tag"] == "proxy" }
                if (proxyIndex < 0) rejectTlsParams()
                val mutableOutbound = (outboundList[proxyIndex] as Map<String, Any?>).toMutableMap()
                val stream = (mutableOutbound["streamSettings"] as Map<String, Any?>? ?: emptyMap()).toMutableMap()
                val security = normalizeToken(stream["security"] as String? ?: "")
                // The link is rejected if allowInsecure or insecure normalizes to "true" or "1".
                if (!listOf("allowInsecure", "insecure").all {
                        builtInTlsParameters[it]?.let(::normalizeToken) !in listOf("true", "1")
                    }
                ) {
                    rejectTlsParams()
                }
                val echForceQuery = builtInTlsParameters["echForceQuery"] ?: ""
                if (echForceQuery.isNotEmpty()) rejectTlsParams()
                if ((builtInTlsParameters[""] ?: "").isNotEmpty()) rejectTlsParams()
                val publicKey = commonValue(builtInTlsParameters, listOf("", ""))
                // A public key is accepted only under reality security. It must be at most 2,603
                // characters, match the pattern and decode to exactly 1,952 bytes. It is then
                // written into realitySettings, and decode errors are turned into the same TLS
                // rejection.
                if (publicKey != null) {
                    if (security != "reality" || publicKey.length > 2_603 || !Regex("").matches(publicKey)) {
                        rejectTlsParams()
                    }
                    try {
                        if (decodeBase64(publicKey).size != 1952) rejectTlsParams()
                    } catch (error: KeyImportException) {
                        rejectTlsParams()
                    }
                    val realitySettings =
                        (stream["realitySettings"] as Map<String, Any?>? ?: emptyMap()).toMutableMap()
                    realitySettings[""] = publicKey
                    stream["realitySettings"] = realitySettings
                }
                // Certificate pins may appear under several parameter names. Each must be used
                // with tls security and stay within 8,192 characters. Each is split at commas,
                // trimmed and stripped of colons, so "AA:BB , CC" yields "AABB" and "CC" before
                // normalizeToken. Every name present must join to the same list, or the link is
                // rejected.
                var certificateHash: String? = null
                for (key in listOf("", "pinnedPeerCertSha256", "pinSHA256")) {
                    if (builtInTlsParameters.containsKey(key)) {
                        val value = builtInTlsParameters[key]!!
                        if (security != "tls" || value.length > 8_192) rejectTlsParams()
                        val hashes = value.split(',').map {
                            normalizeToken(it.trimJsonWhitespace().replace(":", ""))
                        }
                        if (hashes.isEmpty()) rejectTlsParams()
                        if (!hashes.all { Regex("").matches(it) }) rejectTlsParams()
                        val joined = hashes.joinToString(",")
                        if (certificateHash != null && certificateHash != joined) rejectTlsParams()
                        certificateHash = joined
                    }
                }
                val echConfig = commonValue(builtInTlsParameters, listOf("", "echcl", "echConfigList"))
                // The ECH config is either an endpoint URL or base64 data. A URL must name a udp,
                // https or listed scheme, with a host, no user info, a port in 1..65535 if one is
                // given, and no bare trailing colon. Non-URL text must decode to at least one
                // byte.
                if (echConfig != null) {
                    if (security != "tls" || echConfig.utf8Bytes().size > 65_536) rejectTlsParams()
                    if (echConfig.any { it.isJavaWhitespace() }) rejectTlsParams()
                    if (echConfig.contains("://")) {
                        val plus = echConfig.indexOf('+')
                        // A '+' marks a prefix only when it comes before "://". The prefix must be
                        // non-empty and free of pattern matches, and the rest is parsed as the
                        // endpoint.
                        val endpoint = if (plus >= 0 && plus < echConfig.indexOf("://")) {
                            val prefix = echConfig.substring(0, plus)
                            if (prefix.isEmpty() || Regex("").containsMatchIn(prefix)) rejectTlsParams()
                            echConfig.substring(plus + 1)
                        } else {
                            echConfig
                        }
                        val endpointUrl = parseUriOrNull(endpoint)
                        if (endpointUrl == null ||
                            endpointUrl.scheme !in listOf("udp", "https", "") ||
                            endpointUrl.host.isEmpty() ||
                            endpointUrl.userInfo.isNotEmpty() ||
                            !endpointUrl.hasAuthority ||
                            (endpointUrl.hasPort && endpointUrl.port !in 1..65_535) ||
                            UrlUtils.authority(endpointUrl).endsWith(":")
                        ) {
                            rejectTlsParams()
                        }
                    } else {
                        try {
                            if (decodeBase64Value(echConfig).isEmpty()) rejectTlsParams()
                        } catch (error: KeyImportException) {
                            rejectTlsParams()
                        }
                    }
                }
                // Writing pins or an ECH list also drops allowInsecure from tlsSettings, so the
                // two never coexist in the output.
                if (certificateHash != null || echConfig != null) {
                    val tlsSettings = (stream["tlsSettings"] as Map<String, Any?>? ?: emptyMap()).toMutableMap()
                    tlsSettings.remove("allowInsecure")
                    certificateHash?.let { tlsSettings["pinnedPeerCertSha256"] = it }
                    echConfig?.let { tlsSettings["echConfigList"] = it }
                    stream["tlsSettings"] = tlsSettings
                }
                val sessionTable = commonValue(builtInTlsParameters, listOf("", "sessionIDTable"))
                val sessionLengthText = commonValue(builtInTlsParameters, listOf("", "sessionIDLength"))
                // The session ID table and length go into the xhttp or splithttp settings. They
                // are placed under "extra" when that key exists and into the settings map itself
                // otherwise, and the stream method must be in the allowed list.
                if (sessionTable != null || sessionLengthText != null) {
                    val streamMethod = (stream["method"] ?: stream["network"]) as String?
                    if (streamMethod !in listOf("", "splithttp")) rejectTlsParams()
                    val settingsKey = if (stream["xhttpSettings"] != null) "xhttpSettings" else "splithttpSettings"
                    val settings = (stream[settingsKey] as Map<String, Any?>? ?: emptyMap()).toMutableMap()
                    val hasExtra = "extra" in settings
                    val extra = (
                        if (hasExtra) settings["extra"] as Map<String, Any?>? ?: emptyMap() else settings
                        ).toMutableMap()
                    if (sessionTable != null) {
                        // A table must be non-empty, at most 256 bytes, match the pattern and
                        // equal any table already present in the config.
                        if (sessionTable.isEmpty() ||
                            sessionTable.utf8Bytes().size > 256 ||
                            !Regex("").matches(sessionTable) ||
                            (extra["sessionIDTable"] != null && extra["sessionIDTable"] != sessionTable)
                        ) {
                            rejectTlsParams()
                        }
                        extra["sessionIDTable"] = sessionTable
                    }
                    if (sessionLengthText != null) {
                        // A length from the link must equal any existing length after both are
                        // parsed by parsePortRange, so different spellings of the same range are
                        // accepted.
                        val sessionLength = parsePortRange(sessionLengthText)
                        val existingLength = extra["sessionIDLength"]
                        if (existingLength != null &&
                            parsePortRange(existingLength.toDisplayString()) != sessionLength
                        ) {
                            rejectTlsParams()
                        }
                        extra["sessionIDLength"] = sessionLengthText
                    }
                    val table = extra["sessionIDTable"]
                    if (table is String && table.isNotEmpty()) {
                        val lengthText = extra["sessionIDLength"]?.toDisplayString() ?: ""
                        val length = parsePortRange(lengthText)
                        // Named alphabets map to their symbol counts. Any other table string uses
                        // its own byte length as the base.
                        val base = mapOf(
                            "number" to 10,
                            "hex" to 16,
                            "alphabet" to 26,
                            "ALPHABET" to 26,
                            "Alphabet" to 52,
                            "base36" to 36,
                            "BASE36" to 36,
                            "Base62" to 62,
                            "HEX" to 16,
                        )[table] ?: table.utf8Bytes().size
                        // Adds base to the power of digits for every length in the range and stops
                        // once the sum reaches 2^31. The link is rejected if fewer IDs are
                        // possible. Hex at length 8 gives 16^8 = 4,294,967,296 and passes. Number
                        // at lengths 8-9 gives 10^8 + 10^9 = 1,100,000,000 and is rejected.
                        var combinations = 0.0
                        for (digits in length.first..length.second) {
                            combinations += Math.pow(base.toDouble(), digits.toDouble())
                            if (combinations >= 2_147_483_648.0) break
                        }
                        if (combinations < 2_147_483_648.0) rejectTlsParams()
                    }
                    // Writes the updated values back to the same place they were read from.
                    if (hasExtra) {
                        settings["extra"] = extra
                        stream[settingsKey] = settings
                    } else {
                        stream[settingsKey] = extra
                    }
                }
                mutableOutbound["streamSettings"] = stream
                outboundList[proxyIndex] = mutableOutbound
            }
            // runtimeJson stays the caller's text when there is no proxy outbound. In that case
            // any fragmentation parameter on the link fails.
            var runtimeJson = configJson
            val outboundList = config["outbounds"] as MutableList<Any?>
            val outboundIndex = outboundList.indexOfFirst { it is Map<*, *> && it["tag"] == "proxy" }
            if (outboundIndex < 0) {
                if (linkParameters.isNotEmpty()) fail()
            } else {
                val outbound = (outboundList[outboundIndex] as Map<String, Any?>).toMutableMap()
                val streamSettings = outbound["streamSettings"]
                val stream = if (streamSettings != null) {
                    LinkedHashMap<String, Any?>(streamSettings as Map<String, Any?>)
                } else {
                    LinkedHashMap<String, Any?>()
                }
                when {
                    // Precedence: raw JSON replaces finalmask outright. Otherwise, link settings
                    // are used; they fail if the transport does not allow fragmentation or
                    // finalmask is already set. Header-driven fragmentation applies only when
                    // finalmask is empty and the transport allows it, and is skipped silently
                    // otherwise.
                    rawFragment != null -> stream["finalmask"] = rawFragment
                    linkFragmentSettings != null -> {
                        val packets = linkFragmentSettings["packets"] as String
                        if (!isFragmentationAllowed(packets, stream)) {
                            throw KeyImportException("This key's fragmentation does not fit its transport.", 0)
                        }
                        if (stream["finalmask"] != null) fail()
                        stream["finalmask"] = linkedMapOf(
                            "tcp" to mutableListOf(
                                linkedMapOf(
                                    "type" to "fragment",
                                    "settings" to linkFragmentSettings,
                                ),
                            ),
                        )
                    }
                    stream["finalmask"] == null -> {
                        val fragment = normalizeHeaders(headers)
                        if (parseBoolFlag(fragment["fragmentation-enable"] ?: "false")) {
                            // Header defaults are tlshello, 50-100 and 10-20. Delay falls back to
                            // interval before the default. An empty maxSplit is parsed as 0 to 0
                            // by parseRange.
                            val settings = buildFragmentSettings(
                                fragment["fragmentation-packets"] ?: "tlshello",
                                fragment["fragmentation-length"] ?: "50-100",
                                fragment["fragmentation-delay"] ?: fragment["fragmentation-interval"] ?: "10-20",
                                fragment["fragmentation-maxsplit"] ?: "",
                            )
                            if (isFragmentationAllowed(settings["packets"] as String, stream)) {
                                stream["finalmask"] = linkedMapOf(
                                    "tcp" to mutableListOf(linkedMapOf("type" to "fragment", "settings" to settings)),
                                )
                            }
                        }
                    }
                }
                outbound["streamSettings"] = stream
                outboundList[outboundIndex] = outbound
                // Re-serializing here also carries the TLS edits made above into the stored
                // runtime JSON.
                runtimeJson = buildString { appendJson(this, config) }
            }
            outputLinks += maskedLink
            outputRuntimeConfigs[maskedLink] = runtimeJson
        }
        // Keeping the previous id matches the id used in new mask hashes.
        val nextId = previousProfile?.id ?: profile.id
        return profile.copy(id = nextId, links = outputLinks, uriMaskingRuntimeConfigs = outputRuntimeConfigs)
    }

    /**
     * Collects only the parameters named in fragmentAliases and stores them under their canonical
     * keys. For vmess links, they come from the base64 JSON payload; otherwise they come from the
     * percent-decoded URI query. The link may be at most 2,000,000 bytes and each value at most
     * 65,536 bytes. Any decode or parse error fails.
     */
    fun parseLinkParams(link: String): LinkedHashMap<String, Any?> {
        if (link.utf8Bytes().size > 2_000_000) fail()
        val entries = mutableListOf<Pair<String, Any?>>()
        if (normalizeToken(link).startsWith("vmess://")) {
            try {
                val stringEntries = parseJsonValue(
                    decodeBase64(link.substring(8).split(*charArrayOf()).first()).decodeUtf8Strict(),
                )
                if (stringEntries is Map<*, *>) {
                    stringEntries.forEach { (key, value) ->
                        if (key is String && normalizeToken(key) in fragmentAliases) entries += key to value
                    }
                }
            } catch (error: KeyImportException) {
                fail()
            }
        } else {
            val uri = parseUriOrNull(link) ?: fail()
            // A query part without '=' yields an empty value. Names are decoded before the alias
            // check, so encoded spellings also match.
            for (part in uri.query.orEmpty().split(*charArrayOf())) {
                if (part.isEmpty()) continue
                val separator = part.indexOf('=')
                try {
                    val key = UrlCodec.percentDecode(
                        if (separator < 0) part else part.substring(0, separator),
                        formQueryMode = false,
                    )
                    if (normalizeToken(key) in fragmentAliases) {
                        val value = UrlCodec.percentDecode(
                            if (separator < 0) "" else part.substring(separator + 1),
                            formQueryMode = false,
                        )
                        entries += key to value
                    }
                } catch (error: IllegalArgumentException) {
                    fail()
                }
            }
        }
        val out = linkedMapOf<String, Any?>()
        entries.forEach { (rawKey, rawValue) ->
            val key = fragmentAliases[normalizeToken(rawKey)]!!
            // For the raw JSON key, a vmess payload may hold an object. It is serialized back to
            // text so every stored value is a string.
            val value = if (key == "" && rawValue is Map<*, *>) {
                buildString { appendJson(this, rawValue) }
            } else {
                rawValue
            }
            // Non-string values fail. A key given twice is allowed only with an identical value.
            if (value !is String || value.utf8Bytes().size > 65_536 || (key in out && out[key] != value)) fail()
            out[key] = value
        }
        return out
    }

    /**
     * Packets are normalized and the other values kept as given. estimateFragmentBytes runs only
     * to validate, so out-of-range or over-budget settings throw here and the estimate is
     * discarded.
     */
    fun buildFragmentSettings(packets: String, length: String, delay: String, maxSplit: String) =
        linkedMapOf<String, Any?>(
            "packets" to normalizeToken(packets),
            "length" to length,
            "delay" to delay,
            "maxSplit" to maxSplit,
        ).also { estimateFragmentBytes(it) }

    /**
     * Only true, false, 1 and 0 (after normalizeToken) are accepted. Any other text, including
     * empty, fails.
     */
    fun parseBoolFlag(value: String): Boolean =
        when (normalizeToken(value)) {
            "false" -> false
            "true" -> true
            "1" -> true
            "0" -> false
            else -> fail()
        }

    /**
     * Keeps only fragmentation headers, trimmed, at most 256 bytes each; duplicates that normalize
     * alike must agree. When fragmentation is enabled, the advanced parameter must be empty, the
     * type must be in the allowed list, and delay and interval must match if both are given.
     */
    fun normalizeHeaders(headers: Map<String, String>): LinkedHashMap<String, String> {
        val out = linkedMapOf<String, String>()
        headers.forEach { (rawKey, rawValue) ->
            val key = normalizeToken(rawKey)
            if (key in fragmentationKeys) {
                val value = rawValue.trimJsonWhitespace()
                if (value.utf8Bytes().size > 256 ||
                    rejectedValuePattern.containsMatchIn(value) ||
                    (key in out && out[key] != value)
                ) {
                    fail()
                }
                out[key] = value
            }
        }
        val enabled = out["fragmentation-enable"] ?: "false"
        if (parseBoolFlag(enabled)) {
            if ((out["fragmentation-advanced-param"] ?: "").isNotEmpty() ||
                !listOf("", "xray").contains(normalizeToken(out["fragmentation-type"] ?: ""))
            ) {
                throw KeyImportException("This fragmentation mode is not supported.", 0)
            }
            val delay = out["fragmentation-delay"]
            val interval = out["fragmentation-interval"]
            if (delay != null && interval != null && delay != interval) fail()
        }
        return out
    }

    /**
     * Renames keys that normalize to one of names into that exact spelling and keeps unknown keys
     * unchanged. Two keys landing on the same name fail.
     */
    fun normalizeKeys(map: Map<String, Any?>, names: List<String>): LinkedHashMap<String, Any?> {
        val lookup = names.associateBy { normalizeToken(it) }
        val out = linkedMapOf<String, Any?>()
        map.forEach { (key, value) ->
            val normalized = lookup[normalizeToken(key)] ?: key
            if (normalized in out) fail()
            out[normalized] = value
        }
        return out
    }

    /**
     * Accepts a Long or a String and returns both ends, each checked against min and max. Empty
     * text is allowed only when min is 0 and then gives 0 to 0. The two ends are not reordered.
     */
    fun parseRange(value: Any?, min: Long, max: Long): Pair<Long, Long> {
        val text = when (value) {
            is Long -> value.toString()
            is String -> value
            else -> fail()
        }
        if (text.isEmpty() && min == 0L) return 0L to 0L
        if (!rangePattern.matches(text)) fail()
        val parts = text.split(*charArrayOf())
        val first = parts.first().parseLongLiteral()
        val last = parts.last().parseLongLiteral()
        if (first == null || last == null ||
            first < min || last < min ||
            first > max || last > max
        ) {
            fail()
        }
        return first to last
    }

    /**
     * A non-empty plural list wins over the singular key and may hold at most 64 ranges. For
     * "lengths", every entry except the last may be 0, so ["0", "100"] checks the first against 0
     * and the last against min. Without a list, the singular value is used, with 0 when absent.
     */
    fun parseRangeList(
        fragment: LinkedHashMap<String, Any?>,
        plural: String,
        singular: String,
        min: Long,
        max: Long,
    ): List<Pair<Long, Long>> {
        val pluralValue = fragment[plural]
        if (pluralValue != null && pluralValue !is List<*>) fail()
        if (pluralValue is List<*> && pluralValue.isNotEmpty()) {
            if (pluralValue.size > 64) fail()
            return pluralValue.mapIndexed { index, value ->
                parseRange(value, if (plural == "lengths" && index < pluralValue.size - 1) 0L else min, max)
            }
        }
        return listOf(parseRange(fragment[singular] ?: 0L, min, max))
    }

    /**
     * Removes every query part whose decoded name is dodo-uri-mask and keeps the '#' fragment. The
     * '?' is dropped when nothing remains, and a link without a query is returned unchanged. Parts
     * that fail to decode are kept.
     */
    fun stripUriMask(link: String): String {
        val hashIndex = link.indexOf('#')
        val beforeFragment = if (hashIndex < 0) link else link.substring(0, hashIndex)
        val fragment = if (hashIndex < 0) "" else link.substring(hashIndex)
        val queryIndex = beforeFragment.indexOf('?')
        if (queryIndex < 0) return link
        val filteredQuery = beforeFragment.substring(queryIndex + 1)
            .split(*charArrayOf())
            .filter { part ->
                try {
                    UrlCodec.percentDecode(part.split(*charArrayOf()).first(), formQueryMode = true) != "dodo-uri-mask"
                } catch (error: Exception) {
                    true
                }
            }
        return beforeFragment.substring(0, queryIndex) +
            filteredQuery.takeIf(List<String>::isNotEmpty)?.let { "?${it.joinToString("&")}" }.orEmpty() +
            fragment
    }

    /**
     * True only when UrlCodec parses the link and finds the mask parameter among its params.
     */
    fun hasUriMask(link: String): Boolean =
        UrlCodec.parseLink(link)?.params?.containsKey("dodo-uri-mask") == true

    /**
     * Fails beyond 24 levels of nesting, at more than 256 entries in a map, or at more than 1,024
     * items in a list. Only map values are walked, not keys.
     */
    fun validateDepth(depth: Int, value: Any?) {
        if (depth > 24) fail()
        when (value) {
            is Map<*, *> -> {
                if (value.size > 256) fail()
                value.values.forEach { validateDepth(depth + 1, it) }
            }
            is List<*> -> {
                if (value.size > 1024) fail()
                value.forEach { validateDepth(depth + 1, it) }
            }
        }
    }

    /**
     * Returns the largest delay times a worst-case split count and fails above 20,000. With
     * packets tlshello, lengths 100 to 200, delays 10 to 20 and no maxSplit: segmentSize is 100
     * and the block size is 4,096. That gives (4,096 + 99) / 100 = 41 splits, for a total of 20 ×
     * 41 = 820.
     */
    fun estimateFragmentBytes(map: Map<String, Any?>): Long {
        val fragment = normalizeKeys(map, listOf("packets", "length", "lengths", "delay", "delays", "maxSplit"))
        val packets = fragment["packets"] ?: ""
        if (packets !is String) fail()
        val repeat = normalizeToken(packets) == "tlshello"
        if (packets.isNotEmpty() && !repeat) parseRange(packets, 1, Int.MAX_VALUE.toLong())
        val lengths = parseRangeList(fragment, "lengths", "length", 1, 65_535)
        val delays = parseRangeList(fragment, "delays", "delay", 0, 1_000)
        val maxSplit = parseRange(fragment["maxSplit"] ?: 0L, 0, 1_024)
        val segmentSize = lengths.flatMap { listOf(it.first, it.second) }.filter { it > 0 }.sorted().firstOrNull()
            ?: 1L
        // For a numeric packet range, at most 16 packets from the lower end are counted. Packet 1
        // counts 4,096 and every other packet 16,640, so packets 1 to 3 give 4,096 + 2 × 16,640 =
        // 37,376.
        var repeatBlockSize = if (repeat) 4_096L else 65_535L
        if (!repeat && packets.isNotEmpty()) {
            val first = parseRange(packets, 1, Int.MAX_VALUE.toLong())
            val start = minOf(first.first, first.second)
            val end = minOf(maxOf(first.first, first.second), start + 15)
            repeatBlockSize = (start..end).sumOf { index -> if (index == 1L) 4_096L else 16_384L + 256L }
        }
        var splits = (repeatBlockSize + segmentSize - 1) / segmentSize
        // Each length range with a zero end adds one extra split.
        splits += lengths.count { it.first == 0L || it.second == 0L }
        // maxSplit caps the count only when both ends are positive, and the cap is the larger end.
        if (maxSplit.first > 0 && maxSplit.second > 0) {
            splits = minOf(splits, maxOf(maxSplit.first, maxSplit.second))
        }
        // parseRangeList always returns at least one range, so last() has a value, and it is the
        // largest delay end.
        val maxDelay = delays.flatMap { listOf(it.first, it.second) }.sorted().last()
        val total = maxDelay * splits
        if (total > 20_000L) fail()
        return total
    }

    /**
     * The network is taken from method, then network, and defaults to tcp; it must be in the
     * allowed list. tlshello needs tls or reality security. For the listed HTTP-style networks, a
     * first ALPN entry matching the listed value disables fragmentation.
     */
    fun isFragmentationAllowed(packets: String, stream: LinkedHashMap<String, Any?>): Boolean {
        val network = normalizeToken((stream["method"] ?: stream["network"]) as String? ?: "tcp")
        if (!listOf("tcp", "raw", "", "websocket", "", "httpupgrade", "", "splithttp").contains(network)) {
            return false
        }
        if (packets == "tlshello" &&
            !listOf("tls", "reality").contains(normalizeToken(stream["security"] as String? ?: ""))
        ) {
            return false
        }
        val tlsSettings = stream["tlsSettings"]
        if (listOf("", "splithttp").contains(network) && tlsSettings is Map<*, *>) {
            val alpn = tlsSettings["alpn"]
            if (alpn is List<*> && alpn.isNotEmpty() && normalizeToken(alpn.first().toDisplayString()) == "") {
                return false
            }
        }
        return true
    }

    /**
     * Returns Nothing, so it can close expressions such as `?: fail()` and end type checks as
     * casts.
     */
    fun fail(): Nothing = throw KeyImportException("Invalid key transport settings.", 0)
}
