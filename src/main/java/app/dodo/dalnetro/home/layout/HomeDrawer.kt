/*
 * Reads OrbAnimationParams and, by the mode fixed at construction, either passes its scale values
 * to a graphics layer or strokes rings onto a draw scope. Each branch casts the target, so the
 * caller must pass a type that matches the mode or get a ClassCastException.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

class HomeDrawer(private val layerParams: OrbAnimationParams, private val mode: Int) : (Any?) -> Unit {
    // Modes 0, 1 and any other value set the layer properties; mode 2 draws three
    // nested rings and mode 3 draws one thin ring.
    override fun invoke(target: Any?) {
        when (mode) {
            0 -> (target as GraphicsLayerScope).apply {
                i(layerParams.pulseScale())
                k(layerParams.compressedScale())
                a(layerParams.breatheScale())
            }
            1 -> (target as GraphicsLayerScope).apply {
                i(layerParams.pulseScale())
                k(layerParams.compressedScale())
                a(layerParams.breatheScale())
            }
            2 -> with(target as DrawScope) {
                val strokeWidth = 6.dp.toPx()
                // Insetting by half the stroke keeps the thin ring inside the bounds; for example,
                // if Size.c(size) gives 100px at density 2, the stroke is 12px and the radius is
                // 50 − 6 = 44px.
                val radius = Size.c(size) / 2f - strokeWidth / 2f
                // All three rings share this radius, so the 22dp and 14dp strokes spread equally
                // in and out around the 6dp one, and drawing the widest and faintest first leaves
                // the opaque ring on top.
                drawCircle(
                    ringBrush(layerParams, 0.18f),
                    radius, center,
                    style = Stroke(16.dp.toPx() + strokeWidth),
                )
                drawCircle(
                    ringBrush(layerParams, 0.3f),
                    radius, center,
                    style = Stroke(8.dp.toPx() + strokeWidth),
                )
                drawCircle(
                    ringBrush(layerParams, 1f),
                    radius, center,
                    style = Stroke(strokeWidth),
                )
            }
            3 -> with(target as DrawScope) {
                val dimen = Size.c(size)
                drawCircle(
                    layerParams.phaseMillis.copy(alpha = 0.4f),
                    dimen / 2f,
                    style = Stroke(1.5.dp.toPx()),
                )
            }
            else -> (target as GraphicsLayerScope).apply {
                i(layerParams.pulseScale())
                k(layerParams.compressedScale())
                a(layerParams.breatheScale())
            }
        }
    }
}
