/*
 * Runs drag detection for each pointer input session. It turns the three shared states into start,
 * drag, end and cancel callbacks and passes them with this pointer scope to detectDragGestures.
 */
package actions

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class DragGestureHandler(
    @JvmField val selectedState: MutableState<Any?>,
    @JvmField val dragState: MutableState<Any?>,
    @JvmField val limitState: MutableState<Any?>,
) : PointerInputEventHandler {
    @Suppress("UNCHECKED_CAST")
    override suspend fun PointerInputScope.invoke() {
        // Drag start is ValueCallback kind 0, which invokes the function held in selectedState.
        // End and cancel both use the function held in dragState, and the drag callback gets
        // limitState.
        detectDragGestures(
            onDragStart = { (selectedState.value as () -> Unit).invoke() },
            onDragEnd = { (dragState.value as () -> Unit).invoke() },
            onDragCancel = { (dragState.value as () -> Unit).invoke() },
            // SwitchFunction kind 1: the change is consumed before the stored callback runs, so the
            // event counts as handled even if the callback throws.
            onDrag = { change, amount ->
                change.consume()
                (limitState.value as (Offset) -> Unit).invoke(amount)
            },
        )
    }
}
