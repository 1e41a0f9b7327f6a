/*
 * Colour helpers for the server-driven layout theme: which of a layout's "#rrggbb" colours applies
 * in the current mode, and its channels in linear RGB for luminance checks.
 */
package theme

object ColorMath {
    /** The dark variant when one is given in dark mode, otherwise the plain colour. */
    fun pick(color: String?, darkColor: String?, dark: Boolean): String? =
        if (dark && darkColor != null) darkColor else color

    /**
     * Six hex digits with or without a leading '#' give the three channels in linear RGB (the sRGB
     * transfer function undone), e.g. "#ffffff" gives [1.0, 1.0, 1.0]; anything else gives null.
     */
    fun linearRgb(hex: String?): DoubleArray? {
        val digits = hex?.trim()?.removePrefix("#") ?: return null
        if (digits.length != 6) return null
        val value = digits.toLongOrNull(16) ?: return null
        return doubleArrayOf(
            linear((value shr 16 and 0xffL) / 255.0),
            linear((value shr 8 and 0xffL) / 255.0),
            linear((value and 0xffL) / 255.0),
        )
    }

    private fun linear(channel: Double): Double =
        if (channel <= 0.03928) channel / 12.92 else Math.pow((channel + 0.055) / 1.055, 2.4)
}
