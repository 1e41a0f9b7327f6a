/*
 * Formats of provider keys and sources: provider ids are lowercase UUIDs (as SubscriptionMoveCodec,
 * KeyReplaceSync and the provider push topics check them); a source URL is allowed when it is https
 * without user info; a URL's key is its lowercased https origin and its host key the lowercased
 * host; a connector id is a bare host as the provider content paths take it (/hosts/{host}/).
 */
package app.subscription

import app.layout.PublicContentClient
import app.net.parseUriOrNull

object KeyFormat {
    private val PROVIDER_ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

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

    /** The lowercased host of an allowed URL, or null. */
    fun hostKey(value: String?): String? = if (isAllowedUrl(value)) value!!.parseUriOrNull()?.host?.let { UrlUtils.lowercase(it) } else null

    fun isConnectorId(value: String?): Boolean = value != null && PublicContentClient.isValidHost(value)
}
