/*
 * Builds the content of two settings pages as a reusable ColumnScope lambda: a connection-check
 * page and a LAN-sharing page. Each public constructor fills only the fields its page needs and
 * leaves the rest null, tagging the object with a kind. When Compose invokes the object, invoke
 * branches on that kind and unwraps only that page's fields. The connection page reads and renders
 * shared MutableState values for running, last run, report and probes, so it recomposes as those
 * states change. The LAN page renders from a LanSharingSettings snapshot and sends user actions
 * back through the supplied callbacks.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.ConnectionCheckReport
import app.dodo.dalnetro.geo.ProbeResult
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.ui.ThemeColors
import app.network.LanSharingSettings
import app.dodo.dalnetro.settings.ConnectionCheckScreens.CheckStateRow
import app.dodo.dalnetro.settings.ConnectionCheckScreens.localText as formatPlaceholders

/**
 * Page content for two settings pages: the connection check ([kind] 0) and LAN sharing ([kind] 1).
 */
internal class ScanResult private constructor(
    private val kind: Int,
    private val languageFlag: Boolean,
    private val hosts: List<Any>?,
    private val context: Context?,
    private val lastRun: MutableState<String?>?,
    private val running: MutableState<Boolean>?,
    private val report: MutableState<ConnectionCheckReport?>?,
    private val probes: MutableState<List<ProbeResult>>?,
    private val lanSettings: LanSharingSettings?,
    private val language: String?,
    private val onToggle: ((Boolean) -> Unit)?,
    private val onValueClick: ((String) -> Unit)?,
    private val addresses: MutableState<List<String>>?,
    private val onPasswordToggle: ((Boolean) -> Unit)?,
) {

    /**
     * Connection-check constructor: sets kind 0 and leaves every LAN field null, so only the
     * kind-0 branch of invoke may read this object's fields.
     */
    constructor(
        hosts: List<Any>,
        languageFlag: Boolean,
        context: Context,
        lastRun: MutableState<String?>,
        running: MutableState<Boolean>,
        report: MutableState<ConnectionCheckReport?>,
        probes: MutableState<List<ProbeResult>>,
    ) : this(
        kind = 0,
        languageFlag = languageFlag,
        hosts = hosts,
        context = context,
        lastRun = lastRun,
        running = running,
        report = report,
        probes = probes,
        lanSettings = null,
        language = null,
        onToggle = null,
        onValueClick = null,
        addresses = null,
        onPasswordToggle = null,
    )

    /**
     * LAN-sharing constructor: sets kind 1 and nulls the connection-check fields and context. The
     * language string and languageFlag are passed together to every LocalizedStrings.localize
     * call.
     */
    constructor(
        lanSettings: LanSharingSettings,
        language: String,
        languageFlag: Boolean,
        onToggle: (Boolean) -> Unit,
        onValueClick: (String) -> Unit,
        addresses: MutableState<List<String>>,
        onPasswordToggle: (Boolean) -> Unit,
    ) : this(
        kind = 1,
        languageFlag = languageFlag,
        hosts = null,
        context = null,
        lastRun = null,
        running = null,
        report = null,
        probes = null,
        lanSettings = lanSettings,
        language = language,
        onToggle = onToggle,
        onValueClick = onValueClick,
        addresses = addresses,
        onPasswordToggle = onPasswordToggle,
    )

    /**
     * Invoked as the receiver lambda of a Column, so the top-level Spacers, Columns and Rows here
     * stack vertically inside the caller's column. The scope argument is not read directly.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The primary constructor is private and the two public constructors only set 0 or 1, so
        // else always means the LAN page.
        when (kind) {
            0 -> {
                // These non-null assertions cannot fail for objects built by the kind-0
                // constructor, because it fills every field read here.
                val ctx = context!!
                val hosts = hosts!!
                val running = running!!
                val report = report!!
                val probes = probes!!
                val lastRun = lastRun!!

                Column(modifier = SettingsComposables.sectionModifier(Modifier.fillMaxWidth())) {
                    SettingsComposables.styledText(
                        text = formatPlaceholders(ctx, "connection_check_title", emptyMap()),
                        fontSize = 16,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    SettingsComposables.styledText(
                        text = formatPlaceholders(ctx, "connection_check_intro", emptyMap()),
                        fontSize = 13,
                        color = ThemeColors.getPrimaryColor(),
                        lineHeightScale = 1.35f,
                    )

                    // The last-run line appears only after lastRun holds a value, and its spacer
                    // is inside the check so no gap is left when it is absent. The value is passed
                    // to formatPlaceholders under the name time.
                    val lastRunTime = lastRun.value
                    if (lastRunTime != null) {
                        Spacer(modifier = Modifier.height(8.dp))
                        SettingsComposables.styledText(
                            text = formatPlaceholders(ctx, "connection_check_last_run", mapOf("time" to lastRunTime)),
                            fontSize = 12,
                            fontWeight = FontWeight.Normal,
                            color = ThemeColors.getPrimaryColor(),
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    // The button title switches between the running and run keys. enabled is false
                    // while running.value is true, so the button cannot start another run during a
                    // check, and the runningIndicator icon is shown in that state only.
                    SettingsComposables.settingsItem(
                        title = formatPlaceholders(ctx, if (running.value) "connection_check_running" else "connection_check_run", emptyMap()),
                        onClick = remember(hosts, languageFlag) {
                            // The remembered click handler is rebuilt only when hosts or
                            // languageFlag change. On other recompositions the same
                            // ScanResultsHolder instance is kept, along with the state objects it
                            // was given the first time.
                            ScanResultsHolder(hosts, running, report, probes, languageFlag, lastRun)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !running.value,
                        height = 46.dp,
                        iconContent = AppUiHelpers.getPlayIcon(),
                        icon = if (running.value) ConnectionCheckSingletons.runningIndicator else null,
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                // Probe rows come after the section, one per ProbeResult in list order. A spacer
                // goes only before rows after the first, so three probes produce two 10 dp gaps
                // and an empty list renders nothing.
                probes.value.forEachIndexed { i, p ->
                    if (i > 0) Spacer(modifier = Modifier.height(10.dp))
                    // The translate lambda wraps formatPlaceholders with the current context and
                    // is kept across recompositions while ctx stays the same. CheckStateRow
                    // receives it to look up its own strings.
                    val translate = remember(ctx) {
                        { key: String, args: Map<String, String> -> formatPlaceholders(ctx, key, args) }
                    }
                    CheckStateRow(p, translate)
                }

                // report.value is read once into a local, so the null check and the key list below
                // use the same snapshot.
                val rep = report.value
                // The recommendations section is shown only when a report exists and has at least
                // one key. A null report or an empty key list shows nothing, including no spacer.
                if (rep != null && rep.recommendationKeys.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(modifier = SettingsComposables.sectionModifier(Modifier.fillMaxWidth())) {
                        SettingsComposables.styledText(
                            text = formatPlaceholders(ctx, "connection_check_recommendations", emptyMap()),
                            fontSize = 14,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        rep.recommendationKeys.forEach { key ->
                            Row(modifier = Modifier.padding(bottom = 6.dp)) {
                                // The bullet text has a fixed width. The key text next to it has
                                // weight 1f, so it takes the rest of the row and wraps under
                                // itself rather than under the bullet.
                                SettingsComposables.styledText(text = "\u2022 ", fontSize = 13, fontWeight = FontWeight.Normal, color = ThemeColors.getPrimaryColor())
                                SettingsComposables.styledText(
                                    text = formatPlaceholders(ctx, key as String, emptyMap()),
                                    fontSize = 13,
                                    fontWeight = FontWeight.SemiBold,
                                    color = ThemeColors.getPrimaryColor(),
                                    lineHeightScale = 1.35f,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
            }
            else -> {
                // These assertions hold for objects from the LAN constructor, which supplies every
                // one of these fields.
                val lan = lanSettings!!
                val lang = language!!
                val enabledLang = languageFlag
                val onToggle = onToggle!!
                val onAction = onValueClick!!
                val onPassword = onPasswordToggle!!
                val addresses = addresses!!

                // The header is top-aligned, so the icon badge stays level with the first line of
                // the intro text when the text wraps to several lines.
                Row(
                    modifier = SettingsComposables.sectionModifier(Modifier.fillMaxWidth()),
                    verticalAlignment = Alignment.Top,
                ) {
                    SettingsComposables.iconBadge(LanSharingSingletons.headerIcon)
                    Spacer(modifier = Modifier.width(14.dp))
                    SettingsComposables.subtitleText(
                        text = LocalizedStrings.localize(lang, "lanSharingIntro", enabledLang),
                        modifier = Modifier.weight(1f),
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                // The 0.dp argument is passed to sectionModifier for the switch and info-row
                // sections, while the header section uses the default.
                Column(modifier = SettingsComposables.sectionModifier(Modifier.fillMaxWidth(), 0.dp)) {
                    // The switch shows lan.enabled and forwards the user's choice to onToggle. It
                    // does not change lan itself, so the page reflects the new value only when the
                    // caller supplies updated settings.
                    SettingsComposables.switchPreference(
                        title = LocalizedStrings.localize(lang, "lanSharingSwitch", enabledLang),
                        subtitle = LocalizedStrings.localize(lang, "lanSharingNote", enabledLang),
                        checked = lan.enabled,
                        enabled = true,
                        onCheckedChange = onToggle,
                    )
                }

                // The address, port, type and password sections exist only while sharing is
                // enabled. With sharing off, the page ends after the switch.
                if (lan.enabled) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(modifier = SettingsComposables.sectionModifier(Modifier.fillMaxWidth(), 0.dp)) {
                        // With no addresses, one row shows the no-WiFi text and has no click
                        // handler. Otherwise there is one clickable row per address, with dividers
                        // only between rows, so two addresses give one divider.
                        if (addresses.value.isEmpty()) {
                            SettingsIcons.infoRow(
                                title = LocalizedStrings.localize(lang, "lanSharingAddress", enabledLang),
                                subtitle = LocalizedStrings.localize(lang, "lanSharingNoWiFi", enabledLang),
                                onClick = null,
                            )
                        } else {
                            addresses.value.forEachIndexed { i, addr ->
                                if (i > 0) SettingsComposables.divider()
                                SettingsIcons.infoRow(
                                    title = LocalizedStrings.localize(lang, "lanSharingAddress", enabledLang),
                                    subtitle = addr,
                                    onClick = onAction,
                                )
                            }
                        }
                        // The port row always follows the address rows with a divider, whether or
                        // not any address exists. It shows lan.port in decimal form.
                        SettingsComposables.divider()
                        SettingsIcons.infoRow(
                            title = LocalizedStrings.localize(lang, "lanSharingPort", enabledLang),
                            subtitle = lan.port.toString(),
                            onClick = onAction,
                        )
                        SettingsComposables.divider()
                        // The type row shows a localized fixed value and is not clickable, unlike
                        // the address, port and credential rows.
                        SettingsIcons.infoRow(
                            title = LocalizedStrings.localize(lang, "lanSharingType", enabledLang),
                            subtitle = LocalizedStrings.localize(lang, "lanSharingTypeValue", enabledLang),
                            onClick = null,
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    Column(modifier = SettingsComposables.sectionModifier(Modifier.fillMaxWidth(), 0.dp)) {
                        // The password switch reflects lan.requiresPassword and reports changes
                        // through onPasswordToggle. Like the main switch, it changes nothing
                        // locally.
                        SettingsComposables.switchPreference(
                            title = LocalizedStrings.localize(lang, "lanSharingPassword", enabledLang),
                            subtitle = LocalizedStrings.localize(lang, "lanSharingPasswordSub", enabledLang),
                            checked = lan.requiresPassword,
                            enabled = true,
                            onCheckedChange = onPassword,
                        )
                        // The login and password rows appear only while a password is required.
                        // They show lan.user and lan.password as plain subtitles and route clicks
                        // to the same onValueClick callback as the address and port rows.
                        if (lan.requiresPassword) {
                            SettingsComposables.divider()
                            SettingsIcons.infoRow(
                                title = LocalizedStrings.localize(lang, "lanSharingLogin", enabledLang),
                                subtitle = lan.user,
                                onClick = onAction,
                            )
                            SettingsComposables.divider()
                            SettingsIcons.infoRow(
                                title = LocalizedStrings.localize(lang, "lanSharingPass", enabledLang),
                                subtitle = lan.password,
                                onClick = onAction,
                            )
                        }
                    }
                }
            }
        }
    }
}
