/*
 * Percent-decoding of link parts: decode gives null instead of throwing on a malformed escape.
 * The account-expiration markers of a subscription's links (matchExpiredKey, expiredMessage) are
 * written from their caller, the home converter (HomeComponents.7 / home.StoredHomeState).
 */
package app.subscription

import android.net.Uri
import org.json.JSONObject

object LinkSettings {
    fun urlDecodeOrNull(value: String): String? = runCatching { UrlCodec.decode(value, false) }.getOrNull()

    /**
     * A link a provider lists in place of its servers once the account has run out: its server is
     * the unspecified address (0.0.0.0 or ::) or port 0, so it can never be connected and only
     * carries its remark. The link's packed runtime config (its Xray outbound), when it has one, is
     * checked the same way. Returns the marker's key, its decoded remark ("" without one), or
     * null for an ordinary server.
     */
    fun matchExpiredKey(link: String, runtime: String?): String? {
        val uri = runCatching { Uri.parse(link) }.getOrNull()
        val runtimeAddress = runtime?.let { config ->
            runCatching {
                val settings = JSONObject(config).optJSONArray("outbounds")?.optJSONObject(0)?.optJSONObject("settings")
                (settings?.optJSONArray("vnext") ?: settings?.optJSONArray("servers"))?.optJSONObject(0)?.optString("address")
            }.getOrNull()
        }
        val unroutable = listOf(uri?.host, runtimeAddress).any { it?.removePrefix("[")?.removeSuffix("]") in listOf("0.0.0.0", "::") } || uri?.port == 0
        if (!unroutable) return null
        val fragment = link.substringAfter('#', "")
        return (urlDecodeOrNull(fragment.replace("+", "%20")) ?: fragment).trim()
    }

    /**
     * The account notice's line for a marker: its remark, the provider's own text in the language
     * it wrote it in (langCode does not change it). An empty remark gives null, so the notice
     * falls back to its default text in langCode.
     */
    @Suppress("UNUSED_PARAMETER")
    fun expiredMessage(key: String, langCode: String): String? = key.takeIf { it.isNotBlank() }
}
