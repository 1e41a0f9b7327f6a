/*
 * Canonicalises subscription links and tags provider runtime links with a hash-derived marker
 * query parameter, so that each link stays matched to its config across refreshes. normalizeLink
 * rebuilds an http(s) URL in a canonical form. appendMarker inserts a marker before any fragment.
 * mergeProfiles uses both to rewrite a freshly fetched profile's links. Where the current profile
 * has the same key, mergeProfiles reuses a link already tagged on it when the stripped link and
 * config hash still match, and it returns the fresh instance unchanged when no link needed
 * rewriting.
 */
package app.subscription

import app.subscription.UrlUtils

object ProfileLinks {
    /**
     * Group 1 is the scheme, 2 the authority, 3 the path and 4 the query without its '?'; any
     * fragment is matched but not captured. mergeProfiles uses these groups to choose the marker
     * version.
     */
    val URL_PATTERN = Regex("(https?)://([^/?#]*)([^?#]*)(?:\\?([^#]*))?(?:#.*)?")
    val hostPattern = Regex("")
    val pathPattern = Regex("")
    val queryPattern = Regex("")

    /**
     * Trims the input and parses it with UrlUtils. For http or https with a non-empty host, it
     * lowercases the scheme and host, drops the scheme's default port and the raw and
     * reconnectgrant query keys, and sorts the keys. The result is the reparsed rebuilt URL. Other
     * inputs come back trimmed, and an IllegalArgumentException gives null.
     */
    fun normalizeLink(raw: String, decode: Boolean): String? {
        var link = raw.trimJsonWhitespace()
        try {
            val uri = UrlUtils.open(link)
            if (uri != null) {
                val host = uri.host
                if (uri.scheme.lower() in listOf("https", "http") && host.isNotEmpty()) {
                    val scheme = uri.scheme.lower()
                    val port = if (scheme == "https") 443 else 80
                    val query = linkedMapOf<String, MutableList<String>>()
                    for (pair in uri.query.orEmpty().split(*charArrayOf())) {
                        if (pair.isEmpty()) continue
                        val index = pair.indexOf('=')
                        val keyRaw = if (index < 0) pair else pair.substring(0, index)
                        val valueRaw = if (index < 0) "" else pair.substring(index + 1)
                        val key = if (decode) keyRaw.percentDecode(true) else keyRaw
                        // The exclusion ignores case and runs after optional decoding, so with
                        // decode set, percent-encoded spellings of these keys are dropped too.
                        if (key.lower() !in setOf("raw", "reconnectgrant")) {
                            val value = if (decode) valueRaw.percentDecode(true) else valueRaw
                            query.getOrPut(key) { mutableListOf() }.add(value)
                        }
                    }
                    // Keys are ordered by case-sensitive string order. Repeated keys keep their
                    // values in arrival order.
                    val sortedQuery = linkedMapOf<String, MutableList<String>>()
                    for (key in query.keys.sorted()) {
                        sortedQuery[key] = query[key]!!
                    }
                    link = buildUrl(
                        scheme,
                        uri.userInfo,
                        host.lower(),
                        uri.port.takeIf { uri.hasPort() && it != port },
                        if (uri.path.isEmpty()) null else pathSegments(uri),
                        sortedQuery.takeIf { it.isNotEmpty() }
                    )
                    // If the rebuilt string does not parse again, the unparsed rebuilt string is
                    // returned below.
                    UrlUtils.open(link)?.let { return it.toString() }
                }
            }
            return link
        } catch (e: IllegalArgumentException) {
            return null
        }
    }

    /**
     * Inserts the marker parameter before any fragment. It adds '?' when there is no query and
     * adds nothing when the query already ends in '?' or '&'. Otherwise it adds '&'. Example:
     * a/b?c=1#x becomes a/b?c=1&<param>=M#x. The marker is not encoded.
     */
    fun appendMarker(link: String, marker: String): String {
        val fragmentIndex = link.indexOf('#')
        val base = if (fragmentIndex < 0) link else link.substring(0, fragmentIndex)
        val fragment = if (fragmentIndex < 0) "" else link.substring(fragmentIndex)
        val separator = when {
            !base.contains('?') -> "?"
            base.endsWith("?") || base.endsWith("&") -> ""
            else -> "&"
        }
        return "$base${separator}dodo-profile=$marker$fragment"
    }

    /**
     * Falls back to local:<id> when the URL normalises to empty, so profiles without a URL are
     * told apart by id.
     */
    fun profileKey(profile: SubscriptionProfile): String =
        profile.subscriptionUrl.normalizeSubscriptionUrl().ifEmpty { "local:${profile.id}" }

