/*
 * One handler class serves two roles chosen by kind, and first, second and third mean different
 * things in each. Kind 0 stores a row's focus requester in a shared map keyed by the row label.
 * Any other kind reads a key event: it fires a confirm callback on Enter or D-pad center, and it
 * sends a focus move for D-pad up or down through third.
 */
package app.dodo.dalnetro.home

import android.view.KeyEvent
import app.geo.install.ComposeUtils
import keys.KeyCodes
import keys.KeyEventUtils
import keys.KeyInput

class KeyEventHandler(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : Function1<Any?, Any?> {

    override fun invoke(event: Any?): Any = when (kind) {
        // Registers the row's focus requester under the row's key while the effect is active.
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val focusRequesters = first as HashMap<String, androidx.compose.ui.focus.v_2>
            val row = second as LabelProvider
            // The key is the row label, so two rows with equal labels share one map slot and the
            // later one wins.
            val key = (row as EntryRow).label()
            val focusRequester = third as androidx.compose.ui.focus.v_2
            focusRequesters[key] = focusRequester
            androidx.compose.animation.i_2(focusRequesters, row, focusRequester, 2)
        }
        // Key handler: confirm keys run the callback, D-pad keys move the focus.
        // Returns whether the event was handled.
        else -> {
            val keyEvent: KeyEvent = (event as KeyInput).nativeKeyEvent
            @Suppress("UNCHECKED_CAST")
            val onConfirm = first as (() -> Any?)?
            when {
                // Enter and D-pad center are matched on the packed key code, so both behave the
                // same.
                KeyCodes.sameKeyCode(ComposeUtils.packIntPair(keyEvent.keyCode), KeyCodes.KEY_ENTER) ||
                KeyCodes.sameKeyCode(ComposeUtils.packIntPair(keyEvent.keyCode), KeyCodes.KEY_DPAD_CENTER) -> {
                    // Only action type 1 fires the callback, yet both action types of a confirm
                    // key are reported as handled.
                    if (KeyEventUtils.keyActionType(keyEvent) == 1) {
                        onConfirm?.invoke()
                        (second as androidx.compose.ui.platform.v1_2?)?.let {
                            (it as androidx.compose.ui.platform.K0_2).b()
                        }
                    }
                    // Without a callback the event is reported unhandled and left to other
                    // handlers.
                    onConfirm != null
                }
                else -> {
                    val keyCode = ComposeUtils.packIntPair(keyEvent.keyCode)
                    val direction = when {
                        KeyCodes.sameKeyCode(keyCode, KeyCodes.KEY_DPAD_DOWN) -> androidx.compose.ui.focus.e_2(6)
                        KeyCodes.sameKeyCode(keyCode, KeyCodes.KEY_DPAD_UP) -> androidx.compose.ui.focus.e_2(5)
                        else -> null
                    }
                    // Focus moves only on action type 2; other key codes yield no direction and
                    // return false for every action type.
                    if (direction != null && KeyEventUtils.keyActionType(keyEvent) == 2)
                        ((third as androidx.compose.ui.focus.h_2) as androidx.compose.ui.focus.n_2).e(direction.a)
                    direction != null
                }
            }
        }
    }
}
