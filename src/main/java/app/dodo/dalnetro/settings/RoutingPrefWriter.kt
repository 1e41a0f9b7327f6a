/*
 * Writes a routing toggle to shared preferences and mirrors the same value into regeneration.
 * tabIndex 0 sets four ru keys together to that value, and any other index sets only the cn key.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.MutableState
import app.routing.SmartRouting
import app.storage.PrefsEditor

internal class RoutingPrefWriter(
    private val activeField: SmartRouting,
    private val regeneration: MutableState<Boolean>,
    private val tabIndex: Int,
) : (Boolean) -> Unit
{
    override fun invoke(boolean: Boolean) {
        when (tabIndex) {
            0 -> {
                val editor = activeField.store.prefs.edit()
                val prefsEditor = PrefsEditor(editor)
                prefsEditor.putBool("smart_routing_ru_everything_direct", boolean)
                prefsEditor.putBool("smart_routing_ru_direct", boolean)
                prefsEditor.putBool("smart_routing_ru_apps_direct", boolean)
                prefsEditor.putBool("smart_routing_ru_market_direct", boolean)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply()
            }

            else -> {
                val editor = activeField.store.prefs.edit()
                PrefsEditor(editor).putBool("smart_routing_cn_direct", boolean)
                editor.apply()
            }
        }
        // This is set after the write, so readers of the state find the preference already
        // updated.
        regeneration.value = boolean
    }
}
