/*
 * The rules LogoCache checks, written from its callers: which addresses it fetches, which keys may
 * name a file in the cache directory and which image types it accepts.
 */
package app.layout

import java.net.URI

internal object LogoRules {
    // The image types the request's Accept header names.
    val allowedMimes: Set<String> = setOf("image/png", "image/jpeg", "image/webp", "image/heic", "image/gif")

    // An absolute http or https address with a host.
    fun isHttpUrl(url: String): Boolean = runCatching { URI(url) }.getOrNull()
        ?.let { (it.scheme == "https" || it.scheme == "http") && !it.host.isNullOrEmpty() } == true

    // A key is a file name of letters, digits, '-' and '_' (1 to 128), so it never leaves the
    // cache directory.
    fun isSafeKey(key: String): Boolean = key.length in 1..128 && key.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }

    // The Content-Type's media type, without parameters, must be one of allowedMimes.
    fun isAllowedContentType(type: String?): Boolean =
        type != null && type.substringBefore(';').trim().lowercase() in allowedMimes
}
