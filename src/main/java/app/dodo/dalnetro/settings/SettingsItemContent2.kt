/*
 * Draws one settings row inside a lazy list item, choosing the icon, texts and interaction by an
 * integer variant. Variants 0 to 2 show a row with a trailing switch and a click handler, both
 * built from the same callback and checked state. Variant 3 shows a row without a switch whose
 * subtitle text depends on the state. Any other value draws a switch row for the assistant
 * setting. Each variant takes its texts from a different lookup, always keyed by language.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.OfflineBolt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dodo.dalnetro.geo.GeoComponents
import app.dodo.dalnetro.home.HomeAction
import app.dodo.dalnetro.ui.LocalizedStrings2 as LocalStrings
import app.dodo.dalnetro.ui.LocalizedStrings as LocalizedStrings2
import app.dodo.dalnetro.ui.SwitchRows
import icons.FailoverIcons
import icons.LanSharingIcons
import actions.LocalizedTextCatalog as Translations

/** Renders one toggleable settings row, chosen by [variant], inside a lazy list item. */
class SettingsItemContent2(
    val language: String,
    val onToggle: (Boolean) -> Unit,
    val checked: Boolean,
    val variant: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only variant selects the branch; every branch reads the same language, checked and
        // onToggle.
        when (variant) {
            0 -> {
                val icon = FailoverIcons.icon()
                val title = LocalStrings.translate(language, "failoverTitle")
                val subtitle = LocalStrings.translate(language, "failoverSub")
                val switchContent = ToggleSwitchContent(0, onToggle, checked)
                // remember is keyed on both onToggle and checked, so the click handler is rebuilt
                // when the state flips and never holds an old checked value, while the switch
                // content is recreated on every recomposition. In each switch branch ToggleAction
                // gets an index one higher than ToggleSwitchContent, here 1 against 0.
                val onClick = remember(onToggle, checked) { ToggleAction(1, onToggle, checked) }
                GeoComponents.SettingsRow(
                    icon,
                    title,
                    subtitle,
                    trailing = { switchContent() },
                    onClick = onClick,
                )
            }
            1 -> {
                val icon = Icons.Rounded.OfflineBolt
                val title = LocalizedStrings2.translate(language, "autoConnectSettingTitle")
                val subtitle = LocalizedStrings2.translate(language, "autoConnectSettingSub")
                val switchContent = ToggleSwitchContent(1, onToggle, checked)
                // Same pattern as variant 0, with index 1 for the switch content and 2 for the
                // click action.
                val onClick = remember(onToggle, checked) { ToggleAction(2, onToggle, checked) }
                GeoComponents.SettingsRow(
                    icon,
                    title,
                    subtitle,
                    trailing = { switchContent() },
                    onClick = onClick,
                )
            }
            2 -> {
                val icon = Icons.AutoMirrored.Rounded.DirectionsRun
                val title = LocalizedStrings2.translate(language, "autoConnectFastestTitle")
                val subtitle = LocalizedStrings2.translate(language, "autoConnectFastestSub")
                val switchContent = ToggleSwitchContent(2, onToggle, checked)
                // Same pattern again, with indices 2 and 3.
                val onClick = remember(onToggle, checked) { ToggleAction(3, onToggle, checked) }
                GeoComponents.SettingsRow(
                    icon,
                    title,
                    subtitle,
                    trailing = { switchContent() },
                    onClick = onClick,
                )
            }
            3 -> {
                val icon = LanSharingIcons.icon()
                val title = SettingsStrings.translate(language, "lanSharingTitle")
                val subtitle = ToggleStrings.localize(language, "lanSharingSub", checked)
                // Only onToggle keys this remember because HomeAction takes no checked value; the
                // state reaches this row only through the subtitle text.
                val onClick = remember(onToggle) { HomeAction(16, onToggle) }
                GeoComponents.SettingsRow(
                    icon,
                    title,
                    subtitle,
                    onClick = onClick,
                )
            }
            else -> {
                // Reached with variant 4 from the settings list, and by any value outside 0 to 3.
                // Here the switch itself gets onToggle as its change callback, with no separate
                // click handler.
                SwitchRows.SwitchRow(
                    GeoComponents.assistantIcon(),
                    Translations.translate(language, "assistantSettingTitle"),
                    Translations.translate(language, "assistantSettingSub"),
                    checked,
                    onCheckedChange = onToggle,
                )
            }
        }
    }

    /**
     * Reorders the arguments for the primary constructor, so call sites can pass checked before
     * onToggle, as in SettingsItemContent2(language, assistantEnabled, onAssistantToggle, 4).
     */
    constructor(language: String, checked: Boolean, onToggle: (Boolean) -> Unit, variant: Int) :
        this(language, onToggle, checked, variant)
}
