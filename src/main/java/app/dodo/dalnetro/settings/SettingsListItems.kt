/*
 * The fixed items of the settings list (SettingsListContent2): section headers, the gaps above
 * them and the dividers between the row groups. Each is an item content, so the list passes it
 * straight to LazyListScope.item.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.R
import app.dodo.dalnetro.ui.PlaceholderBar
import app.dodo.dalnetro.ui.SectionHeader

object SettingsListItems {
    private fun header(id: Int): @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(12.dp)); androidx.compose.foundation.layout.Box(Modifier.padding(horizontal = 16.dp)) { SectionHeader(stringResource(id)) } }

    private fun gap(height: Int): @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(height.dp)) }

    private val divider: @Composable LazyItemScope.() -> Unit = { PlaceholderBar() }

    val headerSpacer = gap(8)
    val generalHeader = header(R.string.settings_header_general)
    val generalDivider = divider
    val networkSpacer = gap(8)
    val networkHeader = header(R.string.settings_header_network)
    val networkDivider = divider
    val privacySpacer = gap(8)
    val privacyHeader = header(R.string.settings_header_privacy)
    val connectionHeader = header(R.string.settings_header_connection)
    val assistantHeader = header(R.string.settings_header_assistant)
    val aboutHeader = header(R.string.settings_header_about)
    val aboutDivider = divider
    val supportDivider = divider
    // The section under it holds the community row (SettingsItemContent3 kind 1)
    val languageHeader = header(R.string.settings_header_community)
    val debugHeader = header(R.string.settings_header_debug)
}
