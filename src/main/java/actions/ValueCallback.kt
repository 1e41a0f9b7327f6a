/*
 * Routes one incoming value into a shared MutableState, with kind choosing how. Kind 0 ignores the
 * argument and invokes the function held in the state. Kind 2 sets the value inside
 * SettingsExecutor.execute instead of directly. Kind 3 writes false only when b() of the focus
 * state is false. Every other kind casts the argument and stores it unchanged. A mismatched
 * argument type fails on the cast.
 */
package actions

import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.settings.SettingsExecutor

class ValueCallback(
    @JvmField val state: MutableState<Any?>,
    @JvmField val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                (state.value as Function0<*>).invoke()
            }

            1 -> {
                val text = p1 as String
                state.value = text
            }

            2 -> {
                val info = p1
                SettingsExecutor.execute { state.value = info }
            }

            3 -> {
                val focusState = p1 as androidx.compose.ui.focus.y_2
                if (!focusState.b()) {
                    state.value = false
                }
            }

            4 -> {
                val text = p1 as String
                state.value = text
            }

            5 -> {
                val text = p1 as String
                state.value = text
            }

            6 -> {
                val enabled = p1 as Boolean
                state.value = enabled
            }

            7 -> {
                val enabled = p1 as Boolean
                state.value = enabled
            }

            8 -> {
                val text = p1 as String
                state.value = text
            }

            else -> {
                val text = p1 as String
                state.value = text
            }
        }
    }
}
