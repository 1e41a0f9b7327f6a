/*
 * Geometry helpers that draw into whatever Android path they are given: arcs from a centre and
 * radius, a fixed 60-unit square, a four-pointed star, and points on a rotated circle. Each helper
 * works on its own and shares no state with the others.
 */
package app.dodo.dalnetro.home.layout

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Path
import actions.InitialValueProvider
import kotlin.math.max
import kotlin.math.sqrt

private val cachedValueA by lazy(InitialValueProvider(24))
private val cachedValueB by lazy(InitialValueProvider(25))

/**
 * The bounding square spans cx±radius on both axes. Because forceMoveTo is true, the arc starts a
 * new contour instead of being joined by a line to the current point.
 */
internal fun AndroidPath.addArc(cx: Float, cy: Float, radius: Float, startDeg: Float, sweepDeg: Float) {
    arcTo(Rect(cx - radius, cy - radius, cx + radius, cy + radius), startDeg, sweepDeg, true)
}

// Half-height of a circle with radius 150 centred at x = 290, zero outside of it.
fun circleHeight(x: Float) = sqrt(max(0f, 22500f - (x-290f)*(x-290f)))

fun createRectPath(x: Float, y: Float) = AndroidPath().apply {
    addRect(Rect(x, y, x+60f, y+60f), Path.Direction.CounterClockwise)
}

/**
 * The outer tips lie on the axes at distance r, and the waist points lie on the diagonals at
 * 0.27r. For example, r=100 puts the waist points at (±27,±27).
 */
fun AndroidPath.addDiamond(cx: Float, cy: Float, r: Float) {
    val inner = r * 0.27f
    moveTo(cx,     cy - r)
    lineTo(cx + inner, cy - inner)
    lineTo(cx + r, cy)
    lineTo(cx + inner, cy + inner)
    lineTo(cx,     cy + r)
    lineTo(cx - inner, cy + inner)
    lineTo(cx - r, cy)
    lineTo(cx - inner, cy - inner)
    close()
}

// X of the point (cosA, sinA) rotated by angle (radians), scaled by radius and offset by cx.
fun pointOnCircleX(cx: Float, angle: Float, radius: Float, cosA: Float, sinA: Float): Float {
    val angleRad = angle.toDouble()
    val cosVal = kotlin.math.cos(angleRad).toFloat()
    val sinVal = kotlin.math.sin(angleRad).toFloat()
    return cx + radius * (cosVal * cosA - sinVal * sinA)
}

// Y of the point (cosA, sinA) rotated by angle (radians), scaled by radius and offset by cy.
fun pointOnCircleY(cy: Float, angle: Float, radius: Float, cosA: Float, sinA: Float): Float {
    val angleRad = angle.toDouble()
    val cosVal = kotlin.math.cos(angleRad).toFloat()
    val sinVal = kotlin.math.sin(angleRad).toFloat()
    return cy + radius * (sinVal * cosA + cosVal * sinA)
}
