/*
 * Routes one UI callback to main-screen state by the kind fixed at construction: 0 opens a
 * subscription, 1 sets it as the action-menu target, 2 switches the assistant and 3 or any other
 * kind switches diagnostics. Each branch casts the input to the type its kind expects, so a
 * mismatched input throws ClassCastException.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.SubscriptionItem
import diagnostics.Diagnostics
import prefs.PreferenceWriter

internal class MainActionHandler(
    private val kind: Int,
    private val activity: MainActivity,
) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (kind) {
            0 -> {
                val item = input as SubscriptionItem
                activity.selectSubscription(item.id, null, true)
            }

            1 -> {
                val item = input as SubscriptionItem
                activity.actionMenuSubscription.value = item
            }

            2 -> {
                val enabled = input as Boolean
                val assistant = activity.assistantController()
                val editor = assistant.settings.store.prefs.edit()
                // The choice is persisted first, then copied into the controller and finally into
                // the activity state.
                PreferenceWriter(editor).putBoolean("dodo.android.assistant.enabled.v1", enabled)
                editor.apply()
                assistant.enabled = enabled
                // Disabling drops the session and stops listening before publishState, so the
                // published state has no live session.
                if (!enabled) {
                    assistant.session = null
                    assistant.listening = false
                    assistant.cancel()
                }
                assistant.publishState()
                activity.assistantEnabled.value = enabled
            }

            else -> {
                val enabled = input as Boolean
                activity.diagnosticsEnabled.value = enabled
                // The UI flag changes at once, while Diagnostics.setEnabled runs on the
                // diagnostics executor rather than the calling thread.
                Diagnostics.executor.execute { Diagnostics.setEnabled(activity, enabled) }
            }
        }
    }
}
