/*
 * Key, id, URL, hash and time helpers of SubscriptionRouter's per-subscription routing entries.
 */
package subscription

import app.net.parseUriOrNull
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime

internal object ProxyLinkCodec {
    private val REMARK_PATTERN = Regex("[A-Za-z0-9._:-]{1,128}")

    /** A subscription id usable as part of a preference key. */
    fun isValidRemark(subscriptionId: String): Boolean = REMARK_PATTERN.matches(subscriptionId)

    fun subscriptionRoutingKey(subscriptionId: String): String = "android_subscription_routing_v1_$subscriptionId"

    /**
     * An absolute https URL with a host, no user info and no fragment, in its normalized text
     * form; anything else gives null.
     */
    fun normalizeHttpsUrl(value: String?): String? {
        if (value.isNullOrEmpty() || value.length > 2048) return null
        val url = value.parseUriOrNull() ?: return null
        if (url.scheme != "https" || !url.hasAuthority || url.host.isEmpty() ||
            url.userInfo.isNotEmpty() || url.hasFragment
        ) return null
        return url.toString()
    }

    /** Lowercase hex SHA-256 of the UTF-8 text (64 characters). */
    fun shortHash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** An ISO-8601 instant ("2024-05-01T10:00:00Z" or with an offset); null when unreadable. */
    fun parseInstant(text: String): Instant? =
        runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
}
