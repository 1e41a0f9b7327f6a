/*
 * Paints the fill first and then an outline in the ripple color over it, using one vertical span
 * for both so the outline tracks the fill. Sizes, offsets and radii all travel as Longs that pack
 * two float bit patterns, with the first value in the high 32 bits.
 */
package app.dodo.dalnetro.home

import app.dodo.dalnetro.ui.ThemeColors
import draw.DrawScopeContext
import draw.StrokeStyle

/**
 * Draws a rounded background in the secondary color plus a 0.8dp rounded border inside it.
 * Used as a `drawBehind` block.
 *
 * [position] determines which sides are extended past the bounds by twice [radius]:
 *   - TOP: bottom
 *   - MIDDLE: top and bottom
 *   - BOTTOM: top
 */
class BorderDrawBehind(
    private val radius: Float,
    private val position: Arrangements,
) : (Any?) -> Any? {

    override fun invoke(drawScope: Any?): Unit {
        val e = drawScope as DrawScopeContext

        val radiusPx = e.toPx(radius)
        val strokeWidth = e.toPx(0.8f)

        val extendsTop = position == Arrangements.MIDDLE || position == Arrangements.BOTTOM
        val extendsBottom = position == Arrangements.TOP || position == Arrangements.MIDDLE

        val startY = if (extendsTop) -2f * radiusPx else 0f
        // The low 32 bits of size() hold the height's float bits and the high 32 bits hold the
        // width. With radiusPx 16, a MIDDLE row 100 px tall spans -32 to 132, a height of 164.
        val endY = if (extendsBottom) Float.fromBits((e.size().toInt())) + 2f * radiusPx
        else Float.fromBits((e.size().toInt()))
        val sizeHeight = endY - startY
        val cornerRadius = radiusPx

        // Background fill across the full width
        val fullWidth = Float.fromBits((e.size() shr 32).toInt())
        e.drawRoundRect(
            color = ThemeColors.getSecondaryColor(),
            topLeft = startY.let { (0f.toRawBits().toLong() shl 32) or (it.toRawBits().toLong() and 0xFFFFFFFF) },
            size = fullWidth.let { (it.toRawBits().toLong() shl 32) or (sizeHeight.toRawBits().toLong() and 0xFFFFFFFF) },
            cornerRadius = cornerRadius.let { (it.toRawBits().toLong() shl 32) or (it.toRawBits().toLong() and 0xFFFFFFFF) },
        )

        // Rounded border — inset by half the stroke width from all edges
        val strokeInset = strokeWidth / 2f
        // The stroke is centred on its path, so insetting by half the stroke keeps it within the
        // fill: with a 2 px stroke the outline starts at x 1 and is 2 px narrower and shorter.
        val insetTopY = startY + strokeInset
        val insetWidth = fullWidth - strokeWidth
        val insetHeight = sizeHeight - strokeWidth
        // The inner radius shrinks by the same half stroke, so the outline's curve stays
        // concentric with the fill's.
        val insetCornerRadius = cornerRadius - strokeInset
        e.drawRoundRect(
            color = ThemeColors.getRippleColor(),
            topLeft = insetTopY.let { (strokeInset.toRawBits().toLong() shl 32) or (it.toRawBits().toLong() and 0xFFFFFFFF) },
            size = insetWidth.let { (it.toRawBits().toLong() shl 32) or (insetHeight.toRawBits().toLong() and 0xFFFFFFFF) },
            cornerRadius = insetCornerRadius.let { (it.toRawBits().toLong() shl 32) or (it.toRawBits().toLong() and 0xFFFFFFFF) },
            style = StrokeStyle(strokeWidth = strokeWidth),
        )
    }
}
