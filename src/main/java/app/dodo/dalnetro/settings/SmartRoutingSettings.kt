/*
 * Builds the smart routing settings screen in one composable body, in this order: a header card, a
 * switch for ruEverythingDirect, a default-mode card, a switch for the loaded service profile, a
 * manual-rules card with one row per RoutingMode, a switch for cnDirect and a closing hint card.
 * SmartRoutingSettings holds the profile data and state holders that invoke reads and hands to
 * callbacks; invoke emits everything in a fixed order inside the caller's column. The switches
 * store through RoutingPrefWriter, the default mode through ManualGlobalProxyToggle and the
 * profile switch under "smart_routing_provider_enabled", all where SmartRouting reads them when
 * the next connection builds its routing.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallSplit
import androidx.compose.material.icons.automirrored.rounded.Rule
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.geo.UiUtils
import app.dodo.dalnetro.ui.ThemeColors
import app.routing.SmartRouting
import app.routing.SmartRoutingProfile
import app.storage.PrefsEditor

/**
 * profileSource is captured by every callback and passed to resolveManualRules. profile decides
 * whether the profile switch has a name, content and a usable state. The state holders are read
 * for the switch values and captured by the callbacks; selectedTab counts profile and rule
 * changes, and ruleMode holds the mode whose rules are being edited.
 */
