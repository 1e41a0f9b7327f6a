/*
 * Draws press and hover highlights on top of a component's content. A collector coroutine starts
 * when the node attaches and runs in the node's scope, which Compose cancels on detach. The
 * collector writes isPressed and isHovered, and draw only reads them.
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Draws hover and press highlights over the content for [HighlightIndicationFactory].
 */
class IndicationNode(
    val interactionSource: InteractionSource,
    /** true draws two inset rings on press, false one outline around the bounds */
    val bounded: Boolean,
) : Modifier.Node(), DrawModifierNode {

    var isPressed: Boolean = false
    var isHovered: Boolean = false

    override fun onAttach() {
        coroutineScope.launch {
            InteractionFlowCollector(this@IndicationNode).collectInteractions()
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()

        // Hover overlay
        if (isHovered) {
            drawRect(ThemeColors.getPressedColor().copy(alpha = 0.08f))
        }

        // Press highlight
        if (isPressed) {
          if (!bounded) {
                // Unbounded: overlay plus one outline around the whole bounds
                drawRect(ThemeColors.getPressedColor().copy(alpha = 0.10f))
                // Without topLeft or size, the stroke is centred on the edges of the bounds, so
                // half of its width lies outside them.
                drawRect(
                    color = ThemeColors.getErrorColor(),
                    style = Stroke(width = 3.dp.toPx()),
                )
            } else {
                // Bounded: overlay plus two inset rings
                drawRect(ThemeColors.getPressedColor().copy(alpha = 0.12f))
                val sw = 3.dp.toPx()
                // Insetting by half the stroke keeps the ring inside the bounds. At 2 px per dp,
                // sw is 6 px, the rect starts at 3 px and is 6 px smaller, so the stroke covers 0
                // to 6 px from each edge.
                drawRect(
                    color = ThemeColors.greenColor,
                    topLeft = Offset(x = sw / 2f, y = sw / 2f),
                    size = Size(
                        width = size.width - sw,
                        height = size.height - sw,
                    ),
                    style = Stroke(width = sw),
                )
                val sw2 = 1.5.dp.toPx()
                // At the same density, sw2 is 3 px and the stroke is centred 7.5 px in, covering 6
                // to 9 px, so it starts exactly where the outer ring ends.
                drawRect(
                    color = ThemeColors.getPressedColor(),
                    topLeft = Offset(x = sw + sw2 / 2f, y = sw + sw2 / 2f),
                    size = Size(size.width - 2f * (sw + sw2 / 2f), size.height - 2f * (sw + sw2 / 2f)),
                    style = Stroke(width = sw2),
                )
            }
        }
    }
}