    /**
     * Rewrites every fresh link and config key into a tagged form and builds the required-link set
     * from the results. Links that are neither configured nor required stay as they are.
     */
    fun mergeProfiles(fresh: SubscriptionProfile, current: SubscriptionProfile?): SubscriptionProfile {
        val freshRefs = fresh.links
        val requiredRefs = fresh.requiredProviderRuntimeLinks
        val configs = fresh.providerRuntimeConfigs
        val oldUrl = fresh.subscriptionUrl.normalizeSubscriptionUrl()
        val oldUrlParts = URL_PATTERN.matchEntire(oldUrl)
        // Marker v1 is used, with the URL normalised without decoding, when host, path and query
        // match their patterns. It is also used, with the URL as is, when the URL does not fit
        // URL_PATTERN at all. Any other URL keeps its unnormalised form under v2.
        val stableUrl = when {
            oldUrlParts == null -> oldUrl to "dodo-android-full-profile-v1"
            hostPattern.matches(oldUrlParts.groupValues[2]) &&
                pathPattern.matches(oldUrlParts.groupValues[3]) &&
                queryPattern.matches(oldUrlParts.groups[4]?.value ?: "") -> {
                (normalizeLink(oldUrl, false) ?: oldUrl) to "dodo-android-full-profile-v1"
            }
            else -> oldUrl to "dodo-android-full-profile-v2"
        }
        val (stableSubscriptionUrl, profileMarker) = stableUrl
        val subscriptionUrl = stableSubscriptionUrl.ifEmpty { "local:${fresh.id}" }
        // Resolved only when a legacy marker has to be checked.
        val previousTag by lazy {
            // Null when no boot payload exists, which turns off legacy v1 matching below.
            AppInfo.readBootPayload()?.let { "${it.context.versionName}+${it.context.googleAdvertisingIdentifier}" }
        }
        // Filled only when current shares the fresh profile's key. It maps each stripped link and
        // config hash to the current tagged links whose marker equals either the present scheme or
        // the legacy v1 scheme. Untagged links and empty configs are skipped.
        val replacements = buildMap<Pair<String, String>, MutableList<String>> {
            if (current != null && profileKey(fresh) == profileKey(current)) {
                current.providerRuntimeConfigs.forEach { (link, config) ->
                    if (config.isEmpty()) return@forEach
                    val stripped = link.stripDodoProfileTag()
                    if (stripped == link) return@forEach
                    // Hashing the trimmed config keeps surrounding whitespace from changing the
                    // marker.
                    val currentHash = config.trimJsonWhitespace().sha256Hex()
                    val expectedFull = appendMarker(
                        stripped,
                        listOf(profileMarker, subscriptionUrl, currentHash).toJsonString().sha256Hex()
                    )
                    if (link != expectedFull) {
                        val tag = previousTag
                        if (tag == null || link != appendMarker(
                                stripped,
                                listOf(
                                    "dodo-android-full-profile-v1",
                                    tag,
                                    currentHash
                                ).toJsonString().sha256Hex()
                            )
                        ) return@forEach
                    }
                    getOrPut(stripped to currentHash) { mutableListOf() }.add(link)
                }
            }
        }

        // exactLinks maps each original reference to its rewritten form. references collects the
        // rewritten links that become the required set.
        val exactLinks = HashMap<String, String>()
        val references = LinkedHashSet<String>()
        // Union in order: fresh links, config keys, then required links, without duplicates.
        val allReferences = LinkedHashSet<String>()
        allReferences.addAll(freshRefs)
        allReferences.addAll(configs.keys)
        allReferences.addAll(requiredRefs)
        for (reference in allReferences) {
            val stripped = reference.stripDodoProfileTag()
            val stableReference = stripped == reference
            val config = configs[reference]
            // A configured link keeps its own marker if it matches the current or the legacy
            // scheme. Otherwise a previous link is reused only when exactly one matched; two
            // candidates fall back to a freshly computed marker.
            if (config != null && config.isNotEmpty()) {
                val configHash = config.trimJsonWhitespace().sha256Hex()
                val expected = appendMarker(
                    stripped,
                    listOf(profileMarker, subscriptionUrl, configHash).toJsonString().sha256Hex()
                )
                val replacement = when {
                    !stableReference && reference == expected -> reference
                    !stableReference && previousTag?.let { tag ->
                        reference == appendMarker(
                            stripped,
                            listOf(
                                "dodo-android-full-profile-v1",
                                tag,
                                configHash
                            ).toJsonString().sha256Hex()
                        )
                    } == true -> reference
                    else -> replacements[stripped to configHash]?.takeIf { it.size == 1 }?.single() ?: expected
                }
                exactLinks[reference] = replacement
                references += replacement
                continue
            }
            if (stableReference && reference !in requiredRefs && !configs.containsKey(reference)) {
                exactLinks[reference] = reference
                continue
            }
            // An already tagged link is kept. A plain required or config-keyed link without usable
            // config gets a missing-profile marker hashed from the subscription URL and the link
            // itself.
            val replacement = if (!stableReference) {
                reference
            } else {
                appendMarker(
                    stripped,
                    listOf(
                        "dodo-android-missing-profile-v1",
                        subscriptionUrl,
                        reference
                    ).toJsonString().sha256Hex()
                )
            }
            exactLinks[reference] = replacement
            references += replacement
        }
        // Every fresh link and config key is in allReferences and so has an entry here.
        val refs = freshRefs.mapTo(ArrayList(freshRefs.size)) { exactLinks[it]!! }
        // If two keys rewrite to the same link, the later one overwrites the earlier, and the size
        // check below then sees a change.
        val configMap = configs.mapKeysTo(linkedMapOf()) { (reference, _) -> exactLinks[reference]!! }
        // The fresh instance is returned only if no link was renamed and the required set equals
        // exactly the rewritten configured and required links.
        return if (
            refs == freshRefs &&
            configMap.size == configs.size &&
            configMap.none { (reference, config) -> configs[reference] != config } &&
            references.size == requiredRefs.size &&
            references.containsAll(requiredRefs)
        ) {
            fresh
        } else {
            // Any rewrite also clears requiresAgeResponse.
            fresh.copy(
                links = refs,
                providerRuntimeConfigs = configMap,
                requiredProviderRuntimeLinks = references,
                requiresAgeResponse = false
            )
        }
    }
}
