/*
 * Corner shape of the layout's cards: ROUND gives a 16 dp radius, any other style 12 dp.
 */
package app.layout

enum class CornerStyle {
    ROUND,
    SQUARE,
    ;

    /** The name the layout document gives this value: the constant's name in lower case. */
    val key: String get() = name.lowercase()
}
