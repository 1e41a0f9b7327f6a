/*
 * Composes the floating assistant bubble. An outer node carries semantics, the drag handler and
 * the click handler. Inside it, an inner node of BUBBLE_SIZE is driven by offsetState, and it
 * holds the shadowed bubble and an optional badge dot. Each block or handler is read back from
 * composerImpl and rebuilt only when the values it captures change. Each W call pairs with a
 * p(false), and the two node setups pair with the two p(true) calls at the end.
 */
package actions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import app.dodo.dalnetro.ui.ThemeColors
import outline.ComposeOutlines

class AnchorPanel(
    @JvmField val uiState: AssistantState,
    @JvmField val anchorState: MutableState<Any?>,
    @JvmField val dragOffsetState: MutableState<Any?>,
    @JvmField val sizeState: MutableState<Any?>,
    @JvmField val onClick: () -> Unit,
    @JvmField val offsetState: State<*>,
    @JvmField val shape: androidx.compose.ui.graphics.C_2,
    @JvmField val elevationState: State<*>,
    @JvmField val enabled: Boolean,
    @JvmField val hidden: Boolean,
    @JvmField val alignment: androidx.compose.ui.f_2,
) : (Any?, Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?) {
        val composerImpl = p1 as androidx.compose.runtime.t
        // The skip path is taken when the low two bits equal 2 and B() is true: R() is called and
        // nothing below runs. Example: p2 = 2 qualifies, p2 = 3 does not.
        if (((p2 as Number).toInt() and 3) == 2 && composerImpl.B()) {
            composerImpl.R()
            return
        }

        composerImpl.W(206148377)
        val state = uiState
        val stateChanged = composerImpl.i(state)
        var semantics = composerImpl.L()
        val empty = androidx.compose.runtime.l_2.a
        // The semantics block is AssistantStateLambda kind 2 over uiState. It is rebuilt only when
        // that state changes or nothing is stored.
        if (stateChanged || semantics === empty) {
            semantics = AssistantStateLambda(state, 2)
            composerImpl.g0(semantics)
        }
        composerImpl.p(false)
        val base = androidx.compose.ui.q.a
        val semanticsModifier = androidx.compose.ui.semantics.m_2.a(base, false, semantics as (Any?) -> Unit)

        composerImpl.W(206151706)
        val anchor = anchorState
        val dragOffset = dragOffsetState
        val size = sizeState
        // Using or rather than || calls g on all three states every time, even after an earlier
        // one reports a change.
        val handlerChanged = composerImpl.g(anchor) or composerImpl.g(dragOffset) or composerImpl.g(size)
        var handler = composerImpl.L()
        if (handlerChanged || handler === empty) {
            // anchorState becomes the handler's selected state, dragOffsetState its drag state and
            // sizeState its limit state. Drag start therefore invokes the function held in
            // anchorState.
            handler = DragGestureHandler(anchor, dragOffset, size)
            composerImpl.g0(handler)
        }
        composerImpl.p(false)
        val pointerInput = androidx.compose.ui.input.pointer.L_2.a(
            semanticsModifier,
            Unit,
            handler as PointerInputEventHandler,
        )

        composerImpl.W(206163077)
        val remembered = composerImpl.L()
        // The interaction source is created once and then reused, as in the sheet backdrop.
        val interactionSource = (if (remembered === empty) {
            ComposeOutlines.rememberInteractionSource(composerImpl)
        } else {
            remembered
        }) as androidx.compose.foundation.interaction.l_2
        composerImpl.p(false)
        // The caller's onClick is attached to the pointer-input modifier, so taps and drags share
        // this outer node.
        val clickable = androidx.compose.foundation.layout.c_2.x(
            androidx.compose.foundation.s.m(pointerInput, interactionSource, null, false, null, onClick, 28),
            10f,
        )

        // Outer box
        val center = androidx.compose.ui.c_2.c
        val outerPolicy = androidx.compose.foundation.layout.q.d(center, false)
        val outerHash = composerImpl.P
        val outerLocals = composerImpl.m()
        val outerModifier = androidx.compose.ui.a_2.c(composerImpl, clickable)
        val createNode = androidx.compose.ui.node.m_2.b
        composerImpl.Z()
        // This is the same node setup as the sheet container: createNode only while O is set,
        // otherwise j0().
        if (composerImpl.O) {
            composerImpl.l(createNode)
        } else {
            composerImpl.j0()
        }
        val setPolicy = androidx.compose.ui.node.m_2.f
        androidx.compose.runtime.b_2.w(composerImpl, setPolicy, outerPolicy)
        val setLocals = androidx.compose.ui.node.m_2.e
        androidx.compose.runtime.b_2.w(composerImpl, setLocals, outerLocals)
        val setHash = androidx.compose.ui.node.m_2.g
        // The outer hash is pushed again only when O is set or the stored value differs.
        if (composerImpl.O || composerImpl.L() != outerHash) {
            ComposeOutlines.updateCompositeKeyHash(outerHash, composerImpl, outerHash, setHash)
        }
        val setModifier = androidx.compose.ui.node.m_2.d
        androidx.compose.runtime.b_2.w(composerImpl, setModifier, outerModifier)

        val bubbleSize = AssistantUi.BUBBLE_SIZE
        // The inner node is sized to BUBBLE_SIZE before the PositionModifier block, so the block
        // applies to a box of exactly that size.
        val sized = androidx.compose.foundation.layout.H0_2.i(base, bubbleSize)
        composerImpl.W(1585264511)
        val scale = offsetState
        val scaleChanged = composerImpl.g(scale)
        var scaleBlock = composerImpl.L()
        if (scaleChanged || scaleBlock === empty) {
            // PositionModifier kind 0 reads offsetState only when the block runs. The block is
            // rebuilt only when the offsetState object itself differs.
            scaleBlock = PositionModifier(scale, 0)
            composerImpl.g0(scaleBlock)
        }
        composerImpl.p(false)
        val scaled = androidx.compose.ui.graphics.A_2.q(sized, scaleBlock as (Any?) -> Unit)

        // Inner box holding the bubble and its badge
        val innerPolicy = androidx.compose.foundation.layout.q.d(center, false)
        val innerHash = composerImpl.P
        val innerLocals = composerImpl.m()
        val innerModifier = androidx.compose.ui.a_2.c(composerImpl, scaled)
        composerImpl.Z()
        if (composerImpl.O) {
            composerImpl.l(createNode)
        } else {
            composerImpl.j0()
        }
        androidx.compose.runtime.b_2.w(composerImpl, setPolicy, innerPolicy)
        androidx.compose.runtime.b_2.w(composerImpl, setLocals, innerLocals)
        // This follows the same hash rule as the outer node, using innerHash.
        if (composerImpl.O || composerImpl.L() != innerHash) {
            ComposeOutlines.updateCompositeKeyHash(innerHash, composerImpl, innerHash, setHash)
        }
        androidx.compose.runtime.b_2.w(composerImpl, setModifier, innerModifier)

        val circle = p.e_2.a
        // A shadow of 6 in the circle shape is applied before the layer block, so the block acts
        // on the shadowed modifier.
        val shadowed = androidx.compose.ui.draw.h_2.i(base, 6f, circle, 0L, 0L, 28)
        composerImpl.W(-1898570957)
        val elevation = elevationState
        val isEnabled = enabled
        // h checks the Boolean and g checks the state. The layer block is EnabledStateLambda kind
        // 1 over both and is rebuilt when either differs.
        val layerChanged = composerImpl.g(elevation) or composerImpl.h(isEnabled)
        var layerBlock = composerImpl.L()
        if (layerChanged || layerBlock === empty) {
            layerBlock = EnabledStateLambda(isEnabled, elevation, 1)
            composerImpl.g0(layerBlock)
        }
        composerImpl.p(false)
        val layered = androidx.compose.ui.graphics.A_2.q(shadowed, layerBlock as (Any?) -> Unit)
        // The bubble gets the caller's shape, BUBBLE_SIZE and the layered modifier; 48 and 0 are
        // passed through as given.
        AssistantUi.bubble(shape, bubbleSize, layered, composerImpl, 48, 0)

        composerImpl.W(-1898565829)
        // Badge dot with a ring
        if (state.hasBadge && !hidden) {
            // The dot is 14 in size, placed by alignment within the inner box and clipped to a
            // circle. ringColor is applied before c_2.x(2f) and the second circle clip, and
            // badgeColor after them, so the two colors sit at different points of the chain.
            val dot = androidx.compose.ui.draw.h_2.b(
                androidx.compose.foundation.layout.H0_2.i(
                    androidx.compose.foundation.layout.v_2.a.a(base, alignment),
                    14f,
                ),
                circle,
            )
            val ringColor = androidx.compose.ui.graphics.t.c
            val rectangle = androidx.compose.ui.graphics.A_2.a
            androidx.compose.foundation.layout.q.a(
                androidx.compose.foundation.s.g(
                    androidx.compose.ui.draw.h_2.b(
                        androidx.compose.foundation.layout.c_2.x(
                            androidx.compose.foundation.s.g(dot, ringColor, rectangle),
                            2f,
                        ),
                        circle,
                    ),
                    ThemeColors.badgeColor,
                    rectangle,
                ),
                composerImpl,
                0,
            )
        }
        // This closes the badge's W, then the inner node and then the outer node, the reverse of
        // the order they were opened.
        composerImpl.p(false)
        composerImpl.p(true)
        composerImpl.p(true)
    }
}
