/*
 * Base of the Empty and Wrapper variants, and the shared JSON, hashing and UTF-8 kit of the
 * subscription code: its companion holds the helpers the callers name (SubscriptionProfiles.x,
 * TextUtils2.x), and the same helpers are top-level extensions for the code that calls them on a
 * value. JSON whitespace is tab, LF, CR and space, as in JsonParser.
 */
package app.subscription

import app.json.JsonParser
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64

abstract class SubscriptionProfiles {
    companion object {
        @JvmStatic
        fun isJsonWhitespace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r'

        @JvmStatic
        fun trimJsonWhitespace(text: String): String = text.trim(::isJsonWhitespace)

        @JvmStatic
        fun trimTrailingWhitespace(text: String): String = text.trimEnd(::isJsonWhitespace)

        @JvmStatic
        fun toUtf8Bytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

        @JvmStatic
        fun utf8ByteLength(text: String): Int = toUtf8Bytes(text).size

        /** Decodes UTF-8, refusing malformed input with DecodeException. */
        @JvmStatic
        fun decodeUtf8Strict(bytes: ByteArray): String = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            throw DecodeException("Invalid UTF-8", 0)
        }

        /** Standard (padded) base64; UrlUtils.decodeBase64 maps the URL-safe alphabet first. */
        @JvmStatic
        fun decodeBase64(text: String): ByteArray = try {
            Base64.getDecoder().decode(text)
        } catch (e: IllegalArgumentException) {
            throw DecodeException("Invalid base64 data", 0)
        }

        /** One JSON value with nothing but whitespace after it. */
        @JvmStatic
        fun parseJsonValue(text: String): Any? {
            val parser = JsonParser(text, 0)
            parser.skipWhitespace()
            val value = try {
                parser.readValue()
            } catch (e: IllegalArgumentException) {
                throw DecodeException(e.message ?: "Invalid JSON", parser.pos)
            }
            parser.skipWhitespace()
            if (parser.pos != text.length) throw DecodeException("Unexpected trailing data", parser.pos)
            return value
        }

        /** Text of a JSON scalar: strings as they are, integral doubles without ".0". */
        @JvmStatic
        fun toDisplayString(value: Any?): String = when (value) {
            null -> ""
            is String -> value
            is Double -> if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()
            else -> value.toString()
        }

        @JvmStatic
        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(toUtf8Bytes(text)).joinToString("") { "%02x".format(it) }

        @JvmStatic
        fun trimmed(text: String?): String? = text?.let(::trimJsonWhitespace)?.ifEmpty { null }
    }
}

fun String.trimJsonWhitespace(): String = SubscriptionProfiles.trimJsonWhitespace(this)

fun String.trimEndWhitespace(): String = SubscriptionProfiles.trimTrailingWhitespace(this)

fun String.toUtf8Bytes(): ByteArray = SubscriptionProfiles.toUtf8Bytes(this)

fun ByteArray.toUtf8String(): String = SubscriptionProfiles.decodeUtf8Strict(this)

fun parseJsonValue(text: String): Any? = SubscriptionProfiles.parseJsonValue(text)

/** Any Unicode space or line break, including the no-break spaces Java's isWhitespace leaves out. */
fun Char.isUnicodeWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this) || this == '\uFEFF'
