/*
 * Parses a URL string into a Url and rewrites each part into one canonical text form. parse splits
 * the text in a fixed order: scheme, then fragment, then query, then authority (user info, host,
 * port), and the rest is the path. Each part then goes through canonicalize, or canonicalizeHost
 * for the host. Both share decodePercentTriple for existing escapes and percentEncodeUtf8 for
 * characters that must be escaped. Dot segments in the path are resolved last. Malformed input
 * stops parsing through fail, which throws InvalidInputException.
 */
package ping2

import app.subscription.InvalidInputException
import app.subscription.SubscriptionProfiles
import app.subscription.UrlCodec
import java.io.ByteArrayOutputStream

class UrlParser()
{
    companion object
    {
        private fun substringFrom(i: Int, offset: Int, text: String): String
        {
            return text.substring(i + offset)
        }

        // Used together with isUnreserved to build the allow-sets passed to canonicalize.
        private fun isSubDelim(c: Int) = c.toChar() in "!$&'()*+,;="
        private fun isUnreserved(c: Int) =
            c in 65..90 ||  // 'A' .. 'Z'
                    c in 97..122 ||  // 'a' .. 'z'
                    c in 48..57 || // '0' .. '9'
                    c == 45 || c == 46 || c == 95 || c == 126 // '-' || '.' || '_' || '~'
        // Same as isPathChar plus '?', so a '?' in a query or fragment stays literal; the parser
        // argument is not read.
        private fun isPathChar2(parser: UrlParser, c: Int) = isUnreserved(c) || isSubDelim(c) || c.toChar() in ":@/?"

        // Returns the decoded character for an unreserved escape, null for an escape to keep as it is,
        // or "%" when there is no valid escape at i.
        private fun decodePercentTriple(i: Int, text: String, lowercase: Boolean): String?
        {
            if (i + 2 < text.length)
            {
                val c1 = text[i + 1]
                val c2 = text[i + 2]
                if (c1.code < 128 && c2.code < 128)
                {
                    val d1 = Character.digit(c1, 16)
                    val d2 = Character.digit(c2, 16)
                    if (d1 >= 0 && d2 >= 0)
                    {
                        // Builds the byte from the two hex digits, e.g. "%4a" gives 4*16+10 = 74.
                        val value = (d1 shl 4) + d2
                        if (isUnreserved(value))
                        {
                            // With lowercase set, an escaped capital letter comes back lowercased:
                            // "%41" gives "a".
                            return (if (lowercase && value in 65..90) value or 32 else value).toChar().toString()
                        }
                        // Both hex digits are already digits or capitals, e.g. "%2F", so the
                        // caller copies the three characters unchanged; "%2f" falls through and
                        // becomes "%2F".
                        if (c1.code < 97 && c2.code < 97)
                            return null
                        return text.substring(i, i + 3).uppercase()
                    }
                }
            }
            // Also reached when fewer than two characters follow i or a digit is not hex, e.g.
            // "%zz" or a '%' at the end.
            return "%"
        }

        private fun percentEncodeUtf8(i: Int): String
        {
            val stream = ByteArrayOutputStream()
            SubscriptionProfiles.writeUtf8CodePoint(stream, i)
            // Each byte written by writeUtf8CodePoint becomes %XX in uppercase hex. The mask after
            // the shift keeps only the high nibble of a negative byte: byte 0xC3 is -61, -61 shr 4
            // is -4, and -4 and 0xF is 12, which gives 'C'.
            return buildString { for (b in stream.toByteArray()) { "0123456789ABCDEF".let { append('%'); append(it[b.toInt() shr 4 and 0xF]); append(it[b.toInt() and 0xF]) } } }
        }

        private fun fail(message: String): Nothing = throw InvalidInputException(message)
    }

    // Characters allowed unescaped in the user info.
    private fun isUserInfoChar(c: Int) = isUnreserved(c) || isSubDelim(c) || c == ':'.code

    // Characters allowed unescaped in the path.
    private fun isPathChar(c: Int) = isUnreserved(c) || isSubDelim(c) || c.toChar() in ":@/"

    // Characters allowed unescaped in the query and the fragment.
    private fun isQueryChar(c: Int) = isPathChar2(this, c)

