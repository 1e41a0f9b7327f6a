/*
 * Turns a stored AppLayout and the system dark flag into the home screen's resolved theme: the
 * light or dark mode, accent and secondary colors, font, corner radius, gradient stops, glow spots
 * and a LayoutPalette. Most choices key off config.background's ordinal. Presets past the inline
 * gradient ordinals are looked up by enum in GRADIENT_PRESETS. Non-getter properties are computed
 * once, in declaration order, so later ones such as layoutBackground read values fixed by earlier
 * ones.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import app.dodo.dalnetro.ui.AppTheme
import app.layout.AppLayout
import app.layout.BackgroundMode
import app.layout.CornerStyle
import app.layout.LayoutColors
import app.layout.ThemePreset
import java.io.File
import kotlin.math.roundToInt

class HomeThemeStyle(
    val config: AppLayout,
    val systemDark: Boolean,
    val imageFile: File?,
) {

    // Presets are matched by ordinal: the first follows the system mode, three are light, the rest dark.
    val darkOverride: Boolean? =
        when (config.background.ordinal) {
            0         -> null
            1, 17, 26 -> false
            else      -> true
        }

    /**
     * A null override lets the system setting win: ordinal 0 with systemDark true is dark, while
     * ordinal 1 is light whatever systemDark says.
     */
    val isDark: Boolean get() = darkOverride ?: systemDark

    /** The dark flag the layout asks for, or null when it follows the system. */
    fun preferredDark(): Boolean? = darkOverride

    /** Resolved accent hex for the active mode. */
    val primaryText: String = LayoutColors.resolveAccentColor(config.accent, config.accentDark, isDark)

    /** Resolved secondary hex for the active mode. */
    val secondaryText: String = LayoutColors.resolveAccentColor(config.secondary, config.secondaryDark, isDark)

    /**
     * Both colors are parsed at full opacity, and a resolved value that isn't six hex digits
     * becomes parseHexColor's fallback color.
     */
    val primaryColor: Color = parseHexColor(primaryText, 1f)
    val secondaryColor: Color = parseHexColor(secondaryText, 1f)

    /** Black in dark mode, near-black otherwise. */
    val backdropColor: Color
        get() = if (isDark) Color.Black else parseHexColor("#0a0a0a", 1f)

    /**
     * Ordinals past 3 throw while the object is being constructed, so a new typeface option needs
     * its own branch here.
     */
    val fontFamily: FontFamily = when (config.typeface.ordinal) {
        0    -> AppTheme.fontFamily
        1    -> FontFamily.SansSerif
        2    -> FontFamily.Serif
        3    -> FontFamily.Monospace
        else -> throw NoWhenBranchMatchedException()
    }

    val isRoundCorners: Boolean get() = config.shape == CornerStyle.ROUND

    /**
     * The radius is 16 for ROUND and 12 for every other CornerStyle.
     */
    val cornerRadius: Float get() = if (isRoundCorners) 16f else 12f

    val isMosaic: Boolean get() = config.surface == BackgroundMode.MOSAIC

    /** Fixed sheet color of the two solid presets; null for all others. */
    val accentColor: Color? = when (config.background.ordinal) {
        // Ordinals 17 and 18 also get null gradient stops, so in layoutBackground they can only
        // reach the solid-color branch.
        17   -> parseHexColor("#eef1f5", 1f)
        18   -> parseHexColor("#0a0a0a", 1f)
        else -> null
    }

    /**
     * Ordinals 0, 1, 2, 17 and 18 have no stops and 3 to 16 use the inline lists. Higher ordinals
     * look the enum up in GRADIENT_PRESETS, which yields null when the preset has no entry.
     * Positions are fractions along the gradient, and several inline lists end past 1.0.
     */
    val gradientStops: List<Pair<Float, Color>>? = run {
        val stops: List<Pair<String, Double>>? = when (config.background.ordinal) {
            0, 1, 2, 17, 18 -> null
            3               -> listOf(
                "#0f2027" to 0.0, "#203a43" to 0.45, "#2c5364" to 0.75, "#00b4db" to 1.2,
            )
            4               -> listOf(
                "#f56f4d" to 0.0, "#f8936a" to 0.45, "#fcb57b" to 1.0,
            )
            5               -> listOf(
                "#1d6fa3" to 0.0, "#2193b0" to 0.45, "#6dd5ed" to 1.1,
            )
            6               -> listOf(
                "#10343d" to 0.0, "#134e5e" to 0.4, "#71b280" to 1.2,
            )
            7               -> listOf(
                "#0c1220" to 0.0, "#141e30" to 0.45, "#243b55" to 1.0,
            )
            8               -> listOf(
                "#8e2d6f" to 0.0, "#b24592" to 0.45, "#f15f79" to 1.1,
            )
            9               -> listOf(
                "#141416" to 0.0, "#1f2024" to 0.5, "#2c2d33" to 1.0,
            )
            10              -> listOf(
                "#2b1700" to 0.0, "#5a3200" to 0.55, "#a35c00" to 1.15,
            )
            11              -> listOf(
                "#0b4f4a" to 0.0, "#0f766e" to 0.45, "#2dd4bf" to 1.15,
            )
            12              -> listOf(
                "#2e1065" to 0.0, "#5b21b6" to 0.45, "#a78bfa" to 1.15,
            )
            13              -> listOf(
                "#7c2d12" to 0.0, "#c2410c" to 0.45, "#fb923c" to 1.15,
            )
            14              -> listOf(
                "#082f49" to 0.0, "#0e7490" to 0.45, "#22d3ee" to 1.15,
            )
            15              -> listOf(
                "#500724" to 0.0, "#9d174d" to 0.45, "#ec4899" to 1.15,
            )
            16              -> listOf(
                "#0f172a" to 0.0, "#334155" to 0.5, "#64748b" to 1.15,
            )
            else            -> GRADIENT_PRESETS[config.background]?.first
        }
        stops?.let { s ->
            // A last stop placed past 1.0 is replaced by the color interpolated at
            // exactly 1.0; the list stays as it is when a hex can't be parsed.
            val capped = run {
                val last = s.lastOrNull()
                // Only a list of two or more stops can be capped, so a lone stop placed past 1.0
                // is kept as it is.
                if (last == null || last.second <= 1.0 || s.size < 2) s else {
                    val prev = s[s.size - 2]
                    // Both end colors must parse through hexToRgb, or the null chain falls through
                    // to the uncapped list.
                    LayoutColors.hexToRgb(prev.first)
                        ?.let { a -> LayoutColors.hexToRgb(last.first)?.let { b -> a to b } }
                        ?.let { (a, b) ->
                            val t = (1.0 - prev.second) / (last.second - prev.second)
                            // For ordinal 3 the previous stop sits at 0.75 and the last at 1.2, so
                            // t = 0.25 / 0.45 ≈ 0.556. Each channel moves 55.6% of the way from
                            // the previous color toward the last, then is rounded, clamped to
                            // 0..255 and written as two lowercase hex digits.
                            val hex = (0..2).joinToString("") { i ->
                                "%02x".format(
                                    (a[i] + (b[i] - a[i]) * t).roundToInt().coerceIn(0, 255),
                                )
                            }.let { "#$it" }
                            // Only the last stop is replaced, and the earlier stops keep their
                            // order and positions.
                            s.dropLast(1) + (hex to 1.0)
                        } ?: s
                }
            }
            // Positions become Floats for Compose, and a hex string that fails to parse here turns
            // into the fallback color rather than an error.
            capped.map { (hex, pos) ->
                val raw = parseHexColor(hex, 1f)
                pos.toFloat() to raw
            }
        }
    }

    /** Glow spots of the active gradient preset. */
    val glowSpots: List<Spot> = GRADIENT_PRESETS[config.background]?.second ?: emptyList()

    /**
     * This reads accentColor, gradientStops and darkOverride, which must stay declared above it
     * because properties initialize in order and would still be null here otherwise.
     */
    val layoutBackground: LayoutPalette = run {
        val base = if (isDark) DARK_PALETTE else LIGHT_PALETTE
        val background = when {
            // A solid preset paints the sheet with its fixed color.
            accentColor != null -> {
                // The card stays in contrast with the fixed sheet: it is dark in dark mode and
                // white otherwise, and all other fields come from the mode's base palette.
                base.copy(
                    bg = accentColor,
                    card = if (isDark) parseHexColor("#1d1e23", 1f) else Color.White,
                )
            }
            // A gradient forced to light mode gets translucent white cards and hairlines with dark
            // text, over a transparent bg so the gradient shows through.
            gradientStops != null && darkOverride == false -> {
                val ink = Color.White
                LayoutPalette(
                    bg = Color.Transparent,
                    card = ink.copy(alpha = 0.55f),
                    hair = ink.copy(alpha = 0.7f),
                    text = parseHexColor("#2a0f1c", 1f),
                    sub = parseHexColor("#2a0f1c", 0.62f),
                    dim = ink.copy(alpha = 0.6f),
                    faint = parseHexColor("#2a0f1c", 0.14f),
                    dark = true,
                )
            }
            // Any other gradient, whether forced dark or following the system, gets white text and
            // low-alpha white surfaces, also over a transparent bg.
            gradientStops != null -> {
                val ink = Color.White
                LayoutPalette(
                    bg = Color.Transparent,
                    card = ink.copy(alpha = 0.15f),
                    hair = ink.copy(alpha = 0.22f),
                    text = ink,
                    sub = ink.copy(alpha = 0.78f),
                    dim = ink.copy(alpha = 0.2f),
                    faint = ink.copy(alpha = 0.32f),
                    dark = true,
                )
            }
            else -> base
        }
        // Mosaic gets an opaque card fill.
        when {
            // This runs after the branch above, so mosaic replaces the card of every case,
            // including the translucent gradient cards.
            !isMosaic -> background
            else -> background.copy(
                card = if (isDark) parseHexColor("#1d1e23", 1f) else Color.White,
            )
        }
    }

    companion object {

        /**
         * Keyed by enum, not by ordinal. Each entry pairs the gradient stops with the glow spots,
         * and an empty spot list, as for SYNTHWAVE, gives no glow.
         */
        val GRADIENT_PRESETS: Map<ThemePreset, Pair<
                List<Pair<String, Double>>,
                List<Spot>,
                >> = mapOf(
            ThemePreset.BOREALIS to (listOf("#020617" to 0.0, "#0b1f3a" to 0.55, "#0f3b46" to 1.0) to listOf(
                Spot("#22d3a6", 0.25, 0.16, 0.55, 0.55),
                Spot("#7c3aed", 0.82, 0.28, 0.50, 0.45),
                Spot("#38bdf8", 0.50, 0.50, 0.40, 0.28),
            )),
            ThemePreset.CYBER to (listOf("#07010f" to 0.0, "#1a0533" to 0.5, "#2a0a4a" to 1.0) to listOf(
                Spot("#ff2bd6", 0.92, 0.10, 0.50, 0.42),
                Spot("#00e5ff", 0.08, 0.88, 0.55, 0.32),
            )),
            ThemePreset.COSMOS to (listOf("#000005" to 0.0, "#050a1f" to 0.6, "#0b1236" to 1.0) to listOf(
                Spot("#6d28d9", 0.85, 0.22, 0.50, 0.32),
                Spot("#1d4ed8", 0.12, 0.72, 0.50, 0.26),
            )),
            ThemePreset.LIQUID to (listOf("#1e1b4b" to 0.0, "#312e81" to 0.5, "#4c1d95" to 1.0) to listOf(
                Spot("#f472b6", 0.12, 0.14, 0.50, 0.75),
                Spot("#22d3ee", 0.92, 0.34, 0.48, 0.65),
                Spot("#a3e635", 0.25, 0.74, 0.42, 0.45),
                Spot("#f97316", 0.86, 0.88, 0.45, 0.55),
            )),
            ThemePreset.NOIR to (listOf("#050505" to 0.0, "#0e0b06" to 0.6, "#1a1408" to 1.0) to listOf(
                Spot("#d4af37", 0.50, -0.05, 0.60, 0.20),
            )),
            ThemePreset.SYNTHWAVE to (listOf(
                "#120024" to 0.0, "#3b0764" to 0.42, "#86198f" to 0.68, "#f97316" to 1.0,
            ) to emptyList()),
            ThemePreset.TERMINAL to (listOf("#000000" to 0.0, "#020d04" to 0.6, "#03170a" to 1.0) to listOf(
                Spot("#16a34a", 0.50, 1.05, 0.60, 0.22),
            )),
            ThemePreset.SAKURA to (listOf("#fff5f8" to 0.0, "#ffe4ec" to 0.5, "#fbcfe8" to 1.0) to listOf(
                Spot("#fda4af", 0.86, 0.10, 0.50, 0.50),
                Spot("#f9a8d4", 0.10, 0.82, 0.50, 0.40),
            )),
        )

        /**
         * Used as the whole light palette when no solid or gradient preset applies, and as the
         * base that solid presets copy from.
         */
        val LIGHT_PALETTE = LayoutPalette(
            bg = parseHexColor("#f2f2f7", 1f),
            card = Color.White,
            hair = Color.Black.copy(alpha = 0.08f),
            text = parseHexColor("#0b0b0c", 1f),
            sub = parseHexColor("#8a8a8e", 1f),
            dim = parseHexColor("#ececf0", 1f),
            faint = parseHexColor("#d1d1d6", 1f),
            dark = false,
        )

        /**
         * The dark counterpart, chosen whenever isDark is true, whether the system or a preset
         * decides it.
         */
        val DARK_PALETTE = LayoutPalette(
            bg = Color.Black,
            card = parseHexColor("#1c1c1e", 1f),
            hair = Color.White.copy(alpha = 0.07f),
            text = Color.White,
            sub = parseHexColor("#8e8e93", 1f),
            dim = parseHexColor("#2c2c2e", 1f),
            faint = parseHexColor("#3a3a3c", 1f),
            dark = false,
        )
    }
}
