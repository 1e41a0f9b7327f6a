/*
 * Composes the floating assistant bubble. An outer node carries semantics, the drag handler and
 * the click handler. Inside it, an inner node of BUBBLE_SIZE is driven by offsetState, and it
 * holds the shadowed bubble and an optional badge dot. Each block or handler is remembered and
 * rebuilt only when the values it captures change.
 */
package actions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.ui.ThemeColors

@Composable
internal fun AnchorPanel(
    uiState: AssistantState,
    anchorState: MutableState<Any?>,
    dragOffsetState: MutableState<Any?>,
    sizeState: MutableState<Any?>,
    onClick: () -> Unit,
    offsetState: State<Float>,
    shape: Shape,
    elevationState: State<Float>,
    enabled: Boolean,
    hidden: Boolean,
    alignment: Alignment,
    modifier: Modifier = Modifier,
) {
    val state = uiState
    // The semantics block is AssistantStateLambda kind 2 over uiState: the bubble is described by
    // the panel's title. It is rebuilt only when that state changes.
    val semanticsModifier = modifier.semantics { contentDescription = state.title }

    // anchorState becomes the handler's selected state, dragOffsetState its drag state and
    // sizeState its limit state. Drag start therefore invokes the function held in anchorState.
    val handler = remember(anchorState, dragOffsetState, sizeState) { DragGestureHandler(anchorState, dragOffsetState, sizeState) }
    val pointerInput = semanticsModifier.pointerInput(handler, handler)

    // The interaction source is created once and then reused, as in the sheet backdrop.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's onClick is attached to the pointer-input modifier, so taps and drags share
    // this outer node.
    val clickable = pointerInput.clickable(interactionSource, null, onClick = onClick).padding(10.dp)

    // Outer box
    Box(clickable, contentAlignment = Alignment.Center) {
        val bubbleSize = AssistantUi.BUBBLE_SIZE
        // The inner node is sized to BUBBLE_SIZE before the PositionModifier block, so the block
        // applies to a box of exactly that size.
        // PositionModifier kind 0 reads offsetState only when the block runs. The block is
        // rebuilt only when the offsetState object itself differs.
        val scaleBlock = remember(offsetState) { PositionModifier(offsetState, 0) }
        @Suppress("UNCHECKED_CAST")
        val scaled = Modifier.size(bubbleSize).graphicsLayer(scaleBlock as GraphicsLayerScope.() -> Unit)
        // Inner box holding the bubble and its badge
        Box(scaled, contentAlignment = Alignment.Center) {
            // A shadow of 6 in the circle shape is applied before the layer block, so the block acts
            // on the shadowed modifier. The layer block is EnabledStateLambda kind 1 over the
            // elevation state and the enabled flag: a disabled bubble is drawn faded.
            val layered = Modifier.shadow(6.dp, CircleShape).graphicsLayer {
                alpha = elevationState.value * (if (enabled) 1f else 0.5f)
            }
            AssistantUi.bubble(shape, bubbleSize, layered)

            // Badge dot with a ring
            if (state.hasBadge && !hidden) {
                // The dot is 14 in size, placed by alignment within the inner box and clipped to a
                // circle: a white ring of 2 around the badge color.
                Box(
                    Modifier.align(alignment).size(14.dp).clip(CircleShape).background(Color.White)
                        .padding(2.dp).clip(CircleShape).background(ThemeColors.badgeColor),
                )
            }
        }
    }
}