    /**
     * With isHost false, an unbracketed host that contains ':' is wrapped in brackets as an IPv6
     * literal; parse always passes true.
     */
    fun canonicalizeHost(host: String, isHost: Boolean): String
    {
        if (host.isEmpty()) return ""
        if (host[0] == '[')
        {
            // Bracketed IPv6 literal, optionally followed by a zone after '%'.
            if (host[host.length - 1] != ']') fail("Missing end `]` to match `[` in host")
            val hostContent = host.substring(1, host.length - 1)
            // A bracketed literal starting with 'v' is returned as given, with no lowercasing or
            // checks.
            if (hostContent.startsWith("v")) return "[$hostContent]"

            val percentIndex = hostContent.indexOf('%')
            val ipv6Address = if (percentIndex < 0) hostContent else hostContent.substring(0, percentIndex)
            val zone = if (percentIndex >= 0)
            {
                // The zone is always written after "%25". A leading "25" is dropped first, so
                // "fe80::1%25eth0" and "fe80::1%eth0" both give "%25eth0".
                hostContent.substring(percentIndex + 1).let { "%25" + canonicalize(it.removePrefix("25"), { c -> isPathChar2(this, c) }, alreadyEncoded = true) }
            }
            else ""
            UrlCodec.checkIpv6(ipv6Address)
            return "[${ipv6Address.lowercase()}$zone]"
        }
        else if (!isHost && host.contains(':'))
        {
            val percentIndex = host.indexOf('%')
            val ipv6Address = if (percentIndex < 0) host else host.substring(0, percentIndex)
            val zone = if (percentIndex >= 0)
            {
                host.substring(percentIndex + 1).let { "%25" + canonicalize(it.removePrefix("25"), { c -> isPathChar2(this, c) }, alreadyEncoded = true) }
            }
            else ""
            UrlCodec.checkIpv6(ipv6Address)
            // Unlike the bracketed branch, this branch does not lowercase the address.
            return "[$ipv6Address$zone]"
        }
        else
        {
            // Registered name: lowercase ASCII letters and percent-encode everything else as UTF-8.
            return buildString {
                var c = 0
                while (c < host.length)
                {
                    val codePoint = host[c].code
                    if (codePoint == '%'.code)
                    {
                        val percentDecoded = decodePercentTriple(c, host, lowercase = true)
                        when (percentDecoded)
                        {
                            null ->
                            {
                                // Keeps an escape that decodePercentTriple left as it is.
                                append(host, c, c + 3); c += 3
                            }

                            "%" -> {
                                append("%25") // No valid escape; encode the '%' itself.
                                c++
                            }

                            else ->
                            {
                                append(percentDecoded); c += 3
                            }
                        }
                    }
                    else if (codePoint < 127 && (isUnreserved(codePoint) || isSubDelim(codePoint)))
                    {
                        // Unreserved or sub-delim; use directly, lowercasing ASCII letters.
                        append(if (codePoint in 65..90) (codePoint or 32).toChar() else host[c]); c++
                    }
                    else if (codePoint < 128 && host[c] in ":/?#[]@")
                    {
                        // Only gen-delims reach this check, since unreserved and sub-delim
                        // characters were handled above.
                        fail("Invalid character")
                    }
                    else
                    {
                        // A high surrogate followed by a low surrogate is one code point and takes
                        // two chars; a lone surrogate is encoded by itself.
                        val codePointLength = if (codePoint in 0xD800..0xDBFF && c + 1 < host.length && host[c + 1].code in 0xDC00..0xDFFF)
                        {
                            2
                        }
                        else
                        {
                            1;
                        }
                        // Joins the pair, e.g. D83D DE00: (0x3D shl 10) + 0x10000 + 0x200 =
                        // 0x1F600.
                        append(percentEncodeUtf8(if (codePointLength == 2) ((codePoint - 0xD800) shl 10) + 0x10000 + (host[c + 1].code - 0xDC00) else codePoint)); c += codePointLength
                    }
                }
            }
        }
    }

