/*
 * Turns the shape's outline into a platform path and fills it on the native canvas with a blurred,
 * tinted Paint, shifted down by offsetY. Each call builds a new outline and Paint, so it always
 * uses the current size.
 */
package app.dodo.dalnetro.home.layout

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.os.Build
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

/**
 * Draws a blurred copy of [shape]'s outline behind the content, moved down
 * by [offsetY], using [android.graphics.BlurMaskFilter].
 */
class ShadowDrawer(
    private val alpha: Float,
    private val blurRadius: Float,
    private val shape: Shape,
    private val offsetY: Float,
    private val color: Color,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Nothing is drawn when alpha or blur is zero or negative, or below Android P (API 28).
        if (alpha <= 0f) return
        if (blurRadius <= 0f) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val outline = shape.createOutline(scope.size, scope.layoutDirection, scope)
        val canvas = scope.drawContext.canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = this@ShadowDrawer.color.copy(alpha = this@ShadowDrawer.alpha).toArgb()
            // Keep the blur radius at least 1px.
            val safeRadius = with(scope) { blurRadius.dp.toPx() }.let { if (it < 1f) 1f else it }
            // BlurMaskFilter rejects a radius of zero or less; for example, 0.3dp at density 2 is
            // 0.6px, which is raised to 1px.
            maskFilter = BlurMaskFilter(safeRadius, BlurMaskFilter.Blur.NORMAL)
        }
        // Rectangle and rounded outlines are turned into paths so one drawPath call handles every
        // kind.
        val path = when (outline) {
            is Outline.Generic -> outline.path
            is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
            is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
        }
        // Saving and restoring around the translate keeps the shift from moving anything drawn
        // afterwards.
        canvas.nativeCanvas.save()
        canvas.nativeCanvas.translate(0f, with(scope) { offsetY.dp.toPx() })
        canvas.nativeCanvas.drawPath((path as AndroidPath).internalPath, paint)
        canvas.nativeCanvas.restore()
    }
}
