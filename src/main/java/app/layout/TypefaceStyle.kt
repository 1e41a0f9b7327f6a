/*
 * The layout's font, read by ordinal in HomeThemeStyle: the app's rounded font, sans serif, serif
 * and monospace. ROUNDED is the default.
 */
package app.layout

enum class TypefaceStyle {
    ROUNDED,
    SANS,
    SERIF,
    MONO,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
