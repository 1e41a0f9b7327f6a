/*
 * Base of the Empty and Wrapper variants, and the shared JSON, hashing and UTF-8 kit of the
 * subscription code: its companion holds the helpers the callers name (SubscriptionProfiles.x,
 * TextUtils2.x), and the same helpers are top-level extensions for the code that calls them on a
 * value. JSON whitespace is tab, LF, CR and space, as in JsonParser.
 */
package app.subscription

import app.json.JsonParser
import encoding.JsonWriter
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64

abstract class SubscriptionProfiles {
    companion object {
        /**
         * A config XrayConfigConverter.isConvertibleConfig accepts, rebuilt as the full config of
         * the profile link it converts to.
         */
        @JvmStatic
        fun buildFullProfileConfig(configJson: String): String {
            @Suppress("UNCHECKED_CAST")
            val normalized = ConfigNormalizer.normalizeConfig(parseJsonValue(configJson) as Map<*, *>) as LinkedHashMap<String, Any?>
            val link = XrayConfigConverter.buildProfileLink(normalized)
            return app.xray.config.XrayConfigBuilder.defaults.fromLink(link).build().toString()
        }

        /** Writes the UTF-8 bytes of one code point. */
        @JvmStatic
        fun writeUtf8CodePoint(out: java.io.OutputStream, codePoint: Int) =
            out.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))

        @JvmStatic
        fun isJsonWhitespace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r'

        @JvmStatic
        fun trimJsonWhitespace(text: String): String = text.trim(::isJsonWhitespace)

        @JvmStatic
        fun trimTrailingWhitespace(text: String): String = text.trimEnd(::isJsonWhitespace)

        /** Text as shown to the user: control characters other than line breaks and tabs removed, outer whitespace trimmed. */
        @JvmStatic
        fun sanitizeText(text: String): String = text.filter { it >= ' ' && it != '\u007f' || it == '\n' || it == '\t' }.trim()

        /** The end of a text cut to a length: a lone high surrogate and trailing whitespace are dropped. */
        @JvmStatic
        fun trimAfterCut(text: String): String = (if (text.isNotEmpty() && text.last().isHighSurrogate()) text.dropLast(1) else text).trimEnd()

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

        /** Compact JSON of maps, lists, strings, numbers, booleans and null (Dart jsonEncode style). */
        /** One value as JSON text on a single line (the writer adds no line breaks). */
        @JvmStatic
        fun encodeJsonLine(value: Any?): String = toJsonString(value)

        @JvmStatic
        fun toJsonString(value: Any?): String = StringBuilder().also { appendJson(it, value) }.toString()

        @JvmStatic
        fun appendJson(out: StringBuilder, value: Any?) {
            when (value) {
                null -> out.append("null")
                is String -> JsonWriter.writeString(out, value)
                is Map<*, *> -> {
                    out.append('{')
                    var first = true
                    for ((k, v) in value) {
                        if (!first) out.append(',')
                        first = false
                        appendJson(out, k.toString())
                        out.append(':')
                        appendJson(out, v)
                    }
                    out.append('}')
                }
                is Iterable<*> -> {
                    out.append('[')
                    var first = true
                    for (v in value) {
                        if (!first) out.append(',')
                        first = false
                        appendJson(out, v)
                    }
                    out.append(']')
                }
                is Array<*> -> appendJson(out, value.asList())
                is Number, is Boolean -> out.append(value.toString())
                else -> appendJson(out, value.toString())
            }
        }

        @JvmStatic
        fun parseLongLiteral(text: String): Long? = text.takeIf { Regex("[+-]?[0-9]+").matches(it) }?.toLongOrNull()

        @JvmStatic
        fun parseLong(text: String): Long? = trimJsonWhitespace(text).toLongOrNull()

        @JvmStatic
        fun looksLikeHtml(text: String): Boolean {
            val head = trimJsonWhitespace(text).take(512).lowercase()
            return head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<body") || head.contains("<head")
        }

        /**
         * The provider directive of a fetched subscription, which names the provider's direct URL
         * for retryWithHwid. No directive format is known to this build, so there is none.
         */
        @JvmStatic
        fun parseProviderDirective(url: String, headers: Map<String, String>): ProviderDirective? = null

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

fun Any?.toJsonString(): String = SubscriptionProfiles.toJsonString(this)

fun Any?.toDisplayString(): String = SubscriptionProfiles.toDisplayString(this)

fun String.utf8ByteLength(): Int = SubscriptionProfiles.utf8ByteLength(this)

fun Char.isJsonWhitespace(): Boolean = SubscriptionProfiles.isJsonWhitespace(this)

fun ByteArray.decodeUtf8Strict(): String = SubscriptionProfiles.decodeUtf8Strict(this)

fun String.utf8(): ByteArray = SubscriptionProfiles.toUtf8Bytes(this)

/** JSON numbers compare by value, so 2 and 2.0 are equal. */
fun Any?.jsonNumberEquals(other: Long): Boolean = this is Long && this == other || this is Double && this == other.toDouble()

/** An integer literal (optional sign, digits only), or null. */
fun String.parseLongLiteral(): Long? = SubscriptionProfiles.parseLongLiteral(this)

fun String.parseNumber(): Double? = UrlUtils.parseNumber(this)

fun String.toUrlOrNull(): app.routing.Url? = util.UrlParser.parse(this)

fun app.routing.Url.isHttpScheme(): Boolean = scheme == "http" || scheme == "https"

fun String.decodeBase64(): ByteArray = SubscriptionProfiles.decodeBase64(this)

/** An update interval in hours is kept within 1..168 (one week). */
fun normalizeUpdateIntervalHours(hours: Long?): Int? = hours?.takeIf { it in 1..168 }?.toInt()

/** The digest that names a subscription source: SHA-256 hex of its URL. */
fun migrationSourceDigest(url: String): String = SubscriptionProfiles.sha256Hex(url)

/** Writes a map, list or scalar as the JSON text Flutter's jsonEncode stored. */
fun StringBuilder.appendDartObject(value: Any?) = SubscriptionProfiles.appendJson(this, value)

/** A provider's direct subscription URL and name, and the check its direct answer must pass. */
class ProviderDirective(val directUrl: Any?, val providerName: Any?, private val origin: String?) {
    fun matches(finalUrl: String, headers: Map<String, String>): Boolean = origin != null && KeyFormat.keyOf(finalUrl) == origin
}
