/*
 * Renders one of two settings rows inside a lazy list, chosen by kind: 0 shows a kill-switch row
 * and any other value shows a community row. Both branches follow the same path. They skip when
 * Compose reports nothing changed, then resolve an icon and two strings, then remember a
 * SelectionAction wrapping onChange as the click handler and pass everything to a row composable.
 * The community icon is built from vector path data on first use and kept in GeoUtils.groupsIcon,
 * which every later invocation reads instead of rebuilding.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ComposeComponents
import icons.AppIcons

/**
 * The strings field is the raw text passed to the translate calls of both branches, and onChange
 * is only ever wrapped, never called here.
 */
class SettingsItemContent3(
    private val kind: Int,
    private val onChange: Function1<*, *>,
    private val strings: String,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Any kind other than 0, including negative values, falls to the community branch.
        when (kind) {
            0 -> {
                val icon = AppIcons.killSwitchIcon()
                val title = KillSwitchStrings.translate(strings, "killSwitchTitle")
                val subtitle = KillSwitchStrings.translate(strings, "killSwitchSubtitle")
                // A new click handler is made on the first composition or when onChange is a
                // different instance; it sends SettingsSection.KILL_SWITCH (SelectionAction 14).
                val onClick = remember(onChange) { { (onChange as (Any?) -> Any?)(SettingsSection.KILL_SWITCH); Unit } }
                AppUiHelpers.IconListItem(icon, title, subtitle, onClick)
            }

            else -> {
                // The outlined "Groups" icon
                val icon = Icons.Outlined.Groups
                // The title comes from a composable lookup, while the
                // subtitle is translated from the strings field.
                val title = SettingsComposables.localizedString("our_community")
                val subtitle = CommunityStrings.translate("communitySub", strings)
                // The same remember rule as the kill-switch branch applies, sending
                // SettingsSection.COMMUNITY (SelectionAction 20) for this row.
                val onClick = remember(onChange) { { (onChange as (Any?) -> Any?)(SettingsSection.COMMUNITY); Unit } }
                ComposeComponents.ActionRow(icon, title, subtitle, onClick)
            }
        }
    }
}

/** The community row's subtitle (SettingsItemContent3) by key and language; English for other languages. */
object CommunityStrings {
    private val texts = mapOf(
        "en" to mapOf("communitySub" to "News, questions and help from other users"),
        "ru" to mapOf("communitySub" to "Новости, вопросы и помощь от других пользователей"),
    )

    fun translate(key: String, languageCode: String): String =
        (texts[languageCode.lowercase().take(2)] ?: texts.getValue("en"))[key] ?: key
}
