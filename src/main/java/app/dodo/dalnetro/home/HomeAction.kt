/*
 * A click that opens one settings section through a callback (SettingsItemContent2's LAN sharing
 * row builds HomeAction(16, onToggle)): code 16 sends SettingsSection.LAN_SHARING, as
 * SelectionAction does for the same number; other codes send SettingsSection.FAQ.
 */
package app.dodo.dalnetro.home

import app.dodo.dalnetro.settings.SettingsSection

class HomeAction(val code: Int, val callback: Function1<*, *>) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (callback as (Any?) -> Any?)(if (code == 16) SettingsSection.LAN_SHARING else SettingsSection.FAQ)
    }
}
