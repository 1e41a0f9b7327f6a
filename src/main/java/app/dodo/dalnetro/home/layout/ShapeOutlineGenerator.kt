/*
 * Builds a rounded polygon outline for a Compose shape, choosing its corner list by the
 * BannerShape variant. Corners are laid out in dp, from the pixel size divided by density, and
 * scaled back to pixels as they are added to the path. One shared loop joins the corners with
 * straight edges. It replaces each corner of nonzero radius with a cubic curve between two points
 * that arcPoint derives from that corner's neighbours.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
// The banner and link-button shapes
import app.layout.BannerShape
import kotlin.math.hypot
import kotlin.math.roundToInt

internal class ShapeOutlineGenerator(
    private val variant: BannerShape,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val dim = size.width / density.density
        val dim2 = size.height / density.density
        val scale = density.density
        val path = Path()
        val mX = dim
        // Below 1 dp in either direction, the outline is an empty path.
        if (mX <= 1f || dim2 <= 1f) return Outline.Generic(path)
        // Radii are capped by the shorter side. For example, 100 by 20 dp gives limit 20, so
        // ROUNDED and PILL both get radius min(16 or 40, 10) = 10, which makes fully round ends.
        val limit = minOf(mX, dim2)
        // Each entry is a corner point (x, y) with the radius used to round it off
        val arcs = when (variant) {
            BannerShape.ROUNDED -> {
                val r = minOf(16f, limit / 2)
                roundedOutline(mX, dim2, r, r, r, r)
            }
            BannerShape.PILL -> {
                val r = minOf(40f, limit / 2)
                roundedOutline(mX, dim2, r, r, r, r)
            }
            BannerShape.SHARP -> roundedOutline(mX, dim2, 4f, 4f, 4f, 4f)
            BannerShape.LEAF -> {
                val rBig = minOf(28f, limit * 0.45f)
                roundedOutline(mX, dim2, rBig, 6f, rBig, 6f)
            }
            // CLOUD cuts a sharp-mouthed notch, n deep and 2n high, into each side around the
            // vertical centre. At 200 by 40 dp, n = 8 and hi = 10, and the notch spans y 12 to 28.
            BannerShape.CLOUD -> {
                val n = minOf(10f, limit / 5)
                val c = dim2 / 2
                val hi = minOf(12f, limit / 4)
                val t = c - n
                val b = c + n
                listOf(
                    Triple(0f, 0f, hi),
                    Triple(mX, 0f, hi),
                    Triple(mX, t, 0f),
                    Triple(mX - n, t, n),
                    Triple(mX - n, b, n),
                    Triple(mX, b, 0f),
                    Triple(mX, dim2, hi),
                    Triple(0f, dim2, hi),
                    Triple(0f, b, 0f),
                    Triple(n, b, n),
                    Triple(n, t, n),
                    Triple(0f, t, 0f),
                )
            }
            BannerShape.ARROW -> {
                // ARROW shifts the top edge right and the bottom edge left by n, giving a slanted
                // four-corner shape.
                val n = minOf(18f, limit / 3)
                val r = 8f
                listOf(
                    Triple(n, 0f, r),
                    Triple(mX, 0f, r),
                    Triple(mX - n, dim2, r),
                    Triple(0f, dim2, r),
                )
            }
            BannerShape.SCOOP -> {
                // SCOOP's right-hand corners are inset by n and meet at a tip halfway down the
                // right edge.
                val n = minOf(22f, limit / 2)
                val c = dim2 / 2
                val rIn = 6f
                val rOut = 8f
                listOf(
                    Triple(0f, 0f, rOut),
                    Triple(mX - n, 0f, rOut),
                    Triple(mX, c, rIn),
                    Triple(mX - n, dim2, rOut),
                    Triple(0f, dim2, rOut),
                )
            }
            BannerShape.FLORAL -> {
                // FLORAL cuts each corner off by n, giving eight corners.
                val n = minOf(16f, limit / 3)
                val r = 3f
                listOf(
                    Triple(n, 0f, r),
                    Triple(mX - n, 0f, r),
                    Triple(mX, n, r),
                    Triple(mX, dim2 - n, r),
                    Triple(mX - n, dim2, r),
                    Triple(n, dim2, r),
                    Triple(0f, dim2 - n, r),
                    Triple(0f, n, r),
                )
            }
            BannerShape.RIBBON -> {
                val n = minOf(8f, limit / 8)
                // The tooth count is always even and at least 4. At 200 dp wide, round(4.55) = 5,
                // which gives 10 segments of s = 20 dp.
                val teeth = maxOf(2, (mX / 44).roundToInt()) * 2
                val s = mX / teeth
                val top = minOf(16f, limit / 3)
                val label = listOf(
                    Triple(0f, 0f, top),
                    Triple(mX, 0f, top),
                )
                // Zigzag points run right to left from x = mX to 0. Even indices sit 2n above the
                // bottom, so both ends are raised. Each radius is half the distance between
                // neighbouring points.
                label + (0..teeth).map { i ->
                    val x = mX - i * s
                    val y = if (i % 2 == 0) dim2 - n * 2 else dim2
                    val r = hypot(s, 2f * n) / 2f
                    Triple(x, y, r)
                }
            }
        }
        arcs.forEachIndexed { i, a ->
            val (x, y, r) = a
            // Indices wrap, so the first corner's predecessor is the last corner.
            val prev = arcs[(i - 1 + arcs.size) % arcs.size]
            val next = arcs[(i + 1) % arcs.size]
            val sPt = arcPoint(x, y, r, prev.first, prev.second)
            val ePt = arcPoint(x, y, r, next.first, next.second)
            // Only the first start point begins the path. Every later lineTo draws the straight
            // edge from the previous curve's end.
            if (i == 0) path.moveTo(sPt.x * scale, sPt.y * scale)
            else path.lineTo(sPt.x * scale, sPt.y * scale)
            if (r > 0f) {
                // Bezier control-point factor that approximates a quarter circle
                val kk = 0.5523f
                path.cubicTo(
                    (sPt.x + (x - sPt.x) * kk) * scale, (sPt.y + (y - sPt.y) * kk) * scale,
                    (ePt.x + (x - ePt.x) * kk) * scale, (ePt.y + (y - ePt.y) * kk) * scale,
                    ePt.x * scale, ePt.y * scale,
                )
            }
        }
        // close draws the final edge from the last curve back to the first start point.
        path.close()
        return Outline.Generic(path)
    }
}
