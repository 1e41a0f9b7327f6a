/*
 * Color helpers of the layout, moved out of DataParsers so the home theme can use them: hex
 * parsing, relative luminance, blending toward white or black and the accent color a mode shows.
 */
package app.layout

internal object LayoutColors {
    /**
     * Branches are tried in order, so a dark theme with a background always returns that
     * background, whatever the accent. A near-black accent in dark mode is moved 88% toward white,
     * and a near-white accent in light mode 80% toward black. An unparseable hex gets luminance
     * 0.5, matches neither threshold and is returned unchanged.
     */
    fun resolveAccentColor(hex: String, background: String?, isDarkTheme: Boolean): String =
        when {
            isDarkTheme && background != null -> background
            isDarkTheme && relativeLuminance(hex) < 0.05 ->
                blendColor(hex, 1.0, 0.88)
            !isDarkTheme && relativeLuminance(hex) > 0.8 ->
                blendColor(hex, 0.0, 0.8)
            else -> hex
        }

    /**
     * Accepts six hex digits with or without a leading '#' and returns the channels scaled to
     * 0..1. For example "#ff8000" gives [1.0, 0.502, 0.0]; any other length or a non-hex digit
     * gives null.
     */
    fun parseHexColor(hex: String): DoubleArray? {
        val digits = hex.removePrefix("#")
        if (digits.length == 6) {
            val value = digits.toLongOrNull(16)
            if (value != null) {
                return doubleArrayOf(
                    (value shr 16 and 0xffL) / 255.0,
                    (value shr 8 and 0xffL) / 255.0,
                    (value and 0xffL) / 255.0,
                )
            }
        }
        return null
    }

    /** The channels of a six-digit hex color as 0..255 values, or null when parseHexColor rejects it. */
    fun hexToRgb(hex: String): IntArray? =
        parseHexColor(hex)?.let { c -> IntArray(3) { i -> Math.round(c[i] * 255).toInt() } }

    /**
     * Applies sRGB relative-luminance weights to linearized channels: white gives 1.0 and black
     * 0.0. Unparseable input gives 0.5, the midpoint.
     */
    fun relativeLuminance(hex: String): Double {
        val channels = parseHexColor(hex) ?: return 0.5
        val red = linearizeChannel(channels[0]) * 0.2126
        val redGreen = linearizeChannel(channels[1]) * 0.7152 + red
        return linearizeChannel(channels[2]) * 0.0722 + redGreen
    }

    /**
     * The piecewise sRGB transfer function: a linear segment for small values and a 2.4 power
     * curve above the threshold.
     */
    fun linearizeChannel(value: Double): Double {
        if (value <= 0.03928) {
            return value / 12.92
        }
        return Math.pow((value + 0.055) / 1.055, 2.4)
    }

    /**
     * Each channel moves toward target by the given fraction and is rounded back to two hex
     * digits. Example: "#000000" toward 1.0 by 0.88 gives 0.88 × 255 = 224.4, which rounds to 224,
     * giving "#e0e0e0". Unparseable input is returned unchanged.
     */
    fun blendColor(hex: String, target: Double, amount: Double): String {
        val channels = parseHexColor(hex) ?: return hex
        return "#" + channels.joinToString("") { channel ->
            String.format("%02x", Math.round(((target - channel) * amount + channel) * 255).toInt())
        }
    }
}
