/*
 * The two text helpers DiagnosticLogger imports from app.common. Their bodies stand in
 * keys.CommonUtils (decodeStringValue, unescapeEntities), built from DiagnosticLogger's patterns
 * and the replacers 15 to 26 of app.directory.MultiFunction (named TextLambdas there); neither
 * class is in the build, so the same steps are written here. decodeStringValue folds line breaks
 * and runs of spaces into one space and trims; unescapeEntities masks proxy links, URLs, tokens,
 * secret headers and fields, UUIDs, user paths and e-mail addresses.
 */
package app.common

import app.diagnostics.DiagnosticLogger
import android.net.Uri

fun decodeStringValue(value: String): String {
    val cleaned = DiagnosticLogger.NEWLINES.replace(value, " ")
    return DiagnosticLogger.MULTI_SPACE.replace(cleaned, " ").trim()
}

fun unescapeEntities(value: String): String {
    var text = DiagnosticLogger.VPN_URI.replace(value, "<redacted-proxy-link>")
    text = DiagnosticLogger.HTTP_URL.replace(text) { match -> redactUrl(match.value) }
    text = DiagnosticLogger.BEARER_TOKEN.replace(text, "Bearer <redacted>")
    text = DiagnosticLogger.AUTH_HEADER.replace(text) { match -> match.groupValues[1] + ": <redacted>" }
    text = DiagnosticLogger.JSON_SECRET.replace(text) { match -> match.groupValues[1] + "\"<redacted>\"" }
    text = DiagnosticLogger.KEY_VALUE_SECRET.replace(text) { match -> "${match.groupValues[1]}${match.groupValues[2]}<redacted>" }
    text = DiagnosticLogger.UUID.replace(text, "<redacted-uuid>")
    text = DiagnosticLogger.WINDOWS_USER_PATH.replace(text) { match -> match.groupValues[1] + ":\\Users\\<redacted>" }
    text = DiagnosticLogger.MAC_USER_PATH.replace(text, "/Users/<redacted>")
    return DiagnosticLogger.EMAIL.replace(text, "<redacted-email>")
}

// Trailing punctuation is not part of the URL and is kept after the redacted form; a port shows
// only when the URL spelled one out.
private fun redactUrl(text: String): String {
    val urlText = DiagnosticLogger.TRAILING_PUNCTUATION.replace(text, "")
    val tail = text.substring(urlText.length)
    val url = runCatching { Uri.parse(urlText) }.getOrNull()
    val host = url?.host
    if (url != null && !host.isNullOrEmpty()) {
        val port = if (url.port >= 0) ":" + url.port else ""
        return url.scheme + "://" + host + port + "/<redacted>" + tail
    }
    return "<redacted-url>" + tail
}
