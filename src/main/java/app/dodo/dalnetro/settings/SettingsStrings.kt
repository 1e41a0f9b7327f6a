/*
 * Text lookups of the settings rows (SettingsItemContent2): SettingsStrings reads the settings
 * texts by language and key from the tables that hold them (the LAN sharing texts), and
 * ToggleStrings adds the on/off state of a setting to such a text.
 */
package app.dodo.dalnetro.settings

object SettingsStrings {
    fun translate(languageCode: String, key: String): String = app.dodo.dalnetro.settings.translate(languageCode, key)
}

object ToggleStrings {
    private val states = mapOf("en" to ("On" to "Off"), "ru" to ("Вкл." to "Выкл."))

    /** The text of key followed by the state, as "… · On"; English state words for other languages. */
    fun localize(languageCode: String, key: String, on: Boolean): String {
        val state = states[languageCode.lowercase().take(2)] ?: states.getValue("en")
        return SettingsStrings.translate(languageCode, key) + " · " + if (on) state.first else state.second
    }
}

/** The trailing switch of a settings row (SettingsItemContent2 variants 0 to 2): reports the new value to onToggle. */
class ToggleSwitchContent(val index: Int, val onToggle: (Boolean) -> Unit, val checked: Boolean) {
    @androidx.compose.runtime.Composable
    operator fun invoke() = app.dodo.dalnetro.ui.EnabledSwitch(checked, true, onToggle)
}

/** The click of a settings row with a switch (SettingsItemContent2): flips the value it was built with. */
class ToggleAction(val index: Int, val onToggle: (Boolean) -> Unit, val checked: Boolean) : () -> Unit {
    override fun invoke() = onToggle(!checked)
}

/** The LAN sharing texts by language and key (the table in LanSharingStrings.kt), as its callers name it; a null key reads as "". */
object LanSharingStrings {
    @JvmStatic
    fun translate(languageCode: String, key: String?): String = app.dodo.dalnetro.settings.translate(languageCode, key.orEmpty())
}
