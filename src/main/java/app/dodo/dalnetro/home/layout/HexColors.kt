/*
 * Shares a HomeThemeStyle through composition and converts hex strings into Compose colors.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Defaults to null, so readers must handle a missing provider.
 */
val LocalHomeThemeStyle = staticCompositionLocalOf<HomeThemeStyle?> { null }

/** Parses a "#rrggbb" hex string; anything else falls back to a fixed blue. */
fun parseHexColor(hex: String, alpha: Float): Color {
    val clean = hex.removePrefix("#")
    val rgb = if (clean.length == 6)
        clean.toLongOrNull(16)?.let { v ->
            doubleArrayOf(
                ((v shr 16) and 0xFF) / 255.0,
                ((v shr 8) and 0xFF) / 255.0,
                (v and 0xFF) / 255.0,
            )
        }
    else null
    val argb = rgb?.let { (r, g, b) ->
        (Math.round(r * 255) shl 16) or
                0xFF000000L or
                (Math.round(g * 255) shl 8) or
                Math.round(b * 255)
    } ?: 0xFF0A84FFL
    // The alpha argument replaces the opaque alpha built into argb, so alpha 0.5f gives half
    // opacity.
    return Color(argb).copy(alpha = alpha)
}
