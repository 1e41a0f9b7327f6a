/*
 * A leading-margin span that reserves no margin width. While drawing the layout's final line, if
 * that line is ellipsized, it moves the canvas right by the sum of the left and right ellipsis
 * offsets that LayoutMetrics computes.
 */
package app.text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import keys.LayoutMetrics

class EllipsisIndentSpan : LeadingMarginSpan {
    override fun getLeadingMargin(first: Boolean): Int = 0

    override fun drawLeadingMargin(
        canvas: Canvas?,
        paint: Paint?,
        currentMarginLocation: Int,
        paragraphDirection: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?
    ) {
        // Nothing can be measured without both the layout and the paint.
        if (layout == null || paint == null) return

        val currentLine = layout.getLineForOffset(start)

        // Only the layout's last line is ever shifted.
        if (currentLine != layout.lineCount - 1) return
        val paintLayout = layout.getEllipsisCount(currentLine)

        // Shift an ellipsized last line by its ellipsis padding.
        if (paintLayout > 0) {
            val drawStart = LayoutMetrics.ellipsisOffsetLeft(layout, currentLine, paint)
            val ellipsis = LayoutMetrics.ellipsisOffsetRight(layout, currentLine, paint)
            val totalOffset = drawStart + ellipsis

            // A zero total leaves the canvas untouched.
            if (totalOffset == 0f) return

            // The canvas is assumed non-null once the line is ellipsized, and the translation
            // stays in effect for whatever is drawn next on this canvas.
            canvas!!.translate(totalOffset, 0f)
        }
    }
}
