/*
 * Draws a settings panel for a key as a column of cards. The first card holds an intro text, a
 * default switch and a footer. The second card holds a clickable row that shows the chosen
 * endpoint's name or a prompt and opens a menu of items. When an endpoint is set, it also shows
 * that endpoint's status and, if it is valid, a per-key switch, privacy text and optional refresh
 * and stories chips. Loading and error cards follow when their flags are set. Every visible string
 * comes from BrandingStrings.localize with keyPrefix and a fixed suffix, and the callbacks close
 * over onToggleChange, toggleState, the endpoint and the n0_2 holders.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors
import app.dodo.dalnetro.ui.dodoGlassCard
import app.layout.AppEndpoint
import app.layout.BlockManager
import app.layout.BrandingStrings
import app.layout.ConnectionState
// The content settings store the page hands in (the other version's CacheStore with these members)
import subscriptions.NetworkSwitchManager as CacheStore

/**
 * All inputs are fixed at construction, so each run of invoke draws from this one snapshot.
 * isChecked drives the menu's open state and is read here, while storySelection and storyBinding
 * are only handed on to the menu content and the stories action.
 */
class SettingsKeyContent(
    val showLoading: Boolean,
    val showError: Boolean,
    val isEnabled: Boolean,
    val toggleState: CacheStore,
    val onToggleChange: BlockManager,
    val keyPrefix: String,
    val keyState: AppEndpoint?,
    val status: ConnectionState,
    val privacyEnabled: Boolean,
    val storiesEnabled: Boolean,
    val isChecked: MutableState<Boolean>,
    val items: List<AppEndpoint>,
    val storySelection: MutableState<String>,
    val storyBinding: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        val modifier = Modifier
        val fillWidth = Modifier.fillMaxWidth()
        // Every card (outer, key, loading and error) is built from glassCard over the same
        // fillWidth element, so they share one look.
        Column(fillWidth.dodoGlassCard()) {
            SettingsComposables.subtitleText(BrandingStrings.localize(keyPrefix, "intro"), fontSize = 14)
            val storeEnabled = BrandingStrings.localize(keyPrefix, "defaultToggle")
            // The switch reads toggleState.enabled afresh on every run of invoke, so whether it can
            // be used follows whatever toggleState holds at that moment.
            val sharedEnabled = toggleState.enabled
            // The default choice goes to the store (SubscriptionCallbacks kind 3 of the other
            // version hands it to the store's task).
            SettingsComposables.switchPreference(storeEnabled, null, isEnabled, sharedEnabled, Modifier.padding(PaddingValues(0.dp))) {
                toggleState.changeDefault(it)
            }
            Text(BrandingStrings.localize(keyPrefix, "defaultFooter"), color = ThemeColors.getTextColor(), fontSize = 12.sp)
        }
        // This p(true) pairs with the Z() that opened the outer card; the key card, the clickable
        // row and the loading row each end with their own p(true).
        Spacer(modifier.height(16.dp))

        // Key selection column node
        Column(fillWidth.dodoGlassCard()) {
            SettingsComposables.sectionLabel(BrandingStrings.localize(keyPrefix, "key"), 14, FontWeight.SemiBold, ThemeColors.getTextColor())
            Spacer(modifier.height(6.dp))

            // The clickable row gets toggleState.enabled as its enabled flag, so with the shared
            // toggle off the key menu cannot be opened from this row.
            val toggleInputEnabled = toggleState.enabled
            // Only the sentinel check guards this StateResetAction, because isChecked is a holder
            // rather than a changing value; the selector 4 here and 5 for the dismiss action give
            // two actions on the same holder.
            @Suppress("UNCHECKED_CAST")
            val stateSignal = remember { StateResetAction(isChecked, 4) } as () -> Unit

            // Clickable row that opens the key menu
            Row(fillWidth.clickable(toggleInputEnabled, onClick = stateSignal).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The "selectKey" label sits at the start of the row, before the gap and the weighted
                // caption.
                Text(BrandingStrings.localize(keyPrefix, "selectKey"), color = ThemeColors.getBackgroundColor(), fontSize = 15.sp, softWrap = false, maxLines = 1)
                Spacer(modifier.width(12.dp))

                val targetEndpoint = keyState
                // The caption is the endpoint's name, or the localized "choose" prompt when keyState is
                // null; for example, with no endpoint chosen the row reads the string for keyPrefix plus
                // "choose".
                val captionText = targetEndpoint?.name ?: BrandingStrings.localize(keyPrefix, "choose")
                // The caption uses the error color whether or not an endpoint is set.
                val capColor = ThemeColors.getErrorColor()
                // A weight of 1.0 with fill set makes the caption take all the row width left after the
                // label and the gap.
                Text(captionText, Modifier.weight(1.0f, true), color = capColor, fontSize = 15.sp, textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)

                // The menu's open state is read from isChecked.value on every run.
                val expanded = isChecked.value
                // The same isChecked holder goes to the dismiss action and to the menu's item content,
                // along with items, keyPrefix and storySelection.
                @Suppress("UNCHECKED_CAST")
                val onDismiss = remember { StateResetAction(isChecked, 5) } as () -> Unit
                // The menu's entries (ScreenSectionLambda): one per key; a choice selects it and closes the menu.
                DropdownMenu(expanded, onDismiss) {
                    items.forEach { item ->
                        DropdownMenuItem(text = { Text(item.name) }, onClick = {
                            storySelection.value = item.id
                            isChecked.value = false
                        })
                    }
                }
            }

            // Key status and per-key options
            // Status and per-key options appear only when an endpoint is set; with keyState null the
            // key card ends after the clickable row.
            val targetEndpoint = keyState
            if (targetEndpoint != null) {
                // The string key is built from the enum name: with status ConnectionState.loading it
                // reads keyPrefix plus "status.loading".
                Text(BrandingStrings.localize(keyPrefix, "status." + status.name), color = ThemeColors.getTextColor(), fontSize = 14.sp)
                Spacer(modifier.height(8.dp))

                // An endpoint whose isValid() returns false shows only the "notOffered" note, with no
                // switch and no chips.
                if (!targetEndpoint.isValid()) {
                    Text(BrandingStrings.localize(keyPrefix, "notOffered"), color = ThemeColors.getBackgroundColor(), fontSize = 12.sp)
                } else {
                    val labelToggle = BrandingStrings.localize(keyPrefix, "keyToggle")
                    val checkedToggle = toggleState.enabled
                    // Choosing a different endpoint yields a DispatchLambda (kind 26) bound to that
                    // endpoint: the key's choice is written on the BlockManager's executor.
                    val callbackToggle = { enabled: Boolean ->
                        BlockManager.runOnExecutor(SubscriptionReportToggle(enabled, toggleState, targetEndpoint))
                    }

                    // The per-key switch takes privacyEnabled in the place where the default switch
                    // took isEnabled, while whether it can be used again comes from toggleState.enabled.
                    SettingsComposables.switchPreference(labelToggle, null, privacyEnabled, checkedToggle, Modifier, callbackToggle)

                    Text(BrandingStrings.localize(keyPrefix, "privacy"), color = ThemeColors.getTextColor(), fontSize = 12.sp)

                    // The refresh and stories chips appear only when privacyEnabled is true; the
                    // privacy text above them always shows for a valid endpoint.
                    if (privacyEnabled) {
                        Spacer(modifier.height(12.dp))

                        val refreshTxt = BrandingStrings.localize(keyPrefix, "refresh")
                        val clockRefresh = ExportStringAction(onToggleChange, toggleState, targetEndpoint)

                        // The chip is enabled only when status is not loading and the shared toggle is
                        // on; for example, with status loading it stays disabled even with the toggle
                        // on.
                        SettingsComposables.chipButton(
                            refreshTxt,
                            { clockRefresh.invoke() },
                            enabled = status != ConnectionState.loading && toggleState.enabled,
                        )

                        if (storiesEnabled) {
                            Spacer(modifier.height(8.dp))

                            val storiesTxt = BrandingStrings.localize(keyPrefix, "stories")
                            // The stories action (ActionRunner4 kind 27) opens the endpoint's stories
                            // through storyBinding, the holder the story viewer reads.
                            val clockStory = { storyBinding.value = targetEndpoint.id }

                            // The stories chip is disabled whenever showLoading is true, whatever the
                            // connection status.
                            SettingsComposables.chipButton(
                                storiesTxt,
                                clockStory,
                                enabled = !showLoading,
                            )
                        }
                    }
                }
            }
        }

        // Loading row
        // The loading card is built as a row holding an 18-unit indicator, a gap and the "loading"
        // text.
        if (showLoading) {
            Spacer(modifier.height(16.dp))
            Row(fillWidth.dodoGlassCard(), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), ThemeColors.getTextColor(), 2.dp)
                Spacer(modifier.width(10.dp))
                Text(BrandingStrings.localize(keyPrefix, "loading"), color = ThemeColors.getBackgroundColor(), fontSize = 14.sp)
            }
        }

        // The error card is a single glassCard-styled text in ThemeColors.redColor and can appear
        // together with the loading card.
        if (showError) {
            Spacer(modifier.height(16.dp))

            val errTxt = BrandingStrings.localize(keyPrefix, "error")
            val errCol = ThemeColors.redColor
            val errModifer = fillWidth.dodoGlassCard()

            Text(errTxt, errModifer, color = errCol, fontSize = 14.sp)
        }
    }

}
