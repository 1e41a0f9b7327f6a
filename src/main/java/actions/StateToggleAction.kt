/*
 * Written from its caller (ReportingSettingsContent's delete item, kind 29): flips a flag state,
 * here the reporting page's delete confirmation.
 */
package actions

import androidx.compose.runtime.MutableState

class StateToggleAction(val state: MutableState<Boolean>, val kind: Int) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }
}
