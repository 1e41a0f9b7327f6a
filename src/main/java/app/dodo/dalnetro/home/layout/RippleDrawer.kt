/*
 * Strokes the shape's path scaled about the centre and fading as progress grows, drawing one frame
 * of an expanding ripple.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.layout.ConnectAnimation
import app.layout.ConnectShape

class RippleDrawer(
    private val shape: ConnectShape,
    private val progress: Float,
    private val style: ConnectAnimation,
    private val layerParams: OrbAnimationParams
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val outline = connectShapePath(shape, scope.size)
        // Progress 0 gives scale 1 at alpha 0.7, and progress 1 gives scale 1.45 at alpha 0.
        val scale = 0.45f * progress + 1f
        val color = layerParams.phaseMillis.copy(alpha = (1f - progress) * 0.7f)
        val pivot = scope.center
        val drawContext = scope.drawContext
        val previousSize = drawContext.size
        // Restoring the canvas and the draw size in finally undoes the scale even if drawing
        // throws.
        drawContext.canvas.save()
        try {
            // Outline stroke scaled around the centre.
            drawContext.transform.scale(scale, scale, pivot)
            scope.drawPath(outline, color, style = Stroke(with(scope) { 2.5.dp.toPx() }))
        } finally {
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}
