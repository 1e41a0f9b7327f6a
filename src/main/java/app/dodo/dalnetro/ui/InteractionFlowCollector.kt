/*
 * Turns a node's interaction stream into its press and hover flags. The collect call never returns
 * on its own and ends only when its coroutine is cancelled; focus, drag and other interactions are
 * ignored.
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.node.invalidateDraw

class InteractionFlowCollector(private val node: IndicationNode) {
    suspend fun collectInteractions() {
        node.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> node.isPressed = true
                is PressInteraction.Release, is PressInteraction.Cancel -> node.isPressed = false
                is HoverInteraction.Enter -> node.isHovered = true
                is HoverInteraction.Exit -> node.isHovered = false
            }
            node.invalidateDraw()
        }
    }
}
