/*
 * Runs drag detection for each pointer input session. It turns the three shared states into start,
 * drag, end and cancel callbacks and passes them with this pointer scope to m0.d.
 */
package actions

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

class DragGestureHandler(
    @JvmField val selectedState: MutableState<Any?>,
    @JvmField val dragState: MutableState<Any?>,
    @JvmField val limitState: MutableState<Any?>,
) : PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.z_2.invoke() {
        // Drag start is ValueCallback kind 0, which invokes the function held in selectedState.
        // End and cancel both use dragState, with kinds 0 and 1, and the drag callback gets
        // limitState.
        val onDragStart = ValueCallback(selectedState, 0)
        val state = dragState
        val onDragEnd = DragStateLambda(state, 0)
        val onDragCancel = DragStateLambda(state, 1)
        val onDrag = SwitchFunction(1, limitState)
        val startHandler = androidx.compose.foundation.gestures.F_2(onDragStart)
        val endHandler = androidx.compose.foundation.gestures.G_2(onDragEnd)
        // A fresh overSlop holder starting at 0 is built on every invoke, so no value carries over
        // between sessions.
        val overSlop = kotlin.jvm.internal.v_2(0)
        androidx.compose.foundation.gestures.m0.d(
            this,
            androidx.compose.foundation.gestures.I_2(
                androidx.compose.foundation.gestures.H_2.c,
                overSlop,
                null,
                startHandler,
                onDrag,
                onDragCancel,
                endHandler,
                null,
            ),
        )
    }
}
