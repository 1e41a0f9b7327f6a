/*
 * Measures every child with constraints from DensityUtils.adjust, sizes the layout from the
 * incoming constraints alone, then hands placement to ChildrenPlacer.
 */
package actions

import density.DensityUtils

/**
 * Despite their names, both values reach ChildrenPlacer as the single point every child is centred
 * on.
 */
class SpacedMeasurePolicy(val horizontalSpacing: Float, val verticalSpacing: Float) :
    androidx.compose.ui.layout.MeasurePolicy {
    override fun androidx.compose.ui.layout.MeasureScope.measure(measurables: List<androidx.compose.ui.layout.Measurable>, constraints: androidx.compose.ui.unit.Constraints): androidx.compose.ui.layout.MeasureResult {
        val placeables = ArrayList<androidx.compose.ui.layout.Placeable>(measurables.size)
        val childConstraints = DensityUtils.adjust(constraints, 0, 0, 0, 0, 10)
        val iter = measurables.iterator()
        while (iter.hasNext()) {
            placeables.add(iter.next().measure(childConstraints))
        }
        // Layout size ignores the children, so a larger child still centres on the same point and
        // can extend past the bounds.
        val width = DensityUtils.width(constraints)
        val height = DensityUtils.height(constraints)
        return layout(width, height, emptyMap(), ChildrenPlacer(placeables, horizontalSpacing, verticalSpacing))
    }
}
