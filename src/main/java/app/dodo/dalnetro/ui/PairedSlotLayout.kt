/*
 * Acts as the measure policy for SlotSwitch's two-content layout, measuring and placing the
 * children of only one of the two content lists.
 */
package app.dodo.dalnetro.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Measures the children of the active slot and sizes the layout to the largest
 * of them, unless the constraints fix the size.
 */
class PairedSlotLayout(val useFirstSlot: Boolean) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // The other list's children may still be composed, but they are never measured or placed,
        // so they take no space and are not drawn.
        val slot = if (useFirstSlot) measurables[0] else measurables[1]
        val placeables = slot.map { it.measure(constraints) }
        val width = if (constraints.hasFixedWidth) {
            constraints.maxWidth
        } else {
            // With free width and children 100 and 140 px wide, the layout is 140 px wide; an
            // empty slot falls back to minWidth.
            placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        }
        val height = if (constraints.hasFixedHeight) {
            constraints.maxHeight
        } else {
            placeables.maxOfOrNull { it.height } ?: constraints.minHeight
        }
        return layout(width, height) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}
