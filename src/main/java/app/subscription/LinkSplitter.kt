/*
 * Pulls proxy share links out of free text, puts each into one canonical form and derives a
 * display name for a link. extractLinks finds scheme prefixes with PROXY_LINK_PATTERN, cuts one
 * segment per match and passes it through normalizeLink, which turns socks5 into socks and
 * re-encodes the fragment through decodeLayers. getRemark tries the fragment, known query
 * parameters, the vmess base64 JSON and finally the caller's fallback. The object holds no mutable
 * state.
 */
package app.subscription

import app.common.Utils

object LinkSplitter {
    /**
     * Unanchored and case-insensitive, so a scheme prefix matches anywhere in the text, and each
     * match start is taken as the start of a link.
     */
    val PROXY_LINK_PATTERN: java.util.regex.Pattern = java.util.regex.Pattern.compile("(?:hysteria2|hy2|amneziawg|wireguard|vless|vmess|trojan|socks5|socks|awg|wg|ss)://", java.util.regex.Pattern.CASE_INSENSITIVE)

    // Percent-decodes repeatedly (at most four times) until the value stops changing.
    fun decodeLayers(value: String?): String? {
        // Null or blank input yields null.
        var current = value?.let { TextUtils2.trimJsonWhitespace(it) }.orEmpty()
        if (current.isEmpty()) {
            return null
        }
        // For example, "a%2520b" becomes "a%20b", then "a b", and the third pass changes nothing,
        // so the loop stops.
        for (attempt in 0 until 4) {
            val decoded = try {
                TextUtils2.trimJsonWhitespace(LinkCodec.percentDecode(current, plusAsSpace = false))
            } catch (_: Exception) {
                val fallback = TextUtils2.trimJsonWhitespace(current)
                return if (fallback.isEmpty()) null else fallback
            }
            if (decoded == current) {
                break
            }
            current = decoded
        }
        return current.ifEmpty { null }
    }

    /**
     * Sources are tried in a fixed order, and the first non-empty decoded value wins.
     */
    fun getRemark(link: String, fallback: String?): String? {
        val trimmed = TextUtils2.trimJsonWhitespace(link)

        val indexOfHash = trimmed.indexOf('#')
        // A trailing "#" with nothing after it is skipped, so "x#" falls through to the later
        // sources.
        if (indexOfHash >= 0 && indexOfHash < trimmed.length - 1) {
            val fragment = trimmed.substring(indexOfHash + 1)
            decodeLayers(fragment)?.let { return it }
        }

        val components = LinkCodec.parse(trimmed)
        if (components != null) {
            val query = components.queryParameters.value.toMap()
            // These names are checked in this order, so "remarks" outranks "ps" when both are
            // present.
            for (name in listOf("remarks", "remark", "name", "ps")) {
                val values = query[name]
                val value = values
                decodeLayers(value)?.let { return it }
            }
        }

        val lowercase = trimmed.lowercase()
        val lowercase4 = "vmess://"
        if (lowercase.startsWith(lowercase4)) {
            val raw = TextUtils2.trimJsonWhitespace(trimmed.substring(8).split('#').first())
            if (raw.isNotEmpty()) {
                val encodedNoPadding = try {
                    // Percent-escaped base64 characters are unescaped first, and a failure keeps
                    // the raw text.
                    LinkCodec.percentDecode(raw, plusAsSpace = false)
                } catch (_: Exception) {
                    raw
                }
                var padded = encodedNoPadding
                // Pads to a multiple of four, so a 10-character payload gets "==" and becomes 12
                // characters.
                val remainder = encodedNoPadding.length % 4
                if (remainder > 0) {
                    val width1 = Utils.concat(padded, "=".repeat(4 - remainder))
                    padded = width1
                }

                // Any base64, UTF-8 or JSON failure is swallowed so that the last-resort fragment
                // and the fallback still apply.
                try {
                    val decodedString = TextUtils2.decodeUtf8Strict(TextUtils2.decodeBase64(padded))
                    val json = TextUtils2.parseJsonValue(decodedString)
                    val map = json as? Map<*, *>
                    if (map != null) {
                        val ps = map["ps"]
                        // A non-string "ps" value is turned into text before decoding.
                        decodeLayers(ps?.let(TextUtils2::toDisplayString))?.let { return it }
                    }
                } catch (_: Exception) {
                }
            }
        }

        // This fragment is trimmed but not decoded, and the fallback is used only when it is
        // missing or blank.
        val parsed = LinkCodec.parse(trimmed)
        val fragment = parsed?.fragment
        val fragmentStr = if (parsed != null && fragment != null) {
            TextUtils2.trimJsonWhitespace(fragment)
        } else {
            ""
        }
        return fragmentStr.ifEmpty { fallback }
    }

    fun normalizeLink(link: String): String {
        val trimmed = TextUtils2.trimJsonWhitespace(link)
        if (trimmed.isEmpty()) {
            return ""
        }

        var base = trimmed
        val lowercase = trimmed.lowercase()
        val lowercase2 = "socks5://"
        if (lowercase.startsWith(lowercase2)) {
            val suffixStart = 9
            val substring = trimmed.substring(suffixStart)
            val base2 = "socks://"
            base = base2 + substring
        }

        val hashIndex = base.indexOf('#')
        if (hashIndex < 0) {
            return base
        }

        val beforeHash = TextUtils2.trimTrailingWhitespace(base.substring(0, hashIndex))
        val afterHashRaw = TextUtils2.trimJsonWhitespace(base.substring(hashIndex + 1))
        if (afterHashRaw.isEmpty()) {
            return beforeHash
        }

        // The fragment is fully decoded and then encoded once, so differently escaped fragments
        // compare equal; if decoding leaves nothing, as with "%20", the raw fragment is encoded
        // instead.
        val decoded = decodeLayers(afterHashRaw)
        val encoded = LinkCodec.percentEncode(decoded ?: afterHashRaw)
        return Utils.concat3(beforeHash, "#", encoded)
    }

    fun extractLinks(data: String): List<String> {
        if (TextUtils2.trimJsonWhitespace(data).isEmpty()) {
            return emptyList()
        }
        val starts = ArrayList<Int>()
        val matcher = PROXY_LINK_PATTERN.matcher(data)
        while (matcher.find()) {
            val start = matcher.start()
            starts += start
        }
        if (starts.isEmpty()) {
            return emptyList()
        }

        val out = LinkedHashSet<String>()
        for ((i, start) in starts.withIndex()) {
            val end = starts.getOrElse(i + 1) { data.length }
            var endIndex = end
            // A link ends at a line break, quote, angle bracket, backtick or an escaped "\n"/"\r".
            for (i in start until end) {
                val char = data[i]
                if (char == '\n' || char == '\r' || char == '"' || char == '\'' || char == '<' || char == '>' || char == '`') {
                    endIndex = i
                    break
                }
                if (char == '\\' && i + 1 < end && (data[i + 1] == 'n' || data[i + 1] == 'r')) {
                    endIndex = i
                    break
                }
            }

            val rawLink = data.substring(start, endIndex)
            val normalizedLink = normalizeLink(rawLink)
            // The LinkedHashSet drops duplicates after normalization and keeps the order of first
            // appearance.
            if (normalizedLink.isNotEmpty()) {
                out.add(normalizedLink)
            }
        }
        return out.toList()
    }

    /** The network type a "[dodo:wifi]" or "[dodo:mobile]" tag names (lowercase), or null for any other text. */
    fun parseNetworkType(value: String): app.network.NetworkType? =
        app.network.NetworkType.entries.firstOrNull { it.raw == value }
}
