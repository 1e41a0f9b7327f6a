/*
 * Builds one of two blocks from a single state, chosen by kind. Kind 0 writes the state's number
 * to both scaleX and scaleY of the graphics layer. Any other kind converts the state's Dp value with
 * density.roundToPx and returns it packed as an offset.
 */
package actions

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

class PositionModifier(
    @JvmField val offsetState: State<*>,
    @JvmField val kind: Int,
) : (Any?) -> Any {
    override fun invoke(scope: Any?): Any {
        val state = offsetState
        return when (kind) {
            0 -> {
                val layer = scope as GraphicsLayerScope
                layer.scaleX = (state.value as Number).toFloat()
                layer.scaleY = (state.value as Number).toFloat()
                Unit
            }

            else -> {
                val density = scope as Density
                // Horizontal offset in pixels, vertical offset zero
                val packed = with(density) { (state.value as Dp).roundToPx() }
                IntOffset(packed, 0)
            }
        }
    }
}
