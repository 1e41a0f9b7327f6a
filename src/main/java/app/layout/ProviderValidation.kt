/*
 * Field checks for the provider's public content (branding and stories), written from the
 * callers in DataParsers: a record is a JSON object with only the listed keys, ids are short
 * tokens, texts are bounded, addresses are https and times are ISO-8601 strings.
 */
package app.layout

import app.subscription.DateTimeUtil
import app.subscription.Timestamp
import java.net.URI

internal object ProviderValidation {
    private val idPattern = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

    // The object's keys must all be among keys; absent keys read as null.
    fun requireFields(value: Any?, keys: List<String>): Map<String, Any?> {
        val map = value as? Map<*, *> ?: throw ProviderException("provider_invalid_record", 0)
        if (map.keys.any { it !is String || it !in keys }) throw ProviderException("provider_invalid_record", 0)
        @Suppress("UNCHECKED_CAST")
        return map as Map<String, Any?>
    }

    fun isValidId(value: Any?): Boolean = value is String && idPattern.matches(value)

    // A non-blank string of at most maxLength characters on at most maxLines lines, with no
    // control characters other than line breaks.
    fun isValidText(maxLength: Int, maxLines: Int, value: Any?): Boolean =
        value is String && value.isNotBlank() && value.length <= maxLength &&
            value.lines().size <= maxLines && value.none { it.code < 32 && it != '\n' || it.code == 127 }

    // An absolute https address with a host.
    fun parseUrl(value: String): URI? = runCatching { URI(value) }.getOrNull()
        ?.takeIf { it.scheme == "https" && !it.host.isNullOrEmpty() && it.userInfo == null }

    fun parseInstant(value: Any?): Timestamp? = (value as? String)?.let { DateTimeUtil.parseIsoDateTime(it) }
}
