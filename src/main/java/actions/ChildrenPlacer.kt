/*
 * Positions each measured child so that its centre lands on the coordinates held in width and
 * height, working through the list in order.
 */
package actions

import kotlin.math.roundToInt

// Places every child centered on the point (width, height).
class ChildrenPlacer(val placeables: ArrayList<androidx.compose.ui.layout.Placeable>, val width: Float, val height: Float) :
    (androidx.compose.ui.layout.Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: androidx.compose.ui.layout.Placeable.PlacementScope) {
        val iter = placeables.iterator()
        while (iter.hasNext()) {
            val child = iter.next()
            with(scope) {
                // Float division means a 41-wide child with width 100 gets 100 − 20.5 = 79.5,
                // which roundToInt then converts to an integer.
                child.place(
                    (width - child.width / 2f).roundToInt(),
                    (height - child.height / 2f).roundToInt()
                )
            }
        }
    }
}
