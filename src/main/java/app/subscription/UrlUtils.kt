package app.subscription

import keys.UrlParser
import app.routing.Url

object UrlUtils {
@JvmField
val numberPattern =
    Regex("[+-]?(?:NaN|Infinity|(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)")

fun authority(url: Url): String {
    val c = url.userInfo
    val d = url.host
    val builder = StringBuilder()
    if (url.hasAuthority) {
        if (c . length > 0) {
            builder.append(c)
            builder.append('@')
        }
        if (d.contains(':')) {
            builder.append('[')
            builder.append(d)
            builder.append(']')
        } else {
            builder.append(d)
        }
        val e: Number? = url.port
        if (e != null) {
            val intValue = e.toInt()
            builder.append(':')
            builder.append(intValue)
        }
    }

    return builder.toString()
}

fun decodeBase64(text: String): ByteArray {
    val builder = StringBuilder()
    var i = 0
    var i1 = -1
    var i2 = 0
    while (i < text.length) {
        val i3 = i + 1
        val charAt = text[i]
        var i4: Int
        if (charAt == '%') {
            val i5 = i + 3
            if (i5 <= text.length) {
                var integer: Int? = Character.digit(text[i3], 16)
                val charAt1 = text[i3]
                var integer1: Int? = null
                if (charAt1 >= '\u0080') {
                    integer = null
                }
                val intValue: Int = integer ?: -1
                i += 2
                val integer2: Int? = Character.digit(text[i], 16)
                if (text[i] < '\u0080') {
                    integer1 = integer2
                }
                val intValue1: Int = integer1 ?: -1
                i4 = if (intValue >= 0 && intValue1 >= 0) intValue * 16 + intValue1 else -1
                if (i4 == 37) {
                    i4 = -1
                }
                i = i5
            } else {
                i = i3
                i4 = -1
            }
        } else {
            i = i3
            i4 = charAt.code
        }
        if (i4 >= 0 && i4 < 128) {
            val c = i4 . toChar()
            val i5: Int
            if ('A' <= c && c < '[') {
                i5 = i4 - 65
            } else if ('a' <= c && c < '{') {
                i5 = i4 - 71
            } else if ('0' <= c && c < ':') {
                i5 = i4 + 4
            } else if (c != '+' && c != '-') {
                if (c != '/' && c != '_') {
                    if (c == '=') {
                        i5 = -2
                    } else {
                        i5 = -1
                    }
                } else {
                    i5 = 63
                }
            } else {
                i5 = 62
            }
            if (i5 >= 0) {
                builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"[i5])
                continue
            }
            if (i5 == -2) {
                if (i1 < 0) {
                    i1 = builder.length
                }
                i2++
                builder.append('=')
                continue
            }
        }
        if (charAt.code == i4 && i4 >= 0 && i4 <= 127) {
            throw DecodeException("Invalid base64 data", 0)
        }
        throw DecodeException("Invalid base64 data", 0)
    }
    if (i1 >= 0) {
        if (builder.length % 4 != 0) {
            throw DecodeException("Invalid base64 padding", 0)
        }
        if (i1 + i2 != builder.length) {
            throw DecodeException("Invalid base64 padding", 0)
        }
        if (i2 > 2) {
            throw DecodeException("Invalid base64 padding", 0)
        }
    } else {
        val i3 = builder.length % 4
        if (i3 == 1) {
            throw DecodeException("Invalid base64 encoding length", 0)
        }
        if (i3 != 2) {
            if (i3 == 3) {
                builder.append('=')
            }
        } else {
            builder.append("==")
        }
    }

    val s1 = builder.toString()
    return SubscriptionProfiles.decodeBase64(s1)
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
        val builder2 = StringBuilder()
        for (b in SubscriptionProfiles.toUtf8Bytes(userInfo)) {
            val i1 = b . toInt() and 0xff
            val c = i1 . toChar()
            if (i1 < 128 &&
                (Character.isLetterOrDigit(c) || "".contains(c))
            ) {
                builder2.append(c)
            } else {
                builder2.append('%')
                builder2.append("0123456789ABCDEF"[i1 shr 4])
                builder2.append("0123456789ABCDEF"[b.toInt() and 0xf])
            }
        }

        builder.append(builder2.toString())
        builder.append('@')
    }