    /**
     * encodeSet lists the characters kept literal; any other character is percent-encoded. With
     * alreadyEncoded false, a gen-delim that is not in the set makes the call fail instead of
     * being escaped.
     */
    fun canonicalize(text: String, encodeSet: (Int) -> Boolean, alreadyEncoded: Boolean) = buildString {
        var c = 0
        while (c < text.length) {
            val codePoint = text[c].code
            // Allowed ASCII is checked before '%', so when a caller's set holds '%' the escape is
            // copied without being checked.
            if (codePoint < 127 && encodeSet(codePoint)) {
                append(codePoint.toChar())
            } else if (codePoint == '%'.code) {
                val percentDecoded = decodePercentTriple(c, text, lowercase = false)
                if (percentDecoded == null) {
                    append(text, c, c + 3); c += 3; continue
                } else if (percentDecoded == "%") {
                    // An invalid escape keeps its text after the '%': "%zz" becomes "%25zz", and
                    // the c++ below moves past the '%' alone.
                    append("%25")
                } else {
                    append(percentDecoded); c += 3; continue
                }
            } else {
                // Percent-encode as UTF-8, joining a surrogate pair into one code point.
                if (!alreadyEncoded && codePoint < 128 && text[c] in ":/?#[]@") {
                    // Reached only when alreadyEncoded is false, as for the user info.
                    fail("Invalid character")
                }
                val codePointLength = if (codePoint in 0xD800..0xDBFF && c + 1 < text.length && text[c + 1].code in 0xDC00..0xDFFF) 2 else 1
                append(percentEncodeUtf8(if (codePointLength == 2) ((codePoint - 0xD800) shl 10) + 0x10000 + (text[c + 1].code - 0xDC00) else codePoint)); c += codePointLength
                continue
            }
            c++
        }
    }

