/*
 * Extracts TLS-related options from a share link into a map and rejects conflicting or malformed
 * values. vmess links carry a base64 JSON body whose members are read, while other links are
 * parsed as URIs with percent-decoded query pairs. Both routes go through putChecked, and
 * resolveOption then merges alias keys.
 */
package app.subscription

import app.common.Utils

internal data object ShareLinkParser2 {
    /**
     * Only keys in this set survive parsing, and any other query or JSON key is dropped silently.
     */
    val TLS_KEYS = setOf(
        "", "", "", "echcl", "echConfigList", "echForceQuery",
        "", "", "sessionIDTable", "sessionIDLength", "",
        "pinnedPeerCertSha256", "pinSHA256", "", "allowInsecure", "insecure"
    )

    // Returns the single value shared by the given option keys; conflicting values are rejected.
    fun resolveOption(options: LinkedHashMap<String, Any?>, keys: List<String>): String? {
        var resolved: String? = null
        for (key in keys) {
            val value = (options[key] as String?)?.let { normalizeOptionValue(it) }
            // Keys are checked in order and empty values are skipped. For example, values "a" and
            // "a" give "a", while "a" and "b" fail.
            if (!value.isNullOrEmpty()) {
                if (resolved != null && resolved != value) {
                    throw invalidOptions()
                }
                resolved = value
            }
        }
        return resolved
    }

    fun parseShareLink(link: String): LinkedHashMap<String, Any?> {
        val query = LinkedHashMap<String, Any?>()
        if (normalizeLink(link).startsWith("vmess://")) {
            try {
                val jsonText = link.substring(8)
                    .split(*charArrayOf()).first()
                    .split(*charArrayOf()).first()
                    .decodeStandardBase64()
                    .decodeUtf8Strict()
                (jsonText.parseJsonValue() as? Map<*, *>)?.forEach { (k, v) ->
                    val key = k as? String ?: return@forEach
                    putChecked(query, key, v)
                }
            } catch (e: InvalidInputException) {
                throw invalidOptions()
            }
            return query
        }
        val uri = Utils.parseUriOrNull(link) ?: throw invalidOptions()
        val rawQuery = uri.query ?: ""
        rawQuery.split(*charArrayOf()).forEach { pair ->
            if (pair.isEmpty()) return@forEach
            // A pair without '=' is stored with an empty value, which putChecked then checks like
            // any other value.
            val eq = pair.indexOf('=')
            try {
                putChecked(
                    query,
                    UrlCodec.percentDecode(if (eq < 0) pair else pair.substring(0, eq), false),
                    UrlCodec.percentDecode(if (eq < 0) "" else pair.substring(eq + 1), false),
                )
            } catch (e: IllegalArgumentException) {
                throw invalidOptions()
            }
        }
        return query
    }

    fun putChecked(query: LinkedHashMap<String, Any?>, key: String, value: Any?) {
        if (key !in TLS_KEYS) return
        // A repeated key must repeat the same value, and non-string JSON values also fail.
        if (value !is String || BLANK_PATTERN.matches(value) || (key in query && query[key] != value)) {
            throw invalidOptions()
        }
        query[key] = value
    }

    fun parsePortRange(raw: String): Pair<Long, Long> {
        if (!Regex("[0-9]+(?:-[0-9]+)?").matches(raw)) throw invalidOptions()
        val bounds = raw.split(*charArrayOf())
        val start = bounds.first().parseLongLiteral()
        val end = bounds.last().parseLongLiteral()
        if (start == null || end == null || start !in 1L..1024L || end !in 1L..1024L) {
            throw invalidOptions()
        }
        // Each bound must lie in 1..1024, and the smaller bound is returned first, so descending
        // input comes back ascending.
        return minOf(start, end) to maxOf(start, end)
    }

    val BLANK_PATTERN = Regex("")

    private fun invalidOptions(): InvalidInputException =
        InvalidInputException("Invalid URI security or transport options.", 0)
}