    builder.append(if (host.contains(':')) "[$host]" else host)

    // The scheme's default port is left out
    val defaultPort = if (scheme.equals("https")) 443 else if (scheme.equals("http")) 80 else 0

    if (port != null && port != defaultPort) {
        builder.append(':')
        builder.append(port)
    }

    if (pathSegments == null) {
        builder.append('/')
    } else {
        val joined = pathSegments.joinToString("/", transform = { segment -> UrlCodec.formEncode(segment) })
        if (joined.length > 0) {
            builder.append(if (!joined.startsWith("/")) "/".plus(joined) else joined)
        }
    }

    if (queryParams != null) {
        builder.append('?')
        var str = ""
        val entry = queryParams.entries
        for (item in entry) {
            val key = item.key
            for (encodedValue in item.value) {
                builder.append(str)
                builder.append(UrlCodec.formEncode(key))
                if (encodedValue.length > 0) {
                    builder.append('=')
                    builder.append(UrlCodec.formEncode(encodedValue))
                }
                str = "&"
            }
        }

    }

    return builder.toString()
}

fun parseNumber(s1: String): Double? {
    val s2 = SubscriptionProfiles.trimJsonWhitespace(s1)
    if (!numberPattern.matches(s2)) {
        return null
    }
    val s3 = s2.trimStart('+', '-')
    if (s3.equals("")) {
        return Double.NaN
    }
    if (s3.equals("Infinity")) {
        return if (s2.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
    }
    return s2.toDoubleOrNull()
}

fun lowercase(text: String): String {
    val length = text . length
    val builder = StringBuilder(length)
    for (i in 0 until text.length) {
        builder.append(Character.toLowerCase(text[i]))
    }

    return builder.toString()
}

fun pathSegments(url: Url): List<String> {
    var f = url.path
    if (f.length == 0) {
        return emptyList()
    }
    if (f.startsWith("/")) {
        f = f.substring(1)
    }
    val iterable = f.split(*charArrayOf())
    val list = ArrayList<String>(iterable.size)
    for (s1 in iterable) {
        list.add(UrlCodec.decodeSegment(s1))
    }

    return list
}

fun queryParameters(url: Url): LinkedHashMap<String, ArrayList<String>> {
    val map = LinkedHashMap<String, ArrayList<String>>()
    val g = url.query
    if (g != null) {
        val iterable = g.split(*charArrayOf())
        val iterator = iterable.iterator()
        while (iterator.hasNext()) {
            val s1 = iterator.next()
            if (s1.length == 0) {
                continue
            }
            var i0 = s1.indexOf('=')
            if (i0 != 0) {
                val s2: String = if (i0 < 0) s1 else s1.substring(0, i0)
                val s3 = UrlCodec.percentDecode(s2, true)
                val s4: String
                if (i0 < 0) {
                    s4 = ""
                } else {
                    i0++
                    val s5 = s1.substring(i0)
                    s4 = UrlCodec.percentDecode(s5, true)
                }

                val o: ArrayList<String>? = map[s3]
                if (o == null) {
                    val list = ArrayList<String>()
                    map[s3] = list
                    list.add(s4)
                } else {
                    o.add(s4)
                }
            }
        }
    }

    return map
}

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
    if (url.hasAuthority || host . length > 0) {
        builder.append("//")
        if (url.userInfo.length > 0) {
            builder.append(url.userInfo)
            builder.append('@')
        }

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

    val s3 = builder.toString()
    return UrlParser.parseUriOrNull(s3)
}

fun uppercase(s1: String): String {
    val length = s1.length
    val builder = StringBuilder(length)
    for (i in 0 until s1.length) {
        builder.append(Character.toUpperCase(s1[i]))
    }

    return builder.toString()
}

fun parseUrl(text: String): Url {
    return UrlParser.parseUriOrNull(text)
}
}
