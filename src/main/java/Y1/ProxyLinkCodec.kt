/*
 * Decoding helpers of the protected-link decoder (N0.SubscriptionLinkDecoder): base64 in the JWE
 * (unpadded base64url) form, strict UTF-8, strict JSON objects, URL checks, and the parse error
 * that carries a short code ("link_format", "algorithm", "unknown_key", "keys", "payload",
 * "decryption", "url").
 */
package Y1

import N0.SubscriptionException
import app.json.JsonParser
import app.net.parseUriOrNull
import app.subscription.SubscriptionProfiles
import org.json.JSONObject
import java.util.Base64

internal object ProxyLinkCodec {
    fun throwParseError(code: String): Nothing = throw SubscriptionException(code)

    /** Mode 4 is base64url without padding, as JWE compact serialization writes it. */
    fun decodeBase64(mode: Int, text: String): ByteArray {
        if (mode == 4 && (text.contains('=') || text.contains('+') || text.contains('/'))) throwParseError("link_format")
        return try {
            if (mode == 4) Base64.getUrlDecoder().decode(text) else Base64.getDecoder().decode(text)
        } catch (e: IllegalArgumentException) {
            throwParseError("link_format")
        }
    }

    fun decodeUtf8(bytes: ByteArray): String = try {
        SubscriptionProfiles.decodeUtf8Strict(bytes)
    } catch (e: IllegalArgumentException) {
        throwParseError("link_format")
    }

    fun bytesToString(bytes: ByteArray): String = decodeUtf8(bytes)

    /** One JSON object with nothing after it, read by the strict JSON reader. */
    fun parseStrictJson(text: String): JSONObject {
        val parser = JsonParser(text, 2)
        try {
            parser.skipWhitespaceStrict()
            val value = parser.readValueStrict(0)
            parser.skipWhitespaceStrict()
            if (parser.pos != text.length || value !is Map<*, *>) throwParseError("link_format")
        } catch (e: IllegalArgumentException) {
            throwParseError("link_format")
        }
        return JSONObject(text)
    }

    /** An http(s) URL with a host and no user info, at most 2048 characters. */
    fun validateUrl(url: String) {
        val parsed = url.takeIf { it.length <= 2048 }?.parseUriOrNull() ?: throwParseError("url")
        if (parsed.scheme !in listOf("http", "https") || parsed.host.isEmpty() || parsed.userInfo.isNotEmpty()) throwParseError("url")
    }
}
