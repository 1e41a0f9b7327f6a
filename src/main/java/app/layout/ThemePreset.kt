/*
 * The layout's background preset. HomeThemeStyle reads it by ordinal: SYSTEM follows the system
 * mode, LIGHT, SOLID_LIGHT and SAKURA are light and the rest dark; 3..16 are the inline gradients,
 * SOLID_LIGHT and SOLID_DARK the two solid sheets, and the presets from BOREALIS on are looked up
 * in HomeThemeStyle.GRADIENT_PRESETS. The order must not change.
 */
package app.layout

enum class ThemePreset {
    SYSTEM,
    LIGHT,
    DARK,
    OCEAN,
    PEACH,
    SKY,
    FOREST,
    NIGHT,
    BERRY,
    GRAPHITE,
    AMBER,
    TEAL,
    VIOLET,
    EMBER,
    CYAN,
    ROSE,
    SLATE,
    SOLID_LIGHT,
    SOLID_DARK,
    BOREALIS,
    CYBER,
    COSMOS,
    LIQUID,
    NOIR,
    SYNTHWAVE,
    TERMINAL,
    SAKURA,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
