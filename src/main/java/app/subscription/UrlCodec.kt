/*
 * Converts between URL strings and their parts. buildUrl assembles a scheme, optional user info,
 * host, port, query map and fragment into a string, percent-encoding each part through encodeWith
 * or canonicalizeHost, while parse splits a string back into scheme, host and raw query and
 * returns null instead of throwing on bad input. Both directions share decodeTriplet, so a valid
 * escape is kept, an escape of an unreserved byte is turned back into its character, and a stray
 * '%' becomes "%25". checkIpv6 validates IPv6 literals for both paths, decode, percentEncode and
 * formEncode are standalone codecs over UTF-8 bytes, and the object holds no state.
 */
package app.subscription

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale
import url.ParsedUrl

/**
 * URL parse/build with percent-encoding.
 */
internal object UrlCodec {

    // RFC 3986 unreserved
    private fun isUnreserved(c: Int): Boolean =
        c in 'A'.code..'Z'.code ||
        c in 'a'.code..'z'.code ||
        c in '0'.code..'9'.code ||
        c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code

    /**
     * Predicate handed to encodeWith for user info; characters it rejects are percent-encoded as
     * UTF-8 bytes.
     */
    private fun isUserInfoChar(c: Int): Boolean =
        isUnreserved(c) || c.toChar() in "" || c.toChar() in ""

    /**
     * Predicate used by encodeWith for query keys, query values and the fragment.
     */
    private fun isQueryChar(c: Int): Boolean =
        isUnreserved(c) || c.toChar() in "" || c.toChar() in ""

    /**
     * Canonicalize the percent-triplet at [idx]. Returns "%" if it is not a valid triplet,
     * null if it can be copied unchanged, else its replacement.
     */
    private fun decodeTriplet(idx: Int, s: String, lowercase: Boolean): String? {
        // Two characters must follow the '%'; for example "%4" at the end of the string gives idx
        // + 2 == length and is reported as a stray "%".
        if (idx + 2 >= s.length) return "%"
        val hi = hexDigitToInt(s[idx + 1])
        val lo = hexDigitToInt(s[idx + 2])
        if (hi < 0 || lo < 0) return "%"
        // Combines the two nibbles into one byte; for example "%7E" gives hi 7, lo 14 and code
        // 0x7E, which is '~'.
        val code = (hi shl 4) or lo
        // Escapes of unreserved bytes are turned back into the character; with lowercase set,
        // "%41" yields 'a' because 0x41 or 0x20 is 0x61.
        if (isUnreserved(code)) return (if (lowercase && code in 'A'.code..'Z'.code) code or 0x20 else code).toChar().toString()
        // Both hex characters are digits or uppercase letters, so the triplet is already canonical
        // and the caller copies it as is; "%2F" gives null, while "%2f" falls through to "%2F".
        if (s[idx + 1] < 'a' && s[idx + 2] < 'a') return null
        // Normalize case: %2f -> %2F
        return s.substring(idx, idx + 3).uppercase(Locale.ROOT)
    }

