/*
 * Percent-decoding of link parts: decode gives null instead of throwing on a malformed escape.
 */
package app.subscription

object LinkSettings {
    fun urlDecodeOrNull(value: String): String? = runCatching { UrlCodec.decode(value, false) }.getOrNull()
}
