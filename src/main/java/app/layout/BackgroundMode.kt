/*
 * How cards sit on the background: GLASS (the default) lets the background show through, MOSAIC
 * gives them an opaque fill.
 */
package app.layout

enum class BackgroundMode {
    GLASS,
    MOSAIC,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
