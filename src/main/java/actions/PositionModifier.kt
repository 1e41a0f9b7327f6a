/*
 * Builds one of two blocks from a single state, chosen by kind. Kind 0 writes the state's number
 * to both i and k of the graphics layer. Any other kind converts the state's X.f_2 value with
 * density.Q and returns it packed as an offset.
 */
package actions

import androidx.compose.runtime.State

class PositionModifier(
    @JvmField val offsetState: State<*>,
    @JvmField val kind: Int,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        val kind = this.kind
        val state = offsetState
        return when (kind) {
            0 -> {
                val layer = p1 as androidx.compose.ui.graphics.O_2
                layer.i((state.value as Number).toFloat())
                layer.k((state.value as Number).toFloat())
                Unit
            }

            else -> {
                val density = p1 as X.c_2
                // Horizontal offset in pixels, vertical offset zero
                val packed = (density.Q((state.value as X.f_2).c).toLong() shl 32) or (0L and 0xFFFF_FFFFL)
                X.j_2(packed)
            }
        }
    }
}
