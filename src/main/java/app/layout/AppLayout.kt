/*
 * Describes the app's theme colours, background, shape, typeface, servers tab blocks, renew link
 * and home cards; as a data class, it compares and copies by value.
 */
package app.layout

data class AppLayout(
    val accent: String,
    val secondary: String,
    val accentDark: String?,
    val secondaryDark: String?,
    val background: ThemePreset,
    val pattern: PatternSpec,
    val surface: BackgroundMode,
    val image: BackgroundImage?,
    val shape: CornerStyle,
    val typeface: TypefaceStyle,
    val serversTab: Boolean,
    val serversBlocks: List<Section>,
    val renewLink: String?,
    val home: List<Section>,
)
