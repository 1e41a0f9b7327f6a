/*
 * Formatting and validation helpers used by the Hysteria2 config builder.
 */
package util

import app.subscription.InvalidArgumentException

object AppHelpers {
    private val SHA256_HEX = Regex("[0-9a-f]{64}")

    /** 100.0 gives "100", 2.5 gives "2.5". */
    @JvmStatic
    fun formatDecimal(value: Double): String =
        if (value == Math.rint(value) && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()

    /**
     * Normalizes a comma-separated list of SHA-256 certificate pins: ':' and '-' separators and
     * whitespace are dropped and hex is lowercased. Blank input gives null; a pin that is not 64
     * hex digits throws.
     */
    @JvmStatic
    fun normalizeCertPins(value: String?): String? {
        val text = value?.trim()
        if (text.isNullOrEmpty()) return null
        val pins = text.split(',').map { pin ->
            val normalized = pin.filter { it != ':' && it != '-' && !it.isWhitespace() }.lowercase()
            if (!SHA256_HEX.matches(normalized)) throw InvalidArgumentException("Invalid Hysteria2 certificate SHA-256")
            normalized
        }
        return pins.joinToString(",")
    }
}