internal class SmartRoutingSettings(
    val profileSource: SmartRouting,
    val profile: SmartRoutingProfile?,
    val enabled: Boolean,
    val ruEverythingDirect: MutableState<Boolean>,
    val routeMode: MutableState<Boolean>,
    val selectedTab: MutableIntState,
    val ruleMode: MutableState<Any?>,
    val cnDirect: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Header column: title and description.
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth())) {
            SettingsComposables.styledText(SettingsComposables.translateText("smart_routing_title"), 16, FontWeight.Medium)
            SettingsComposables.styledText(
                SettingsComposables.localizedText(
                    "\u0413\u0438\u0431\u043a\u0438\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u0430 DIRECT, PROXY \u0438 BLOCK \u0438\u0437 \u043a\u043b\u044e\u0447\u0430, QR/deeplink \u0438\u043b\u0438 \u0440\u0443\u0447\u043d\u043e\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430. \u041f\u043e\u0441\u043b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c.",
                    "Flexible DIRECT, PROXY, and BLOCK rules from your key, QR/deeplink, or manual lists. Reconnect after changes.",
                ), 13, null, ThemeColors.getTextColor(), 1.35f,
            )
        }
        // The switch mirrors the Boolean held in ruEverythingDirect; RoutingPrefWriter tab 0 sets
        // the four ru keys together.
        UiUtils.switchRow(Icons.Rounded.Public, SettingsComposables.translateText("smart_routing_ru_everything_direct"),
            SettingsComposables.translateText("smart_routing_ru_everything_direct_sub"), ruEverythingDirect.value,
            onCheckedChange = RoutingPrefWriter(profileSource, ruEverythingDirect, 0))
        // Default mode: everything through the server (ManualGlobalProxyToggle kind 0) or only
        // the chosen rules (kind 1), the pair of cards PageContentLambda kind 6 draws.
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth(), 0.dp)) {
            SettingsComposables.styledText(SettingsComposables.localizedText(
                "\u0420\u0435\u0436\u0438\u043c \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e", "Default mode"), 15, FontWeight.Medium)
            val global = ManualGlobalProxyToggle(profileSource, routeMode, 0)
            val rulesOnly = ManualGlobalProxyToggle(profileSource, routeMode, 1)
            SettingsComposables.optionRow(SettingsComposables.localized("\u0412\u0441\u0451 \u0447\u0435\u0440\u0435\u0437 \u0441\u0435\u0440\u0432\u0435\u0440", "Global proxy"),
                routeMode.value, true) { global() }
            SettingsComposables.optionRow(SettingsComposables.localized("\u0422\u043e\u043b\u044c\u043a\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0435", "Rules only"),
                !routeMode.value) { rulesOnly() }
        }
        val currentProfile = profile
        // An empty or whitespace-only name is handled like a missing profile.
        val profileName = if (currentProfile == null || currentProfile.name.trim().length <= 0) null else currentProfile.name
        val name = profileName ?: SettingsComposables.localizedText(
            "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0441\u0435\u0440\u0432\u0438\u0441\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d",
            "No service profile loaded",
        )
        // The subtitle depends only on whether a profile exists.
        val subtitle = if (currentProfile == null) {
            SettingsComposables.localizedText("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u0438\u0437 routing-\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043a\u0430 \u043a\u043b\u044e\u0447\u0430 \u0438\u043b\u0438 dodoapp://routing/onadd \u0441\u0441\u044b\u043b\u043a\u0438.",
                "A profile appears automatically from the key's routing headers or dodoapp://routing/onadd links.")
        } else {
            SettingsComposables.localizedText("\u041f\u0440\u0438\u043c\u0435\u043d\u044f\u0442\u044c DIRECT/PROXY/BLOCK \u043f\u0440\u0430\u0432\u0438\u043b\u0430, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0441\u0435\u0440\u0432\u0438\u0441 \u043f\u0435\u0440\u0435\u0434\u0430\u0451\u0442 \u0432 \u043a\u043b\u044e\u0447\u0435.",
                "Apply DIRECT/PROXY/BLOCK rules supplied by the service with the key.")
        }
        // With no profile the row gets no content. Otherwise SettingsLambda kind 2 supplies it: the
        // remove-profile button, whose click (SmartRoutingLambda arity 0) clears the stored profile,
        // turns the provider switch off and counts the change in selectedTab.
        val profileContent: (@Composable () -> Unit)? = if (currentProfile == null) null else { {
            SettingsComposables.actionButton(SettingsComposables.localizedText(
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c", "Remove profile"), {
                val editor = profileSource.store.prefs.edit()
                val batch = PrefsEditor(editor)
                batch.putString("smart_routing_provider_profile_json", null)
                batch.putBool("smart_routing_provider_enabled", false)
                editor.apply()
                selectedTab.intValue += 1
            }, icon = Icons.Rounded.DeleteOutline)
        } }
        // checked needs both the enabled flag and a profile, while the switch is usable with a
        // profile only. A change is stored and counted in selectedTab (DispatchLambda kind 27).
        UiUtils.switchRow(Icons.Rounded.Hub, name, subtitle, enabled && currentProfile != null, currentProfile != null, profileContent) { on ->
            val editor = profileSource.store.prefs.edit()
            PrefsEditor(editor).putBool("smart_routing_provider_enabled", on)
            editor.apply()
            selectedTab.intValue += 1
        }
        // Manual rules column.
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth(), 0.dp)) {
            Row(Modifier.padding(16.dp, 14.dp, 16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                SettingsComposables.iconBadge(Icons.AutoMirrored.Rounded.Rule)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    SettingsComposables.styledText(SettingsComposables.localizedText(
                        "\u0420\u0443\u0447\u043d\u044b\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u0430",
                        "Manual rules"), 15, FontWeight.Medium)
                    SettingsComposables.styledText(SettingsComposables.localizedText(
                        "\u0414\u043e\u043c\u0435\u043d\u044b, geosite, CIDR \u0438 geoip \u043f\u043e \u043e\u0434\u043d\u043e\u043c\u0443 \u043d\u0430 \u0441\u0442\u0440\u043e\u043a\u0443.",
                        "Domains, geosite, CIDR, and geoip, one per line."), 12, null, ThemeColors.mutedTextColor())
                }
            }
            // Rules summary per routing mode, recomputed when the tab state changes.
            // associateWith keeps RoutingMode.entries order and holds one Pair per constant, with
            // resolveManualRules supplying the label and subtitle for each mode from profileSource.
            val rulesByMode = remember(selectedTab.intValue) {
                RoutingMode.entries.associateWith { routingMode -> UiUtils.resolveManualRules(profileSource, routingMode) }
            }
            // index decides whether a divider comes first. With three modes, dividers are drawn before
            // index 1 and index 2, giving two dividers between three rows and none at the top.
            RoutingMode.entries.forEachIndexed { index, routingMode ->
                if (index > 0) {
                    SettingsComposables.divider()
                }
                val (modeLabel, modeSubtitle) = rulesByMode.getValue(routingMode)
                // Ordinals 0, 1 and 2 each get an icon and a description.
                val (modeIcon, modeDescription) = when (routingMode) {
                    RoutingMode.DIRECT -> Pair(Icons.AutoMirrored.Rounded.CallSplit, SettingsComposables.localizedText(
                        "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e, \u0431\u0435\u0437 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
                        "Open directly, outside the connection"))
                    RoutingMode.PROXY -> Pair(Icons.Rounded.VpnLock, SettingsComposables.localizedText(
                        "\u0412\u0441\u0435\u0433\u0434\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0447\u0435\u0440\u0435\u0437 \u0441\u0435\u0440\u0432\u0435\u0440",
                        "Always send through the server"))
                    // The block icon comes from SettingsIcons.blockIcon().
                    RoutingMode.BLOCK -> Pair(SettingsIcons.blockIcon(), SettingsComposables.localizedText(
                        "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0434\u043e\u043c\u0435\u043d\u044b \u0438\u043b\u0438 IP",
                        "Block domains or IPs"))
                }
                // The enum constant's name and the description chosen above are the row's texts;
                // the resolved rule lists go into SummaryRowContent (their line count). A click
                // puts the row's mode into ruleMode, which opens its editor.
                SettingsComposables.settingsRow(
                    routingMode.name,
                    TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    modeDescription,
                    { Icon(modeIcon, null) },
                    { SummaryRowContent(modeLabel, 0, modeSubtitle).invoke() },
                ) { ruleMode.value = routingMode }
            }
            Spacer(Modifier.height(6.dp))
        }
        // Like ruEverythingDirect, RoutingPrefWriter tab 1 stores the cn key.
        UiUtils.switchRow(Icons.Rounded.TravelExplore, SettingsComposables.translateText("smart_routing_cn_direct"),
            SettingsComposables.translateText("smart_routing_cn_direct_sub"), cnDirect.value,
            onCheckedChange = RoutingPrefWriter(profileSource, cnDirect, 1))
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth())) {
            SettingsComposables.styledText(SettingsComposables.translateText("smart_routing_hint"), 13, null, ThemeColors.getTextColor(), 1.35f)
        }
    }
}

