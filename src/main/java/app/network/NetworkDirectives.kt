/*
 * Turns subscription directive headers and provider settings into a NetworkDirectiveResult, then
 * uses that result to assign a network type to each buffer's link. Label parsing of subscription
 * text is memoised in a shared, synchronised cache, so repeated resolutions over unchanged text
 * skip reparsing.
 */
package app.network

import java.util.Locale

internal object NetworkDirectives {
    @JvmField
    val cache = LinkedHashMap<String, List<String>>()

    // Parsed labels are cached per link and per length and hash of the fetched text.
    @JvmStatic
    fun parseCached(link: String, text: String?): List<String> {
        // A null text keys as length -1 with hash 0, so it never shares an entry with fetched text
        // of the same link.
        val key = "${link}\n${text?.length ?: -1}\n${text?.hashCode() ?: 0}"
        // The lock is not held while parsing, so two callers may parse the same key; the later
        // write wins.
        synchronized(cache) { cache[key] }?.let { return it }
        val parsed = ProxyLinks.parseSubscription(link, text)
        synchronized(cache) {
            // Clearing everything at 1024 entries keeps the cache bounded without per-entry
            // eviction.
            if (cache.size >= 1024) cache.clear()
            cache[key] = parsed
        }
        return parsed
    }

    @JvmStatic
    fun resolveRules(buffers: ArrayList<Buffer>, result: NetworkDirectiveResult): Map<String, NetworkType> {
        val settings = result.settings
        if (!result.isActive) return emptyMap()
        return LinkedHashMap<String, NetworkType>().apply {
            for (buffer in buffers) {
                // Labels are parsed only when marks exist; otherwise the mark step sees an empty
                // list and falls through.
                val labels = if (settings != null && settings.marks.isNotEmpty()) parseCached(buffer.link, buffer.text) else emptyList()
                // Marks win when every label maps to the same type, then the buffer's own type, then the substring rules.
                val net = if (!result.isActive) null else settings?.marks?.let { marks ->
                    labels.mapNotNull(marks::get)
                        .takeIf { it.size == labels.size && it.isNotEmpty() && it.all { mark -> mark == it.first() } }
                        ?.first()
                } ?: buffer.net ?: settings?.rules?.takeIf { it.isNotEmpty() }?.let { rules ->
                    val name = buffer.name.lowercase(Locale.ROOT)
                    // Rules are tried in list order and matched case-insensitively; the first rule
                    // whose substring occurs in the name wins.
                    rules.firstOrNull { name.contains(it.contains.lowercase(Locale.ROOT)) }?.net
                }
                // Links that resolve to no type get no entry; for example, two labels marked with
                // different types skip the marks, leaving the buffer's own type or a rule to
                // decide.
                net?.let { this[buffer.link] = it }
            }
        }
    }

    @JvmStatic
    fun parseDirectives(directives: Map<String, String>, settings: ProviderNetworkSettings?): NetworkDirectiveResult {
        // Only on or off, in any case and with surrounding spaces, set the filter; any other value
        // leaves it null.
        val filter = directives["x-dodo-network-filter"]?.trim()?.lowercase(Locale.ROOT)?.let {
            when (it) {
                "on" -> true
                "off" -> false
                else -> null
            }
        }
        val mode = directives["x-dodo-network-switch"]?.trim()
            ?.lowercase(Locale.ROOT)?.let { value -> GeoDataManager.entries.firstOrNull { it.value == value } }
        // One or two ASCII digits, at most 20.
        val delay = (directives["x-dodo-network-switch-delay"]?.trim() ?: "")
            .takeIf { it.length in 1..2 && it.all { c -> c in '0'..'9' } && it.toInt() <= 20 }
            ?.toInt()
        val desktop = directives["x-dodo-desktop-mobile-only"]?.trim()
            ?.lowercase(Locale.ROOT)?.let { value -> NetworkAction.entries.firstOrNull { it.value == value } }
        // Each field stays null when its header is absent or invalid; for example, a delay of 07
        // yields 7, while 25 or -1 yields null.
        val headerSettings = NetworkHeaderSettings(filter, mode, delay, desktop)
        return NetworkDirectiveResult(settings, headerSettings)
    }
}
