/*
 * Small settings helpers: texts by key, the settings switch row with an icon, line counting for
 * the rule summaries, the manual routing rules (their stored lists and their editor), and the
 * edit/copy/add icons (stock Material icons).
 */
package app.dodo.dalnetro.geo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.settings.RoutingMode
import app.dodo.dalnetro.ui.SwitchRow
import app.dodo.dalnetro.ui.SwitchRowContent
import app.dodo.dalnetro.ui.Texts
import app.routing.SmartRouting

object UiUtils {
    /** The text for key in the screen's language (SettingsComposables' table). */
    @Composable
    @JvmStatic
    fun stringByKey(key: String): String = SettingsComposables.translateText(key)

    /**
     * The settings row with an icon, title, subtitle and a switch; content, when given, is drawn
     * under the row in the same card (the smart routing page's remove-profile button).
     */
    @Composable
    @JvmStatic
    fun switchRow(icon: ImageVector, title: String, subtitle: String?, checked: Boolean, enabled: Boolean = true,
                  content: (@Composable () -> Unit)? = null, onCheckedChange: (Boolean) -> Unit) {
        if (content == null) {
            SwitchRow(icon, title, subtitle.orEmpty(), checked, enabled, onCheckedChange)
            return
        }
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth(), 0.dp)) {
            SwitchRowContent(icon, title, subtitle.orEmpty(), checked, enabled, onCheckedChange)
            Box(Modifier.padding(16.dp, 0.dp, 16.dp, 14.dp)) { content() }
        }
    }

    /** Lines holding more than whitespace, e.g. "a\n\n b\n" gives 2. */
    @JvmStatic
    fun countNonBlankLines(text: String): Int = text.lines().count { it.isNotBlank() }

    /**
     * The stored keys of a mode's site list and IP list, where SmartRouting.buildRoutingConfig
     * reads them: DIRECT gives smart_routing_manual_direct_sites and _ip, PROXY and BLOCK the same
     * with proxy and block.
     */
    @JvmStatic
    fun manualRuleKeys(mode: RoutingMode): Pair<String, String> = when (mode) {
        RoutingMode.DIRECT -> Pair("smart_routing_manual_direct_sites", "smart_routing_manual_direct_ip")
        RoutingMode.PROXY -> Pair("smart_routing_manual_proxy_sites", "smart_routing_manual_proxy_ip")
        RoutingMode.BLOCK -> Pair("smart_routing_manual_block_sites", "smart_routing_manual_block_ip")
    }

    /** A mode's stored site list and IP list, each "" while unset (the rules card's summary). */
    @JvmStatic
    internal fun resolveManualRules(profile: SmartRouting, mode: RoutingMode): Pair<String, String> {
        val (sitesKey, ipKey) = manualRuleKeys(mode)
        return Pair(profile.store.getString(sitesKey) ?: "", profile.store.getString(ipKey) ?: "")
    }

    /**
     * The editor of one mode's manual rules: the site list and the IP list, one entry per line.
     * Save hands both texts to onSave; dismissing keeps the stored lists.
     */
    @Composable
    @JvmStatic
    fun ManualRulesDialog(title: String, sites: String, ip: String, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
        var sitesText by remember { mutableStateOf(sites) }
        var ipText by remember { mutableStateOf(ip) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SettingsComposables.textInputField(sitesText, { sitesText = it },
                        label = SettingsComposables.localizedText("\u0414\u043e\u043c\u0435\u043d\u044b \u0438 geosite", "Domains and geosite"), singleLine = false)
                    SettingsComposables.textInputField(ipText, { ipText = it },
                        label = SettingsComposables.localizedText("CIDR \u0438 geoip", "CIDR and geoip"), singleLine = false)
                }
            },
            confirmButton = { TextButton(onClick = { onSave(sitesText, ipText) }) { Text(SettingsComposables.translateText("save")) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(Texts.get(SettingsComposables.currentLanguage(), "cancel")) } },
        )
    }

    @JvmStatic fun roundedAddIcon(): ImageVector = Icons.Rounded.Add
    @JvmStatic fun editIcon(): ImageVector = Icons.Rounded.Edit
    @JvmStatic fun copyIcon(): ImageVector = Icons.Rounded.ContentCopy
    @JvmStatic fun contentCopyIcon(): ImageVector = Icons.Rounded.ContentCopy
}
