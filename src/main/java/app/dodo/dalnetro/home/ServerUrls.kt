/*
 * Works on link titles and `#` fragments. cleanTitle and parseLink both URL-decode repeatedly
 * until the text is stable and pass the result to TagParser.parseTag, keeping its title or its
 * network type respectively. parseServerDescription splits off a Base64 description parameter
 * first, and sanitizeAndTruncate bounds any text meant for display. All members are stateless.
 */
package app.dodo.dalnetro.home

import android.net.Uri
import java.nio.ByteBuffer
import java.util.Base64
import app.network.NetworkType
import app.network.TagParser
import app.subscription.LinkSettings
import app.subscription.LinkSplitter

/**
 * Helpers for link titles: URL-decoding them, splitting off a `?serverDescription=` parameter,
 * dropping a trailing size suffix and scrubbing text for display.
 */
object ServerUrls {

    /** A trailing " - 65,3 MB" style size suffix, optionally followed by a chart emoji. */
    val SIZE_SUFFIX_RX = Regex(
        "\\s*[-\u2013\u2014]\\s*\\d+(?:[.,]\\d+)?\\s*(?:B|KB|MB|GB|TB|KiB|MiB|GiB|TiB)\\s*(?:\ud83d\udcca)?\\s*\$"
    )

    /**
     * Matched case-insensitively in parseServerDescription.
     */
    private const val DESCRIPTION_PARAM = "?serverDescription="

    /**
     * URL-decodes a link title until a pass no longer changes it (at most three passes), takes the
     * title part from [TagParser.parseTag] and drops a trailing size suffix.
     */
    fun cleanTitle(value: String): String {
        var text = value.trim()
        if (text.isEmpty()) return text
        // Repeated decoding undoes multiply-encoded titles, so "%2520" becomes "%20" and then a
        // space. Stopping when decoding fails or changes nothing keeps plain text and stray
        // percent signs intact.
        for (pass in 1..3) {
            val decoded = LinkSettings.urlDecodeOrNull(text)
            if (decoded == null || decoded == text) break
            text = decoded.trim()
        }
        val title = TagParser.parseTag(text).first
        return SIZE_SUFFIX_RX.replace(title, "").trim()
    }

    /**
     * Drops control characters other than tab, LF and CR, trims, and cuts the text to [maxLen]
     * chars followed by an ellipsis. Returns null when nothing is left.
     */
    fun sanitizeAndTruncate(maxLen: Int, value: String?): String? {
        if (value == null) return null
        val clean = buildString {
            // Drops U+0000 to U+0008, vertical tab, form feed, U+000E to U+001F and DEL, while
            // tab, LF, CR and everything from space upward pass.
            value.forEach { c ->
                val keep = c > '\b' && c != '\u000B' && c != '\u000C' &&
                    (c < '\u000E' || c >= ' ') && c != '\u007F'
                if (keep) append(c)
            }
        }.trim()
        if (clean.isEmpty()) return null
        if (clean.length <= maxLen) return clean
        // The cut part is trimmed again so no space sits before the ellipsis; with maxLen 5, "abcd
        // efg" gives "abcd…".
        return clean.substring(0, maxLen).trim() + "\u2026"
    }

    /**
     * Reads the `#` fragment of [url], URL-decodes it and removes any `?serverDescription=` part,
     * then returns the [NetworkType] that [TagParser.parseTag] finds in it. Null without a fragment.
     */
    fun parseLink(url: String): NetworkType? {
        // A link ending in '#' also returns null, because the fragment is empty.
        val pre = url.substringAfter('#', "").ifEmpty { return null }
        // Form-encoded fragments use '+' for spaces.
        val normalized = LinkSettings.urlDecodeOrNull(pre.replace("+", "%20"))
        val remark = parseServerDescription(normalized ?: pre)
        var text = remark.name.trim()
        var guard = 0
        // Up to three further decodes of the remaining link, stopping early as in cleanTitle.
        while (guard++ < 3) {
            val next = LinkSettings.urlDecodeOrNull(text)
            if (next == null || next == text) break
            text = next.trim()
        }
        return TagParser.parseTag(text).second
    }

    /**
     * Splits a `?serverDescription=<base64>` parameter off [rawLink]. Returns the link before the
     * parameter together with the decoded, sanitised description (at most 500 chars), or [rawLink]
     * and null when there is no such parameter. A description that does not decode gives null.
     */
    fun parseServerDescription(rawLink: String): Remark {
        val paramStart = rawLink.indexOf(DESCRIPTION_PARAM, ignoreCase = true)
        if (paramStart < 0) return Remark(rawLink, null)
        val bare = rawLink.substring(0, paramStart).trim()
        val value = rawLink.substring(paramStart + DESCRIPTION_PARAM.length).trim()
        // The value ends at the first '&', so later query parameters are ignored.
        val param = value.substringBefore('&', value)
        // URL-safe Base64 (and '+' turned into spaces) back to the standard alphabet, then padded.
        val b64 = (LinkSettings.urlDecodeOrNull(param) ?: param)
            .replace('-', '+')
            .replace('_', '/')
            .replace(' ', '+')
            .let { it + "=".repeat((4 - it.length % 4) % 4) }

        // A 10-char value gets two '=' characters, since (4 - 10 % 4) % 4 = 2. Invalid Base64, or
        // bytes that the strict UTF-8 decoder rejects, throw inside runCatching and give null,
        // which sanitizeAndTruncate passes on as null.
        val decoded = runCatching {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(b64))).toString()
        }.getOrNull()
        return Remark(bare, sanitizeAndTruncate(500, decoded))
    }
}

// Prefers the server name carried in the link's fragment (a vmess link's "ps"), then the link's host.
fun hostFromLink(link: String): String {
    // With no '#' the default "" leaves the fragment blank, so the code goes straight to parsing
    // the host.
    val fragment = link.substringAfter('#', "")
    if (!fragment.isBlank()) {
        // Each '+' becomes %20 before decoding so that it reads as a space. If decode returns
        // null, the raw fragment is parsed instead.
        val homeServerName = ServerUrls.parseServerDescription(
            LinkSettings.urlDecodeOrNull(fragment.replace("+", "%20")) ?: fragment
        ).name
            .let(ServerUrls::cleanTitle)
        // An empty cleaned name falls through to the host lookup rather than returning "".
        if (homeServerName.isNotEmpty()) {
            return homeServerName
        }
    }
    // A vmess link carries its name as "ps" in its base64 JSON: read as the import reads it
    if (link.startsWith("vmess://", ignoreCase = true)) {
        LinkSplitter.getRemark(link, null)?.let(ServerUrls::cleanTitle)?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    // runCatching turns a parse failure into null. When there is no usable host, the result is the
    // text after "://", or the whole link if that separator is missing.
    val host = runCatching { Uri.parse(link).host }.getOrNull()
    return host?.takeIf { it.isNotEmpty() } ?: link.substringAfter("://", link)
}
