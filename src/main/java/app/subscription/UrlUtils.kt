/*
 * Converts between Url values and their string parts. It builds authorities and full URL strings,
 * splits paths and queries into decoded pieces, rebuilds a Url with some parts replaced, and
 * normalizes loose base64 text before decoding. No state is kept between calls. The only shared
 * value is the compiled number pattern that parseNumber uses.
 */
package app.subscription

import keys.UrlParser
import app.routing.Url

object UrlUtils {
/**
 * Matches one optional sign followed by NaN, Infinity, or a decimal with an optional exponent, so
 * "1.", ".5" and "-2e10" match. "e5" does not match, because a digit must come before or after the
 * point.
 */
@JvmField
val numberPattern =
    Regex("[+-]?(?:NaN|Infinity|(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)")

/**
 * Returns an empty string when the Url has no authority; userInfo "u", host "::1" and port 8080
 * give "u@[::1]:8080", the colon marking an IPv6 host that needs brackets.
 */
fun authority(url: Url): String {
    val userInfo = url.userInfo
    val host = url.host
    val builder = StringBuilder()
    if (url.hasAuthority) {
        if (userInfo . length > 0) {
            builder.append(userInfo)
            builder.append('@')
        }
        if (host.contains(':')) {
            builder.append('[')
            builder.append(host)
            builder.append(']')
        } else {
            builder.append(host)
        }
        val port: Number? = url.port
        if (port != null) {
            builder.append(':')
            builder.append(port.toInt())
        }
    }

    return builder.toString()
}

/**
 * Rewrites the text into padded standard base64 and passes it to
 * SubscriptionProfiles.decodeBase64. URL-safe '-' and '_' become '+' and '/', and an escape such
 * as "%2B" is read as the character it encodes before the alphabet check.
 */
fun decodeBase64(text: String): ByteArray {
    val builder = StringBuilder()
    var i = 0
    var paddingStart = -1
    var paddingCount = 0
    while (i < text.length) {
        val next = i + 1
        val ch = text[i]
        var code: Int
        if (ch == '%') {
            val escapeEnd = i + 3
            if (escapeEnd <= text.length) {
                var highDigit: Int? = Character.digit(text[next], 16)
                val highChar = text[next]
                var lowDigit: Int? = null
                // Character.digit also accepts non-ASCII digits, so a digit at or above U+0080 is
                // treated as invalid and the escape fails.
                if (highChar >= '\u0080') {
                    highDigit = null
                }
                val high: Int = highDigit ?: -1
                i += 2
                val lowDigitOrNull: Int? = Character.digit(text[i], 16)
                if (text[i] < '\u0080') {
                    lowDigit = lowDigitOrNull
                }
                val low: Int = lowDigit ?: -1
                code = if (high >= 0 && low >= 0) high * 16 + low else -1
                // An escape that decodes to '%' itself is refused, so escapes cannot nest.
                if (code == 37) {
                    code = -1
                }
                i = escapeEnd
            } else {
                i = next
                code = -1
            }
        } else {
            i = next
            code = ch.code
        }
        if (code >= 0 && code < 128) {
            val c = code . toChar()
            val sextet: Int
            // Maps the character to its base64 index: 'A' (65) gives 0, 'a' (97) minus 71 gives
            // 26, and '0' (48) plus 4 gives 52.
            if ('A' <= c && c < '[') {
                sextet = code - 65
            } else if ('a' <= c && c < '{') {
                sextet = code - 71
            } else if ('0' <= c && c < ':') {
                sextet = code + 4
            } else if (c != '+' && c != '-') {
                if (c != '/' && c != '_') {
                    // '=' is marked -2 and kept as padding; any other character, whitespace
                    // included, is marked -1 and rejected below.
                    if (c == '=') {
                        sextet = -2
                    } else {
                        sextet = -1
                    }
                } else {
                    sextet = 63
                }
            } else {
                sextet = 62
            }
            if (sextet >= 0) {
                builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"[sextet])
                continue
            }
            if (sextet == -2) {
                if (paddingStart < 0) {
                    paddingStart = builder.length
                }
                paddingCount++
                builder.append('=')
                continue
            }
        }
        // Non-ASCII characters, bad escapes and characters outside the alphabet all end decoding
        // with DecodeException.
        if (ch.code == code && code >= 0 && code <= 127) {
            throw DecodeException("Invalid base64 data", 0)
        }
        throw DecodeException("Invalid base64 data", 0)
    }
    // Padded input must be a multiple of four long, have all '=' contiguous at the end, and hold
    // at most two of them; "TQ==" passes, while "TQ=A" fails because 2 + 1 is not 4.
    if (paddingStart >= 0) {
        if (builder.length % 4 != 0) {
            throw DecodeException("Invalid base64 padding", 0)
        }
        if (paddingStart + paddingCount != builder.length) {
            throw DecodeException("Invalid base64 padding", 0)
        }
        if (paddingCount > 2) {
            throw DecodeException("Invalid base64 padding", 0)
        }
    } else {
        // Unpadded input gets its padding added: remainder 2 adds "==" and remainder 3 adds "=",
        // so "TWE" becomes "TWE=". Remainder 1 cannot encode whole bytes and is rejected.
        val remainder = builder.length % 4
        if (remainder == 1) {
            throw DecodeException("Invalid base64 encoding length", 0)
        }
        if (remainder != 2) {
            if (remainder == 3) {
                builder.append('=')
            }
        } else {
            builder.append("==")
        }
    }

    return SubscriptionProfiles.decodeBase64(builder.toString())
}

fun buildUrl(
    scheme: String,
    userInfo: String,
    host: String,
    port: Int?,
    pathSegments: List<String>?,
    queryParams: LinkedHashMap<String, List<String>>?
): String {
    val builder = StringBuilder(scheme)
    builder.append("://")
    if (userInfo.length > 0) {
        val encoded = StringBuilder()
        // userInfo is percent-encoded per UTF-8 byte with upper-case hex, so 'é' (bytes C3 A9)
        // becomes "%C3%A9"; ASCII letters and digits are kept.
        for (b in SubscriptionProfiles.toUtf8Bytes(userInfo)) {
            val unsigned = b . toInt() and 0xff
            val c = unsigned . toChar()
            if (unsigned < 128 &&
                (Character.isLetterOrDigit(c) || "".contains(c))
            ) {
                encoded.append(c)
            } else {
                encoded.append('%')
                encoded.append("0123456789ABCDEF"[unsigned shr 4])
                encoded.append("0123456789ABCDEF"[b.toInt() and 0xf])
            }
        }

        builder.append(encoded.toString())
        builder.append('@')
    }

    builder.append(if (host.contains(':')) "[$host]" else host)

    // The scheme's default port is left out
    val defaultPort = if (scheme.equals("https")) 443 else if (scheme.equals("http")) 80 else 0

    // Schemes other than http and https use 0 as their default, so for them only port 0 is left
    // out; "https" with 8443 gives ":8443".
    if (port != null && port != defaultPort) {
        builder.append(':')
        builder.append(port)
    }

    // A null segment list still yields a root "/", while a list that joins to nothing adds no path
    // at all.
    if (pathSegments == null) {
        builder.append('/')
    } else {
        val joined = pathSegments.joinToString("/", transform = { segment -> UrlCodec.formEncode(segment) })
        if (joined.length > 0) {
            builder.append(if (!joined.startsWith("/")) "/".plus(joined) else joined)
        }
    }

    // A non-null map always adds '?', even when it is empty. Each value adds one pair, an empty
    // value writes the key without '=', and a key with no values writes nothing.
    if (queryParams != null) {
        builder.append('?')
        var separator = ""
        val entry = queryParams.entries
        for (item in entry) {
            val key = item.key
            for (encodedValue in item.value) {
                builder.append(separator)
                builder.append(UrlCodec.formEncode(key))
                if (encodedValue.length > 0) {
                    builder.append('=')
                    builder.append(UrlCodec.formEncode(encodedValue))
                }
                separator = "&"
            }
        }

    }

    return builder.toString()
}

fun parseNumber(text: String): Double? {
    val trimmed = SubscriptionProfiles.trimJsonWhitespace(text)
    if (!numberPattern.matches(trimmed)) {
        return null
    }
    val unsigned = trimmed.trimStart('+', '-')
    if (unsigned.equals("")) {
        return Double.NaN
    }
    if (unsigned.equals("Infinity")) {
        return if (trimmed.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
    }
    return trimmed.toDoubleOrNull()
}

/**
 * Lower-cases each UTF-16 char separately with Character.toLowerCase, so the result keeps the
 * input's length and uses no locale.
 */
fun lowercase(text: String): String {
    val length = text . length
    val builder = StringBuilder(length)
    for (i in 0 until text.length) {
        builder.append(Character.toLowerCase(text[i]))
    }

    return builder.toString()
}

/**
 * An empty path gives an empty list; otherwise one leading '/' is dropped before the path is split
 * and each piece is decoded with UrlCodec.decodeSegment.
 */
fun pathSegments(url: Url): List<String> {
    var path = url.path
    if (path.length == 0) {
        return emptyList()
    }
    if (path.startsWith("/")) {
        path = path.substring(1)
    }
    val iterable = path.split(*charArrayOf())
    val list = ArrayList<String>(iterable.size)
    for (segment in iterable) {
        list.add(UrlCodec.decodeSegment(segment))
    }

    return list
}

/**
 * Groups decoded values by decoded name in first-seen order, with repeated names appending to one
 * list; a null query gives an empty map.
 */
fun queryParameters(url: Url): LinkedHashMap<String, ArrayList<String>> {
    val map = LinkedHashMap<String, ArrayList<String>>()
    val query = url.query
    if (query != null) {
        val iterable = query.split(*charArrayOf())
        val iterator = iterable.iterator()
        while (iterator.hasNext()) {
            val pair = iterator.next()
            if (pair.length == 0) {
                continue
            }
            var equalsIndex = pair.indexOf('=')
            // A piece that starts with '=' has no name and is dropped; a piece without '=' records
            // an empty value.
            if (equalsIndex != 0) {
                val rawName: String = if (equalsIndex < 0) pair else pair.substring(0, equalsIndex)
                val name = UrlCodec.percentDecode(rawName, true)
                val value: String
                if (equalsIndex < 0) {
                    value = ""
                } else {
                    // Only the first '=' divides name from value, so "x=1=2" gives name "x" and
                    // value "1=2".
                    equalsIndex++
                    val rawValue = pair.substring(equalsIndex)
                    value = UrlCodec.percentDecode(rawValue, true)
                }

                val values: ArrayList<String>? = map[name]
                if (values == null) {
                    val list = ArrayList<String>()
                    map[name] = list
                    list.add(value)
                } else {
                    values.add(value)
                }
            }
        }
    }

    return map
}

/**
 * Rebuilds the Url's text with the given scheme, host, port and fragment, keeps the original
 * userInfo, path and query, and reparses the result with UrlParser. Passing port = null or
 * fragment = null drops that part.
 */
fun copyUrl(
    url: Url,
    scheme: String = url.scheme,
    host: String = url.host,
    port: Int? = url.port,
    fragment: String? = url.fragment
): Url {
    val query = url.query
    val builder = StringBuilder(scheme)
    builder.append(':')
    // '//' is written when the original had an authority or the new host is non-empty, so giving a
    // host to a Url without an authority adds one.
    if (url.hasAuthority || host . length > 0) {
        builder.append("//")
        if (url.userInfo.length > 0) {
            builder.append(url.userInfo)
            builder.append('@')
        }

        // Unlike buildUrl, a host that already starts with '[' is not wrapped again, and the port
        // is written even when it is the scheme default.
        if (host.contains(':') && !host.startsWith("[")) {
            builder.append('[')
            builder.append(host)
            builder.append(']')
        } else {
            builder.append(host)
        }

        if (port != null) {
            builder.append(':')
            builder.append(port)
        }

    }

    builder.append(url.path)
    if (query != null) {
        builder.append('?')
        builder.append(query)
    }

    if (fragment != null) {
        builder.append('#')
        builder.append(fragment)
    }

    return UrlParser.parseUriOrNull(builder.toString())
}

/**
 * Same per-char mapping as lowercase, upper-casing instead, so the length is kept.
 */
fun uppercase(text: String): String {
    val length = text.length
    val builder = StringBuilder(length)
    for (i in 0 until text.length) {
        builder.append(Character.toUpperCase(text[i]))
    }

    return builder.toString()
}

fun parseUrl(text: String): Url {
    return UrlParser.parseUriOrNull(text)
}
}
