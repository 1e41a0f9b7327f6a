/*
 * Sorts pasted text into a KeyFormat and maps load errors to message keys for the user.
 * detectType checks, in order, a protected-link prefix, an http(s) URL, a leading JSON
 * bracket, then a count of share-link schemes, and finally a base64 test. troubleKey reuses
 * that classification to decide whether an invalid-URL failure should read as "no servers". Both
 * are stateless companion functions over the two fixed tables.
 */
package actions

import actions.ConfigSource as KeyFormat
import app.subscription.ErrorCode
import app.subscription.LoadFailedResult
import app.subscription.LocalizedError
import app.subscription.MessageError

abstract class ShareLinkParser {

    companion object {
        @JvmField
        val protocolPrefixes = listOf(
            "vless://", "vmess://", "trojan://", "ss://", "ssr://",
            "hysteria2://", "hy2://", "hysteria://", "tuic://",
            "wireguard://", "wg://",
        )

        @JvmField
        val base64Chars =
            ('A'..'Z').plus('a'..'z').plus('0'..'9').plus(listOf('+', '/', '=', '-', '_', '\r', '\n')).toSet()

        @JvmStatic
        fun detectType(text: String): KeyFormat {
            val trimmed = text.trim()
            val lower = trimmed.lowercase()
            return when {
                lower.startsWith("dodoapp://crypt1/") -> KeyFormat.PROTECTED
                lower.startsWith("https://") || lower.startsWith("http://") -> KeyFormat.SUBSCRIPTION
                trimmed.startsWith("{") || trimmed.startsWith("[") -> KeyFormat.JSON
                else -> {
                    // Count scheme occurrences that are not the tail of a longer word.
                    var protocolCount = 0
                    for (p in protocolPrefixes) {
                        var idx = 0
                        while (true) {
                            val found = lower.indexOf(p, idx)
                            if (found < 0) break
                            if (found == 0 || !lower[found - 1].isLetterOrDigit()) protocolCount++
                            idx = found + p.length
                        }
                    }
                    when {
                        protocolCount == 1 -> KeyFormat.SERVER
                        protocolCount > 1 -> KeyFormat.LIST
                        // Text with no scheme is taken as an encoded list only if it has at least
                        // 24 characters and all of them are in base64Chars; interior spaces or
                        // shorter text give UNKNOWN.
                        trimmed.length >= 24 && trimmed.all { it in base64Chars } -> KeyFormat.LIST
                        else -> KeyFormat.UNKNOWN
                    }
                }
            }
        }

        @JvmStatic
        fun troubleKey(error: LocalizedError, input: String): String? {
            return when {
                error is LoadFailedResult && error.noServers ->
                    "troubleNoServers"
                // An invalid-URL failure on input that classifies as UNKNOWN or LIST is reported
                // as having no servers rather than as a bad link.
                error is LoadFailedResult && error.failure == ErrorCode.INVALID_URL && detectType(input.trim()) in listOf(KeyFormat.UNKNOWN, KeyFormat.LIST) ->
                    "troubleNoServers"
                // This matches only that exact message text.
                error is MessageError && error.message == "Empty or oversized input" ->
                    "troubleEmpty"
                else -> null
            }
        }
    }
}
