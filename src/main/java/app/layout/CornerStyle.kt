/*
 * Corner shape of the layout's cards: ROUND gives a 16 dp radius, any other style 12 dp.
 */
package app.layout

enum class CornerStyle {
    ROUND,
    SQUARE,
}