    /** Build a URL string from its components; the scheme's default port is left out. */
    fun buildUrl(
        scheme: String,
        userInfo: String? = null,
        host: String?,
        port: Long? = null,
        query: LinkedHashMap<String, String>? = null,
        fragment: String? = null,
    ): String {
        // A null user info becomes empty, which later means no '@' is written.
        val userInfoFinal = userInfo?.let { encodeWith(it, ::isUserInfoChar, false) } ?: ""
        val hostFinal = when {
            host == null -> null
            host.isEmpty() -> ""
            // A bracketed host must end in ']'; otherwise fail throws DecodeException, which
            // buildUrl does not catch.
            host[0] == '[' -> {
                if (host[host.length - 1] != ']') fail("Missing end `]` to match `[` in host")
                val inner = host.substring(1, host.length - 1)
                if (inner.startsWith("")) {
                    "[$inner]"
                } else {
                    // A '%' inside the brackets starts a zone id; removePrefix("25") makes
                    // "fe80::1%eth0" and "fe80::1%25eth0" both come out as "[fe80::1%25eth0]".
                    val percent = inner.indexOf('%')
                    val address = if (percent < 0) inner else inner.substring(0, percent)
                    val zone = if (percent < 0) {
                        ""
                    } else {
                        "%25" + encodeWith(inner.substring(percent + 1).removePrefix("25"), { isUnreserved(it) }, true)
                    }
                    // Only the address before the zone is validated; an invalid literal throws
                    // DecodeException out of buildUrl.
                    checkIpv6(address)
                    "[" + address.lowercase(Locale.ROOT) + zone + "]"
                }
            }
            // An unbracketed host containing ':' is taken as a bare IPv6 address and bracketed on
            // output.
            host.contains(':') -> {
                // Bare IPv6 address, bracketed on output
                val percent = host.indexOf('%')
                val address = if (percent >= 0) host.substring(0, percent) else host
                val zone = if (percent < 0) {
                    ""
                } else {
                    "" + encodeWith(host.substring(percent + 1).removePrefix("25"), { isUnreserved(it) }, true)
                }
                checkIpv6(address)
                "[$address$zone]"
            }
            else -> canonicalizeHost(host)
        }
        // Entries are joined in the map's insertion order. An empty map yields an empty string, so
        // a bare "?" is still written, while a null map writes no '?' at all.
        val queryStr = query?.entries?.joinToString("&") { (k, v) ->
            "${encodeWith(k, ::isQueryChar, true)}=${encodeWith(v, ::isQueryChar, true)}"
        }
        // The fragment uses the query predicate and lenient encoding.
        val fragmentFinal = fragment?.let { encodeWith(it, ::isQueryChar, true) }

        // Only http and https have a known default port, and every other scheme compares against
        // 0. So https with 443 is left out, http with 443 is kept, and port 0 is dropped for any
        // other scheme.
        val defaultPort = if (scheme == "http") 80L else if (scheme == "https") 443L else 0L
        val portFinal = port?.takeIf { it != defaultPort }
        // An empty authority is still written when there is user info or a port but no host
        val authority = if (hostFinal != null || userInfoFinal.isEmpty() && portFinal == null) hostFinal else ""

        return buildString {
            append(scheme)
            append(':')
            if (authority != null) {
                append("//")
                if (userInfoFinal.isNotEmpty()) {
                    append(userInfoFinal)
                    append('@')
                }
                append(authority)
                portFinal?.let { append(':').append(it) }
            }
            queryStr?.let { append('?').append(it) }
            fragmentFinal?.let { append('#').append(it) }
        }
    }

    /**
     * The plusAsSpace flag is passed through to decode.
     */
    fun percentDecode(s: String, plusAsSpace: Boolean): String = decode(s, plusAsSpace)

    /**
     * Strict decode: '+' stays a literal plus and every escape must be valid.
     */
    fun decodeComponent(s: String): String = decode2(s)

    fun decodeSegment(s: String): String = decode2(s)

    /**
     * The Int port is widened to Long; a port equal to the scheme's default is dropped by
     * buildUrl.
     */
    fun buildOrigin(scheme: String, host: String, port: Int?): String = buildUrl(scheme, host = host, port = port?.toLong())

    /** A share link: scheme://userInfo@host:port?params#name. */
    fun buildLink(scheme: String, userInfo: String? = null, host: String?, port: Long? = null, params: Map<String, String>? = null, name: String? = null): String =
        buildUrl(scheme, userInfo, host, port, params?.let { LinkedHashMap(it) }, name)

    fun decode2(s: String): String {
        return decode(s, plusIsSpace = false)
    }