    fun parse(rawUrl: String): Url
    {
        var rest = rawUrl
        val limit = rawUrl.length

        // The scheme ends at a ':' that comes before any '/', '?' or '#'.
        val schemeDelimiterIndex: Int = run {
            // Scans the whole input, so a ':' after a '/', '?' or '#' does not count as the end of
            // a scheme.
            for (c in 0 until limit)
            {
                when (rawUrl[c])
                {
                    ':' -> return@run c
                    '/', '?', '#' -> return@run -1
                }
            }
            -1
        }

        val scheme = if (schemeDelimiterIndex >= 0 && rawUrl[schemeDelimiterIndex] == ':')
        {
            // An input starting with ':' has an empty scheme and is rejected.
            if (schemeDelimiterIndex == 0) fail("Empty scheme")
            var nameStr = rawUrl.substring(0, schemeDelimiterIndex)
            if (nameStr[0] !in 'a'..'z' && nameStr[0] !in 'A'..'Z') fail("Illegal scheme character")
            // After the first letter, only letters, digits, '+', '-' and '.' are allowed.
            nameStr.indices.forEach { if (nameStr[it] !in 'a'..'z' && nameStr[it] !in 'A'..'Z' && nameStr[it] !in '0'..'9' && nameStr[it] != '+' && nameStr[it] != '-' && nameStr[it] != '.') fail("Illegal scheme character") }
            nameStr = nameStr.lowercase()
            rest = rawUrl.substring(schemeDelimiterIndex + 1); nameStr
        }
        else ""
        // Only these schemes treat '\' as '/' in the path.
        val specialScheme = scheme == "http" || scheme == "https" || scheme =="file"

        // The fragment is split off before the query, so in "a#b?c" the '?' belongs to the
        // fragment.
        val fragmentDelimiterOffset = rest.indexOf('#')
        val fragment = if (fragmentDelimiterOffset >= 0) substringFrom(fragmentDelimiterOffset, 1, rest) else null
        if (fragmentDelimiterOffset >= 0) rest = rest.substring(0, fragmentDelimiterOffset)

        val queryDelimiterOffset = rest.indexOf('?')
        val query = if (queryDelimiterOffset >= 0) substringFrom(queryDelimiterOffset, 1, rest) else null
        if (queryDelimiterOffset >= 0) rest = rest.substring(0, queryDelimiterOffset)

        // Find the authority prefix "//".
        val hasAuthority = rest.startsWith("//")
        var username: String = ""
        var host: String? = null
        var port: Int? = null
        if (hasAuthority)
        {
            // The authority runs up to the next '/' or to the end.
            val componentDelimiterOffset = rest.indexOf('/', 2)
                .let { if (it >= 0) it else rest.length }
            // The authority is taken from the text after query and fragment are removed, so
            // "//h?x" gives host "h".
            var authority = rest.substring(2, componentDelimiterOffset)
            rest = rest.substring(componentDelimiterOffset)

            // The user info ends at the last '@'.
            val userInfoTerminatorOffset = authority.lastIndexOf('@')
            if (userInfoTerminatorOffset >= 0)
            {
                // Everything before the last '@' is taken as user info, so an '@' inside the user
                // info stays with it.
                username = canonicalize(authority.substring(0, userInfoTerminatorOffset), { isUserInfoChar(it) }, alreadyEncoded = false)
            }
            if (userInfoTerminatorOffset >= 0) authority = substringFrom(userInfoTerminatorOffset, 1, authority)

            // Split the host from the port.
            val hostString: String
            val portString: String?
            if (authority.startsWith("["))
            {
                val closingBracketOffset = authority.indexOf(']')
                if (closingBracketOffset < 0)
                {
                    fail("Missing end `]` to match `[` in host")
                }
                val portOffset = closingBracketOffset + 1
                hostString = authority.substring(0, portOffset)
                val afterHost = authority.substring(portOffset)
                portString = if (afterHost.isNotEmpty())
                {
                    if (!afterHost.startsWith(":")) fail("Invalid end of authority") else afterHost.substring(1)
                }
                else null
            }
            else
            {
                // The last ':' splits off the port, so "h:1:2" gives host "h:1" and port "2".
                val portDelimiterOffset = authority.lastIndexOf(':')
                hostString = authority.let { if (portDelimiterOffset >= 0) it.substring(0, portDelimiterOffset) else it }
                portString = authority.let { if (portDelimiterOffset >= 0) substringFrom(portDelimiterOffset, 1, it) else null }
            }

            // Canonicalize host and port.
            host = canonicalizeHost(hostString, isHost = true)
            if (portString != null && portString.isNotEmpty())
            {
                // An empty port string, as in "h:", leaves port null.
                if (portString.any { it !in '0'..'9' }) fail("Invalid port")
                // toIntOrNull returns null for digits that overflow Int, which fails as an invalid
                // port.
                val parsedPort = portString.toIntOrNull()?.takeIf { it <= 65535 } ?: fail("Invalid port")
                port = if (parsedPort == when (scheme) { "http" -> 80; "https" -> 443; else -> 0 }) null else parsedPort // Elide default port.
            }
        }

        // The path is canonicalized with alreadyEncoded true, so gen-delims such as '[' are
        // escaped instead of rejected.
        var path: String = canonicalize(if (specialScheme) rest.replace('\\', '/') else rest, { isPathChar(it) }, alreadyEncoded = true)
        // A path that follows a host always begins with '/'.
        if (host != null && path.isNotEmpty() && !path.startsWith("/")) path = "/$path"

        // Dot segments are resolved only when there is a scheme, a host or an absolute path, and
        // only when the path contains a '.' segment start.
        if ((scheme.isNotEmpty() || host != null || path.startsWith("/")) && (path.startsWith(".") || path.contains("/.")))
        {
            // Resolve "." and ".." segments.
            val pathSegments = ArrayList<String>()
            var endsWithDirectory = false
            for (segment in path.split('/'))
            {
                when (segment)
                {
                    ".." ->
                    {
                        // ".." at the start of a relative path is dropped. When the first segment
                        // is removed, an empty segment is put back so the joined path keeps its
                        // leading '/'.
                        if (pathSegments.isNotEmpty())
                        {
                            pathSegments.removeLast()
                            // Example: "/a/.." splits to "", "a", ".."; ".." removes "a", leaving
                            // one empty segment.
                            if (pathSegments.isEmpty()) pathSegments.add("")
                        }
                        endsWithDirectory = true
                    }

                    "." -> endsWithDirectory = true
                    else ->
                    {
                        pathSegments.add(segment)
                        endsWithDirectory = false
                    }
                }
            }
            // A path ending in "." or ".." gets a trailing slash: "/a/.." gives segments "", ""
            // and so "/", and "/a/b/../c" gives "/a/c".
            if (endsWithDirectory) pathSegments.add("")
            path = pathSegments.joinToString("/")
        }

        // Query and fragment are canonicalized through the shared Url.parser, with '?' allowed
        // literally.
        return Url(scheme, username = username, host = host, port = port,
            path = path,
            query = Url.parser.let { if (query != null) it.canonicalize(query, { c -> it.isQueryChar(c) }, alreadyEncoded = true) else null },
            fragment = Url.parser.let { if (fragment != null) it.canonicalize(fragment, { c -> it.isQueryChar(c) }, alreadyEncoded = true) else null })
    }
}
