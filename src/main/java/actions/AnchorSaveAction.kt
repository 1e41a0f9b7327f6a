/*
 * Ends a drag of the assistant anchor. It takes the dropped point from the live drag value, or
 * from the fallback when there is none, and clears the drag. It snaps the point to the nearest
 * screen edge, stores the result on the controller, saves it as an "edge:fraction" string and then
 * calls updateLayout.
 */
package actions

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import app.storage.PrefsEditor as PreferenceWriter

internal class AnchorSaveAction(
    @JvmField val owner: AssistantController,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val anchorState: MutableState<Offset?>,
    @JvmField val fallbackAnchorState: State<Offset>,
) : () -> Unit {
    override fun invoke() {
        val dragState = anchorState
        // The live drag value wins, and the fallback is read only when no drag value is present.
        val point = dragState.value?.packedValue ?: fallbackAnchorState.value.packedValue
        dragState.value = null
        // The packed offset holds x in the high and y in the low 32 bits
        val x = Float.fromBits((point shr 32).toInt())
        val y = Float.fromBits((point and 0xFFFF_FFFFL).toInt())
        val controller = owner
        controller.isDragging = false
        // A zero or negative size would make the fraction below divide by zero, so the default
        // anchor is used instead.
        val anchor = if (width <= 0f || height <= 0f) {
            AssistantAnchor.DEFAULT
        } else {
            // Snap to the nearest screen edge
            val candidates = listOf(
                AnchorEdge.LEFT to x,
                AnchorEdge.RIGHT to width - x,
                AnchorEdge.TOP to y,
                AnchorEdge.BOTTOM to height - y,
            )
            // The smallest distance wins, and a tie goes to the earlier candidate. Example: width
            // 1000, height 2000, point (900, 500) gives distances 900, 100, 500 and 1500, so RIGHT
            // is chosen with fraction 500 / 2000 = 0.25.
            val edge = candidates.minByOrNull { it.second }?.first ?: AnchorEdge.RIGHT
            // Side edges measure the position along the height, while top and bottom measure it
            // along the width. coerceIn keeps a point dragged past the screen within 0..1.
            val fraction = if (edge != AnchorEdge.LEFT && edge != AnchorEdge.RIGHT) x / width else y / height
            AssistantAnchor(edge, fraction.coerceIn(0f, 1f))
        }
        controller.anchor = anchor
                // For example, the RIGHT edge with fraction 0.25 is stored as its key followed by ":0.25".
        val value = anchor.edge.key + ":" + anchor.fraction.toDouble()
        val editor: SharedPreferences.Editor = controller.preferences.flutter.prefs.edit()
        PreferenceWriter(editor).putString("dodo.android.assistant.anchor.v1", value)
        // apply writes the edit in the background and does not block the caller.
        editor.apply()
        controller.publishState()
    }
}
