/*
 * Places one measured child at a vertical position derived from a width and a fraction.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.layout.Placeable

class PlacementBlock(
    val placeable: Placeable,
    val width: Int,
    val fraction: Float
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        // The height cancels out, leaving width × (fraction − 0.5); for example, width 200 and
        // fraction 0.75 give 50.
        val x = (width * fraction - placeable.height / 2f - (width - placeable.height) / 2f).toInt()
        // The computed value is the vertical position; the horizontal one stays 0.
        with(scope) { placeable.place(0, x) }
    }
}
