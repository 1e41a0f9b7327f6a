/*
 * Draws a horizontal progress bar centred vertically in the draw area. A 4dp track runs from the
 * progress point to the right edge, a thicker 6dp fill runs from the left edge to that point, and
 * nine dots are drawn on top of both.
 */
package app.dodo.dalnetro.settings

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

class ProgressRingDrawer(
    private val fraction: Float,
    private val inactiveColor: Color,
    private val fillColor: Color,
    private val activeColor: Color,
    private val inactiveColorLight: Color,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val width = size.width
            val height = size.height
            val f = 2f
            val centerY = height / f
            // fraction is used without clamping, so for width 800 and fraction 0.3 the split falls
            // at x = 240.
            val progressX = width * fraction
            val trackHeight = 4.dp.toPx()
            val fillHeight = 6.dp.toPx()
            val trackRadius = trackHeight / f
            drawRoundRect(
                inactiveColor,
                Offset(progressX, centerY - trackRadius),
                Size(width - progressX, trackHeight),
                CornerRadius(trackRadius, trackRadius),
            )

            val fillRadius = fillHeight / f
            drawRoundRect(
                fillColor,
                Offset(0f, centerY - fillRadius),
                Size(progressX, fillHeight),
                CornerRadius(fillRadius, fillRadius),
            )
            val dotRadius = 1.dp.toPx()
            // Nine evenly spaced markers, highlighted up to the current progress
            for (i in 0..8) {
                // For width 800, markers land every 100px. With progressX at 240, the markers at
                // 0, 100 and 200 take activeColor and the rest take inactiveColorLight.
                val x = width * i / 8
                drawCircle(
                    if (x <= progressX) {
                        activeColor
                    } else {
                        inactiveColorLight
                    },
                    dotRadius,
                    Offset(maxOf(dotRadius, minOf(x, width - dotRadius)), centerY),
                )
            }
        }
    }
}
