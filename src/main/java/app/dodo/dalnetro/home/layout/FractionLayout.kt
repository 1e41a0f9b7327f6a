/*
 * Measures the content with the incoming constraints, reports that same size, and hands placement
 * to PlacementBlock, so the shift moves the content without changing the space it takes.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Keeps the measured size of the content and places it with [PlacementBlock], shifted vertically by [offset] and [fraction]. */
class FractionLayout(private val offset: Float, private val fraction: Float) :
    (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        // This is offset in pixels, and it becomes PlacementBlock's width.
        val x = with(scope) { offset.dp.roundToPx() }
        return scope.layout(placeable.width, placeable.height, emptyMap(), PlacementBlock(placeable, x, fraction))
    }
}
