/*
 * Reads a small UTF-8 payload and returns its leading token only when that token is a 64-character
 * lowercase hex digest.
 */
package app.dodo.dalnetro.geo

import java.util.Locale

object Sha256Parser {
    val HASH_PATTERN = Regex("^[a-f0-9]{64}$")

    // Returns the first whitespace-separated token if it is a hex SHA-256 digest, lowercased.
    fun parseSha256(bytes: ByteArray?): String? {
        // Payloads over 1024 bytes are rejected. Lowercasing before the match lets uppercase
        // digests pass the lowercase-only pattern.
        if (bytes == null || bytes.size > 1024) return null
        val text = String(bytes, Charsets.UTF_8)
        val first = Regex("\\s+").split(text.trim()).firstOrNull()?.lowercase(Locale.ROOT) ?: return null
        return first.takeIf { HASH_PATTERN.matches(it) }
    }
}
