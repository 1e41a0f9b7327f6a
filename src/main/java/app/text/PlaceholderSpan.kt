/*
 * A replacement span that draws nothing and is sized only by getSize. getSize copies the paint's
 * font metrics into the line metrics, lowers the ascent so the line is at least as tall as height,
 * and marks the span laid out. Both width and height come out of ceil(0f) as 0, so the span
 * reports zero width.
 */
package app.text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import logging.Logger
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class PlaceholderSpan : ReplacementSpan() {
    var width = 0

    @JvmField
    var height = 0

    /**
     * Assigned only in getSize. Reading it before the first getSize call throws, as it does for
     * any unassigned lateinit property.
     */
    lateinit var fontMetrics: Paint.FontMetricsInt
        private set

    /**
     * `true` once [getSize] has been called.
     */
    var laidOut = false

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fmi: Paint.FontMetricsInt?
    ): Int {
        // Set before getHeight is called below, so that call does not warn.
        laidOut = true

        paint.textSize

        fontMetrics = paint.fontMetricsInt
        // Only logs when descent is not below ascent. Layout then continues with those metrics.
        if (fontMetrics.descent <= fontMetrics.ascent) {
            Logger.error("Invalid fontMetrics: line height can not be negative.")
        }
        height = ceil(0f).toInt()
        width = ceil(0f).toInt()
        if (fmi != null) {
            fmi.ascent = fontMetrics.ascent
            fmi.descent = fontMetrics.descent
            fmi.leading = fontMetrics.leading
            // Keep the line at least as tall as the placeholder.
            if (fmi.ascent > -getHeight()) {
                fmi.ascent = -getHeight()
            }
            // Widens top and bottom so they still enclose the adjusted ascent and the descent.
            fmi.top = min(fontMetrics.top, fmi.ascent)
            fmi.bottom = max(fontMetrics.bottom, fmi.descent)
        }

        if (!laidOut) {
            Logger.warn("PlaceholderSpan is not laid out yet.")
        }
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // no op
    }

    /**
     * Warns when called before getSize but still returns the current height.
     */
    fun getHeight(): Int {
        if (!laidOut) {
            Logger.warn("PlaceholderSpan is not laid out yet.")
        }
        return height
    }
}
