/*
 * Kind of the background pattern; NONE draws none, MOSAIC draws the shared mosaic tiles.
 */
package app.layout

enum class PatternType {
    NONE,
    MOSAIC,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