/**
 * The smart routing page (HomeRoute.ROUTING, opened by SettingsSection.ROUTING): SmartRoutingSettings
 * under the top bar, its state holders read from the stored settings; the profile and its switch
 * are read again after each profile change (selectedTab counts them), and the manual rules editor
 * opens over it for the mode in ruleMode.
 */
@Composable
internal fun SmartRoutingScreen(onBack: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val routing = androidx.compose.runtime.remember { SmartRouting(app.storage.FlutterPrefs(context, 0)) }
    val store = routing.store
    val ruEverythingDirect = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(routing.isRussiaDirect()) }
    val routeMode = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(store.getBool("smart_routing_manual_global_proxy") ?: true) }
    val cnDirect = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(store.getBool("smart_routing_cn_direct") ?: false) }
    val selectedTab = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val ruleMode = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Any?>(null) }
    val profile = androidx.compose.runtime.remember(selectedTab.intValue) { routing.loadProfile() }
    val enabled = androidx.compose.runtime.remember(selectedTab.intValue) { store.getBool("smart_routing_provider_enabled") == true }
    app.dodo.dalnetro.geo.SettingsScaffold(SettingsComposables.translateText("smart_routing_title"), onBack) {
        SmartRoutingSettings(routing, profile, enabled, ruEverythingDirect, routeMode, selectedTab, ruleMode, cnDirect).invoke(this)
    }
    // The editor of the mode a rules row put into ruleMode. Saving stores both lists under the
    // mode's keys, clears ruleMode and counts the change in selectedTab, so the card's summary
    // is read again (the save lambda of actions2.ComposeLambda kind 6).
    val mode = ruleMode.value as? RoutingMode
    if (mode != null) {
        val (sites, ip) = UiUtils.resolveManualRules(routing, mode)
        UiUtils.ManualRulesDialog(mode.name, sites, ip, { ruleMode.value = null }) { newSites, newIp ->
            val (sitesKey, ipKey) = UiUtils.manualRuleKeys(mode)
            val editor = store.prefs.edit()
            PrefsEditor(editor).putString(sitesKey, newSites)
            PrefsEditor(editor).putString(ipKey, newIp)
            editor.apply()
            ruleMode.value = null
            selectedTab.intValue += 1
        }
    }
}