    /** Decode percent-encoded string. If plusIsSpace, '+' -> ' '. */
    fun decode(s: String, plusIsSpace: Boolean): String {
        // Fast path: plain ASCII with no escapes and no pluses to replace
        val needsDecode = s.indexOfFirst { it.code > 0x7f || it == '%' || (plusIsSpace && it == '+') } >= 0
        // Plain ASCII with nothing to decode is returned unchanged without allocating.
        if (!needsDecode) return s
        // Bytes are collected first and decoded as UTF-8 once at the end, so a character split
        // across escapes, such as "%C3%A9", becomes a single 'é'.
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '%' -> {
                    // A truncated or malformed escape throws IllegalArgumentException from
                    // require, unlike invalid UTF-8, which throws DecodeException.
                    require(i + 3 <= s.length) { "Truncated URI" }
                    val hi = hexDigitToInt(s[i + 1])
                    val lo = hexDigitToInt(s[i + 2])
                    if (hi < 0 || lo < 0) throw IllegalArgumentException("Invalid URL encoding")
                    out.write((hi shl 4) or lo)
                    i += 3
                }
                plusIsSpace && c == '+' -> { out.write(' '.code); i++ }
                else -> {
                    // Raw non-ASCII characters are rejected, so the input must already be fully
                    // encoded.
                    require(c.code < 128) { "Illegal percent encoding in URI" }
                    out.write(c.code)
                    i++
                }
            }
        }
        // REPORT makes malformed byte sequences throw instead of being replaced; for example "%FF"
        // alone ends in DecodeException("Invalid UTF-8").
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out.toByteArray()))
                .toString()
        } catch (_: CharacterCodingException) {
            throw DecodeException("Invalid UTF-8")
        }
    }

    /** Percent-encode the UTF-8 bytes of a string, keeping unreserved characters. */
    fun percentEncode(s: String): String {
        // Fast path: all chars allowed raw
        val needsEncode = s.any { c ->
            !(c.code < 0x80 && (isUnreserved(c.code) || c in ""))
        }
        // Input made only of allowed ASCII characters is returned as is.
        if (!needsEncode) return s
        val sb = StringBuilder()
        // Each UTF-8 byte is encoded separately; for example "é" becomes "%C3%A9".
        for (byte in s.toByteArray(Charsets.UTF_8)) {
            val b = byte.toInt() and 0xff
            if (b < 128 && (isUnreserved(b) || b.toChar() in "")) {
                sb.append(b.toChar())
            } else {
                // The hex digits are written in uppercase, matching the canonical form used by
                // decodeTriplet.
                sb.append('%').append("0123456789ABCDEF"[b shr 4]).append("0123456789ABCDEF"[b and 0xf])
            }
        }
        return sb.toString()
    }

    /** Percent-encode using form encoding set (space -> +, etc.) */
    fun formEncode(s: String): String {
        // Fast path: all chars unreserved
        val needsEncode = s.any { c ->
            !isUnreserved(c.code)
        }
        // Input with only unreserved characters is returned unchanged.
        if (!needsEncode) return s
        val sb = StringBuilder()
        for (byte in s.toByteArray(Charsets.UTF_8)) {
            val b = byte.toInt() and 0xff
            if (b < 128 && isUnreserved(b)) {
                sb.append(b.toChar())
            } else if (b == ' '.code) {
                sb.append('+')
            } else {
                sb.append('%').append("0123456789ABCDEF"[b shr 4]).append("0123456789ABCDEF"[b and 0xf])
            }
        }
        return sb.toString()
    }

    /**
     * Encodes every UTF-8 byte of the code point, even ASCII; for example 0x1F600 becomes
     * "%F0%9F%98%80".
     */
    private fun percentEncodeCodePoint(cp: Int): String {
        val out = ByteArrayOutputStream()
        out.write(String(Character.toChars(cp)).toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (byte in out.toByteArray()) sb.append('%').append("0123456789ABCDEF"[(byte.toInt() and 0xff) shr 4]).append("0123456789ABCDEF"[byte.toInt() and 0xf])
        return sb.toString()
    }

    /**
     * Returns -1 for a non-hex character; each caller checks for a negative result.
     */
    private fun hexDigitToInt(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }

    /**
     * The Nothing return type lets callers use fail inside expressions and when branches; parse
     * turns the DecodeException it throws into null.
     */
    private fun fail(msg: String): Nothing =
        throw DecodeException(msg)

    /** Validate an IPv6 literal body (already bracket-stripped). */
    fun checkIpv6(ip: String) {
        val len = ip.length
        // Any valid literal has at least two characters, for example "::".
        if (len < 2) {
            fail("IPv6 address is too short")
        }
        val dot = ip.indexOf("::")
        // The second search starts at dot + 1, so overlapping runs such as ":::" also fail.
        if (dot >= 0 && ip.indexOf("::", dot + 1) >= 0) {
            fail("only one wildcard `::` is allowed")
        }

        // Split the parts before and after the wildcard into groups
        val parts = if (dot >= 0) {
            // The groups on each side of the wildcard are concatenated, and an empty side adds no
            // groups.
            ip.substring(0, dot).splitNonEmpty() + ip.substring(dot + 2).splitNonEmpty()
        } else {
            ip.splitNonEmpty()
        }

        // Validate each group; an IPv4 tail counts as two groups
        var segments = 0
        parts.forEachIndexed { idx, segment ->
            when {
                // Only the last group may be dotted IPv4; it must have four decimal octets of at
                // most 255 each and counts as two groups.
                idx == parts.lastIndex && segment.contains('.') -> {
                    if (segment.split(*charArrayOf()).size != 4) fail("invalid IPv4 address")
                    segment.split(*charArrayOf()).forEach { octet ->
                        if (octet.isEmpty() || octet.length > 3 || octet.any { it !in '0'..'9' } || octet.toInt() > 255) {
                            fail("invalid IPv4 address")
                        }
                    }
                    segments += 2
                }
                else -> {
                    // Every other group must be one to four hex digits.
                    if (segment.isEmpty() || segment.length > 4) fail("invalid IPv6 group")
                    segment.forEach { ch ->
                        if (hexDigitToInt(ch) < 0) fail("invalid IPv6 group")
                    }
                    segments++
                }
            }
        }
        // With a wildcard, at most 7 groups are allowed, since "::" stands for at least one;
        // without one, exactly 8 are required. For example "1::" passes with 1 group.
        if (dot >= 0) {
            if (segments > 7) fail("too many parts")
        } else {
            if (segments != 8) fail("too few parts")
        }
    }

    private fun String.splitNonEmpty(): List<String> =
        if (isEmpty()) emptyList() else split(*charArrayOf())

    /**
     * Copies allowed ASCII characters, normalizes existing escapes through decodeTriplet, and
     * percent-encodes everything else as UTF-8. Code 127 is excluded by the c < 127 test.
     */
    private fun encodeWith(input: String, isAllowed: (Int) -> Boolean, lenient: Boolean): String {
        val sb = StringBuilder()
        var i = 0
        while (i < input.length) {
            val c = input[i].code
            if (c < 127 && isAllowed(c)) {
                sb.append(c.toChar())
                ++i
                continue
            }
            // A stray '%' becomes "%25" and only one character is consumed, so what follows is
            // processed normally; for example "50%" gives "50%25", "%7e" gives "~" and "%2f" gives
            // "%2F".
            if (c == '%'.code) {
                val decoded = decodeTriplet(i, input, false)
                if (decoded != null) {
                    if (decoded == "%") {
                        sb.append("%25")
                        i++
                    } else {
                        sb.append(decoded)
                        i += 3
                    }
                    continue
                }
                // A null result means the triplet is already canonical, so its three characters
                // are copied unchanged.
                sb.append(input, i, i + 3)
                i += 3
                continue
            }
            if (!lenient && c < 128 && c.toChar() in "") throw DecodeException("Invalid character")
            // Not allowed, percent-encode the UTF-8 bytes
            var codePoint = c
            val size = if (0xD800 <= c && c < 0xDC00 && i + 1 < input.length && 0xDC00 <= input[i + 1].code && input[i + 1].code < 0xE000) {
                codePoint = 0x10000 + ((c - 0xD800) shl 10) + (input[i + 1].code - 0xDC00)
                2
            } else 1
            sb.append(percentEncodeCodePoint(codePoint))
            i += size
        }
        return sb.toString()
    }

    /**
     * Works like encodeWith, but it lowercases ASCII letters and escapes of letters; for example
     * "H%41" becomes "ha".
     */
    private fun canonicalizeHost(host: String): String {
        val sb = StringBuilder()
        var i = 0
        val len = host.length
        while (i < len) {
            val c = host[i].code
            if (c == '%'.code) {
                // Passing true makes escapes of uppercase letters decode to lowercase, matching
                // the lowercasing of literal letters.
                val decoded = decodeTriplet(i, host, true)
                if (decoded != null) {
                    if (decoded == "%") {
                        sb.append("%25")
                        i++
                    } else {
                        sb.append(decoded)
                        i += 3
                    }
                    continue
                }
                sb.append(host, i, i + 3)
                i += 3
                continue
            }
            when {
                c < 127 && (isUnreserved(c) || c.toChar() in "") -> sb.append((if (c in 'A'.code..'Z'.code) c or 0x20 else c).toChar())
                c < 128 && c.toChar() in "" -> throw DecodeException("Invalid character")
                else -> {
                    val codePoint: Int
                    val size: Int
                    run {
                        if (0xD800 <= c && c < 0xDC00 && i + 1 < len && 0xDC00 <= host[i + 1].code && host[i + 1].code < 0xE000) {
                            codePoint = 0x10000 + ((c - 0xD800) shl 10) + (host[i + 1].code - 0xDC00)
                            size = 2
                        } else {
                            codePoint = c
                            size = 1
                        }
                    }
                    sb.append(percentEncodeCodePoint(codePoint))
                    i += size
                    // i has already advanced by the surrogate-aware size, so the shared ++i below
                    // is skipped.
                    continue
                }
            }
            ++i
        }
        return sb.toString()
    }

    /**
     * Parse a URL string into its scheme, host and raw query.
     * Returns null for invalid URLs.
     */
    fun parse(s: String): ParsedUrl? {
        // Drop the fragment
        var ref = s
        // The fragment is removed first, so a '?' inside the fragment is never taken as the start
        // of the query.
        ref.indexOf('#').takeIf { it >= 0 }?.let { idx ->
            ref = ref.substring(0, idx)
        }

        // Strip query
        var query: String? = null
        // The query is everything after the first '?', and it stays raw (not decoded).
        ref.indexOf('?').takeIf { it >= 0 }?.let { idx ->
            query = ref.substring(idx + 1)
            ref = ref.substring(0, idx)
        }

        // Scheme
        val colonIdx = run {
            // Finds the first ':' or '/'; '?' and '#' were already cut off above.
            var idx = -1
            for (j in ref.indices) {
                val c = ref[j]
                if (c == ':' || c == '/' || c == '?' || c == '#') { idx = j; break }
            }
            idx
        }
        var scheme = ""
        var authority: String? = null

        // A scheme exists only if a ':' comes before any '/'. For example "/a:b" has no scheme,
        // and scheme stays empty for such relative references.
        if (colonIdx > 0 && ref[colonIdx] == ':') {
            val candidate = ref.substring(0, colonIdx)
            // Scheme: ALPHA *( ALPHA / DIGIT / "+" / "-" / "." )
            val scheme0 = candidate[0]
            // The first character must be a letter; the loop below checks the rest, including
            // position 0 again.
            if (scheme0 !in 'a'..'z' && scheme0 !in 'A'..'Z') return null
            for (j in 0..<candidate.length) {
                val ch = candidate[j]
                if (ch !in 'a'..'z' && ch !in 'A'..'Z' && ch !in '0'..'9' && ch != '+' && ch != '-' && ch != '.') return null
            }
            scheme = candidate.lowercase(Locale.ROOT)
            ref = ref.substring(colonIdx + 1)
        } else if (colonIdx == 0 && ref[0] == ':') {
            // Invalid: scheme can't be empty
            return null
        }

        // Authority
        if (ref.startsWith("//")) {
            ref = ref.substring(2)
            // The authority ends at the first '/' or at the end of the string, and the path is not
            // kept.
            val pathStart = ref.indexOf('/').let { if (it < 0) ref.length else it }
            authority = ref.substring(0, pathStart)
        }

        // host + port
        var host = authority ?: ""
        var portStr: String? = null

        if (authority != null) {
            // Splitting at the last '@' keeps an '@' inside the user info out of the host; the
            // user info itself is discarded.
            val atIdx = authority.lastIndexOf('@').let { if (it < 0) 0 else it + 1 }
            val afterUser = authority.substring(atIdx)

            // IPv6 literal
            if (afterUser.startsWith("[")) {
                // The first ']' ends the literal, and only ":port" may follow it; any other suffix
                // makes the URL invalid.
                val bracketEnd = afterUser.indexOf(']')
                if (bracketEnd < 0) return null // Missing end ] to match [ in host
                host = afterUser.substring(1, bracketEnd)
                val suffix = afterUser.substring(bracketEnd + 1)
                if (suffix.isNotEmpty()) {
                    if (!suffix.startsWith(":")) return null // Invalid
                    portStr = suffix.substring(1)
                }
                // A DecodeException from checkIpv6 or encodeWith is turned into a null result.
                try {
                    if (!host.startsWith("")) {
                        val pos = host.indexOf('%')
                        checkIpv6(if (pos < 0) host else host.substring(0, pos))
                        // The address is lowercased and the zone is normalized as in buildUrl, so
                        // "FE80::1%eth0" becomes "fe80::1%25eth0".
                        host = if (pos < 0) {
                            host.lowercase(Locale.ROOT)
                        } else {
                            host.substring(0, pos).lowercase(Locale.ROOT) + "%25" +
                                encodeWith(host.substring(pos + 1).removePrefix("25"), { isUnreserved(it) }, true)
                        }
                    }
                } catch (e: DecodeException) {
                    return null
                }
            } else {
                // The last ':' separates the port; "h:8080" gives host "h" and port "8080", while
                // "h:" gives an empty port, which is accepted.
                val colonIdx = afterUser.lastIndexOf(':')
                host = if (colonIdx >= 0) afterUser.substring(0, colonIdx) else afterUser
                portStr = if (colonIdx >= 0) afterUser.substring(colonIdx + 1) else null
                try {
                    // The host is canonicalized the same way buildUrl does it, so parsed and built
                    // hosts match.
                    host = canonicalizeHost(host)
                } catch (e: DecodeException) {
                    return null
                }
            }

            // The port is only validated, not kept
            if (portStr != null && portStr.isNotEmpty()) {
                for (c in portStr) {
                    if (c !in '0'..'9') return null
                }
            }
        }

        val result = ParsedUrl()
        result.scheme = scheme
        result.host = host
        result.query = query
        // The parameters are only split and decoded when first accessed. A parameter without '='
        // is kept raw with a null value, and "a=1&b" gives [("a", "1"), ("b", null)]. A bad escape
        // in a key or value throws on that first access, not during parse.
        result.queryParameters = lazy {
            val queryOrdered = mutableListOf<Pair<String, String?>>()
            // An empty query splits into one empty parameter, so it gives [("", null)].
            result.query?.split('&')?.forEach { param ->
                val eq = param.indexOf('=')
                if (eq < 0) queryOrdered.add(param to null)
                else queryOrdered.add(decode2(param.substring(0, eq)) to decode2(param.substring(eq + 1)))
            }
            queryOrdered
        }
        return result
    }
}
