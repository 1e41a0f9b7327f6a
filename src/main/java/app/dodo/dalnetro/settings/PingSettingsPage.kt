/*
 * Builds the ping settings page as a Compose layout from values and callbacks the caller passes
 * in. The page shows an intro, a toggle for loading, a radio list of ping modes, an editable test
 * URL with a save button, a timeout slider and a closing explanation. Every committed change goes
 * out through onModeSelected as a copy of selectedMode with one field replaced, so the caller owns
 * the saved settings and must pass a new selectedMode for the page to show the change. The text in
 * urlState, the error in protocolState and the live slider value in timeoutState are shared state,
 * written here and read on recomposition.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.AddressTextField
import app.dodo.dalnetro.geo.AppText
import app.dodo.dalnetro.geo.RoundCheckboxRow
import app.dodo.dalnetro.geo.SettingsSlider
import app.dodo.dalnetro.geo.TextSectionButton
import app.dodo.dalnetro.geo.localized
import app.dodo.dalnetro.geo.sectionPadding
import app.dodo.dalnetro.home.HomeSheetContent
import app.dodo.dalnetro.ui.AccentColor
import app.dodo.dalnetro.ui.SecondaryTextColor
import app.dodo.dalnetro.ui.stringFor
import app.dodo.dalnetro.ui.translate
import kotlin.math.roundToInt
import ping.PingMode
import ping2.PingSettings
import ping2.PingStrings

/** Content of the ping settings page. */
class PingSettingsPage(
    val localeTag: String,
    val loadEnabled: Boolean,
    val onLoadChanged: (Boolean) -> Unit,
    val selectedMode: PingSettings,
    val onModeSelected: (PingSettings) -> Unit,
    val urlState: MutableState<String>,
    val urlUsed: Boolean,
    val timeoutState: MutableFloatState,
    val protocolState: MutableState<String>,
    val ping: String
) {
    /**
     * Emits the page's sections in order into the caller's column. FlowRow needs the opt-in, and
     * Modifier.weight inside the rows comes from RowScope.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The intro uses translate with a locale key. Most labels further down use inline
        // localized Russian and English pairs instead.
        Box(modifier = Modifier.fillMaxWidth().sectionPadding()) {
            AppText(
                translate(
                    localeTag,
                    "pingSettingsIntro"
                ),
                13,
                FontWeight.Normal,
                SecondaryTextColor,
                1.4f,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth().sectionPadding(0.dp),
        ) {
            // Only shows loadEnabled and reports toggles through onLoadChanged. The checkbox stays
            // as it is until the caller passes a new loadEnabled. Its column uses
            // sectionPadding(0.dp) rather than the default padding the other sections use.
            RoundCheckboxRow(
                stringFor(localeTag, "pingBarsTitle"),
                stringFor(localeTag, "pingBarsSub"),
                loadEnabled,
                true,
                onCheckedChange = onLoadChanged,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth().sectionPadding(),
        ) {
            AppText(
                localized("Способ проверки", "Test method"),
                18,
                FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Builds one radio row for every PingMode entry, so a new enum value must also get a
            // branch in the when below, or the code will not compile.
            for (pingMode in PingMode.entries) {
                // Title and description shown for each ping mode
                val (label, description) = when (pingMode) {
                    // SMART is the only mode whose texts come from PingStrings by locale key.
                    // Every other mode pairs a fixed title with an inline localized description.
                    PingMode.SMART -> PingStrings.localize(
                        localeTag,
                        "pingMode_smart"
                    ) to PingStrings.localize(localeTag, "pingModeDescription_smart")

                    PingMode.TCP -> "TCP" to localized(
                        "Время TCP-соединения без пересчёта. Некоторые серверы (балансировщики, сложные маршруты, серверы на UDP) проверяются через HTTP.",
                        "Raw TCP connection time. Some servers (balancers, complex routes, UDP-based ones) are checked through HTTP."
                    )

                    // The description for this mode names the same ÷ 3.3 scaling that the footer
                    // text explains, so the two texts should be changed together.
                    PingMode.HTTP -> "DoDo Ping" to localized(
                        "HTTP GET через выбранный прокси. Оценка: замер ÷ 3,3.",
                        "HTTP GET through the selected proxy. Estimate: measured time ÷ 3.3."
                    )

                    PingMode.HTTP_GET -> "HTTP GET" to localized(
                        "Настоящий HTTP GET через выбранный прокси, без пересчёта.",
                        "Actual HTTP GET through the selected proxy, without scaling."
                    )

                    PingMode.HTTP_HEAD -> "HTTP HEAD" to localized("Запрос только заголовков через выбранный прокси.", "Response headers through the selected proxy.")
                    PingMode.ICMP -> "ICMP" to localized("ICMP до адреса сервера вне действующего соединения.", "ICMP to the server address outside the active connection.")
                }
                // Exactly one row is checked when selectedMode.mode is one of the entries. The
                // check follows selectedMode only, not any local click state.
                val selected = selectedMode.mode == pingMode
                // The whole row is clickable, not just the icon. A click keeps testUrl and timeout
                // and swaps only the mode. Clipping comes before clickable so the ripple keeps the
                // rounded 12.dp shape.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onModeSelected(selectedMode.copy(mode = pingMode)) }
                        .padding(horizontal = 2.dp, vertical = 12.dp),
                ) {
                    // contentDescription is null, and the selection shows only through the icon
                    // shape and the accent or secondary tint.
                    Icon(
                        imageVector = if (selected) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = null,
                        tint = if (selected) AccentColor else SecondaryTextColor,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // Weight 1f lets the text column take the width left after the icon and
                    // spacer, so long descriptions wrap.
                    Column(modifier = Modifier.weight(1f)) {
                        AppText(
                            label,
                            15,
                            FontWeight.SemiBold,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        AppText(
                            description,
                            12,
                            FontWeight.Normal,
                            SecondaryTextColor,
                            1.4f,
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth().sectionPadding(),
        ) {
            AppText(
                localized("URL теста", "Test URL"),
                16,
                FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Typing only updates urlState and is never committed here. The error text comes from
            // protocolState, which only the save button sets, so editing the field does not clear
            // an error already shown. When urlUsed is false, both the field and the save button
            // are disabled.
            AddressTextField(
                value = urlState.value,
                onValueChange = { urlState.value = it },
                placeholder = "HTTPS",
                errorText = protocolState.value,
                keyboardType = KeyboardType.Uri,
                singleLine = false,
                enabled = urlUsed,
            )
            if (!urlUsed) {
                Spacer(modifier = Modifier.height(6.dp))
                AppText(translate(localeTag, "pingSettingsURLNotUsed"), 12, FontWeight.Normal, SecondaryTextColor, 1.4f)
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // HomeSheetContent gets the same urlState and urlUsed as the text field, so it
                // shares that state. FlowRow wraps its items with 8.dp gaps in both directions.
                HomeSheetContent(urlState, urlUsed)
            }
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Saving trims the text before checking it. For example, input that is only spaces
                // counts as empty, and a URL with spaces around it is saved without them, while
                // the field still keeps the spaces.
                TextSectionButton(
                    text = localized("Сохранить URL", "Save URL"),
                    onClick = {
                        val url = urlState.value.trim()
                        if (url.isEmpty()) {
                            // An empty URL is never committed. The ping string passed in is shown
                            // as the field's error instead.
                            protocolState.value = ping
                        } else {
                            protocolState.value = ""
                            // A successful save clears the error first and replaces only testUrl,
                            // keeping the current mode and timeout.
                            onModeSelected(selectedMode.copy(testUrl = url))
                        }
                    },
                    enabled = urlUsed,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    localized("Таймаут", "Timeout"),
                    15,
                    FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // The label rounds the live float the same way the commit below does, so the shown
                // number matches what gets saved. For example, 6.6 shows as 7, and 4.5 rounds to
                // 5.
                AppText(
                    "${timeoutState.floatValue.roundToInt()} ${localized("сек", "sec")}",
                    15,
                    FontWeight.SemiBold,
                )
            }
            // The first lambda moves timeoutState freely within 2 to 10 seconds. The last lambda
            // commits the rounded value as the timeout through onModeSelected.
            SettingsSlider(
                timeoutState.floatValue,
                { timeoutState.floatValue = it },
                2f..10f,
                false,
                { onModeSelected(selectedMode.copy(timeout = timeoutState.floatValue.roundToInt())) },
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Box(
            modifier = Modifier.fillMaxWidth().sectionPadding(),
        ) {
            // The footer restates the per-mode rules in one text block: the TCP fallback to HTTP
            // GET, the ÷ 3.3 estimate and ICMP not applying to full profiles. It must be kept in
            // step with the mode descriptions above.
            AppText(
                localized(
                    "TCP показывает реальное время соединения с сервером, но не проверяет соединение целиком. Только DoDo Ping показывает оценку: HTTP-замер ÷ 3,3. Серверы, которые работают только по UDP, балансировщики и сложные маршруты в режиме TCP проверяются HTTP GET через ядро DoDo, без пересчёта. Запуск ядра не входит в показанное время, но учитывается общим таймаутом. Удерживайте значение пинга, чтобы увидеть способ проверки. ICMP для полного профиля недоступен. Неподдерживаемые серверы не проверяются.",
                    "TCP shows the actual connection time, not an end-to-end check of the connection. Only DoDo Ping is an estimate: HTTP time ÷ 3.3. UDP-only servers, balancers and complex routes use an unscaled HTTP GET through the DoDo core in TCP mode. Core startup is excluded from the displayed time but remains within the total timeout. Hold a ping value to see its method. ICMP is unavailable for full profiles. Unsupported servers are not probed."
                ),
                12,
                FontWeight.Normal,
                SecondaryTextColor,
                1.5f,
            )
        }
    }
}
