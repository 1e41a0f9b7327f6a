/*
 * Formats of provider keys and sources: provider ids are 16 lowercase hex digits (TopicUtils'
 * isHex16); a source URL is allowed when it is https without user info; a URL's key is its
 * lowercased https origin.
 */
package app.subscription

import app.net.parseUriOrNull

object KeyFormat {
    private val PROVIDER_ID = Regex("[0-9a-f]{16}")

    /** Trimmed and lowercased; null unless it is a provider id. */
    fun normalizeProviderId(value: String?): String? =
        value?.let { UrlUtils.lowercase(SubscriptionProfiles.trimJsonWhitespace(it)) }?.takeIf { PROVIDER_ID.matches(it) }

    fun isProviderId(value: String?): Boolean = value != null && PROVIDER_ID.matches(value)

    fun isAllowedUrl(value: String?): Boolean {
        if (value == null || value.length > 2048) return false
        val url = value.parseUriOrNull() ?: return false
        return url.scheme == "https" && url.host.isNotEmpty() && url.userInfo.isEmpty()
    }

    /** The origin "https://host[:port]" of an allowed URL, or null. */
    fun keyOf(value: String?): String? {
        if (!isAllowedUrl(value)) return null
        val url = value!!.parseUriOrNull() ?: return null
        return UrlCodec.buildOrigin(url.scheme, url.host, url.port)
    }
}
