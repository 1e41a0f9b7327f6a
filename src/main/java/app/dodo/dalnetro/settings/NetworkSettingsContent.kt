/*
 * Renders the network settings section: a heading and notes, a group of MTU options with a custom
 * entry, three address-family choices, a status line and a restore-defaults button, with each text
 * given in Russian and English. The class plays two roles chosen by variant. Any non-zero value
 * draws the whole section, and that branch builds a second instance with variant 0 as the content
 * of the MTU option group. Option clicks go through ConfigLoader, ActionRunner or ActionTask
 * objects, which carry settings, onChange, configKey and statusState. Each callback object is
 * taken from L() and rebuilt through g0() only when a g() check reports a change or nothing has
 * been stored yet.
 */
package app.dodo.dalnetro.settings

import actions.ActionRunner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors
import app.network.DnsAddressFamily
import app.network.TunnelSettings

/**
 * Holds the inputs shared by both variants. The outer instance copies every field into the inner
 * variant-0 instance, so the MTU rows see the same settings, callbacks and states as the rest of
 * the section; variant is only tested for 0 versus anything else.
 */
class NetworkSettingsContent(
    val settings: TunnelSettings,
    val onChange: (TunnelSettings) -> Unit,
    val configKey: String,
    val statusState: MutableState<String?>,
    val customMtuState: MutableState<Boolean>,
    val variant: Int
) {
    /**
     * The receiver is the column (or flow row) the content is placed in; neither branch uses it.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(receiver: Any) {
        when (variant) {
            0 -> {
                // Iterates a single null entry followed by MTU_PRESETS. The null entry is the
                // default row, and it is the one selected when settings.mtu is null.
                for (mtu in listOf(null) + TunnelSettings.MTU_PRESETS) {
                    // Only the null entry needs a localized label; presets use toString, so a
                    // preset of 1420 shows as "1420".
                    val label = if (mtu == null) SettingsComposables.localizedText(
                        "По умолчанию · 1500",
                        "Default · 1500"
                    ) else mtu.toString()
                    // A custom value that is not in the presets makes this false for every row,
                    // including the default row.
                    val selected = settings.mtu == mtu
                    // Each row's callback applies its own mtu together with onChange, and shows
                    // configKey in statusState (ConfigLoader variant 2).
                    val onClick = remember(onChange, configKey, settings, mtu) {
                        { onChange(settings.copy(mtu = mtu)); statusState.value = configKey }
                    }
                    SettingsComposables.optionRow(label, selected, false, onClick)
                }
                val customLabel = SettingsComposables.localizedText("Свой MTU", "Custom MTU")
                // The custom row depends only on customMtuState, which is fixed for this
                // instance (ActionRunner 20 opens the custom MTU entry).
                @Suppress("UNCHECKED_CAST")
                val onCustom = remember(customMtuState) { ActionRunner(customMtuState, 20) } as () -> Unit
                // Selected is always false for the custom row; a chosen custom value is reported
                // by the "Selected" line in the outer branch instead.
                SettingsComposables.optionRow(customLabel, false, false, onCustom)
            }

            else -> {
                Text(
                    SettingsComposables.localizedText(
                        "Для опытных пользователей",
                        "For experienced users"
                    ), color = ThemeColors.getBackgroundColor(), fontSize = 22.sp, lineHeight = 28.sp
                )
                // This 8f value is used for this spacer, for both gaps of the MTU option group and
                // for the top padding of the "Selected" line, so changing it shifts all four.
                val smallSpacing = 8f
                val modifier = Modifier
                Spacer(Modifier.height(smallSpacing.dp))
                SettingsComposables.subtitleText(
                    SettingsComposables.localizedText(
                        "Параметры действуют только на новые подключения. Действующее соединение не перезапускается.",
                        "These settings apply only to new connections. The active connection is not restarted."
                    )
                )
                Spacer(Modifier.height(20.dp))
                GeoUtils.SectionTitle(SettingsComposables.localizedText("MTU туннеля", "Tunnel MTU"))
                SettingsComposables.subtitleText(
                    SettingsComposables.localizedText(
                        "Размер IP-пакета внутри туннеля. По умолчанию 1500. Если отдельные сайты зависают, можно попробовать 1420, затем 1380 или 1280. Меньше — не всегда быстрее.",
                        "The IP packet size inside the tunnel. The default is 1500. For stalled sites, try 1420, then 1380 or 1280. Smaller is not always faster."
                    )
                )
                val mediumSpacing = 10f
                Spacer(Modifier.height(mediumSpacing.dp))
                // The MTU rows come from a new instance with variant 0. It gets the same fields,
                // so its clicks reach the same onChange, configKey and statusState as the rest of
                // this branch.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(smallSpacing.dp),
                    verticalArrangement = Arrangement.spacedBy(smallSpacing.dp),
                ) {
                    NetworkSettingsContent(settings, onChange, configKey, statusState, customMtuState, 0)(this)
                }
                // Shows "Selected: N" only for a non-null MTU outside the presets. For example,
                // settings.mtu = 1400 with 1400 absent from MTU_PRESETS gives "Selected: 1400". A
                // null or preset value prints nothing, because one of the option rows is already
                // marked selected.
                val customMtu = settings.mtu
                if (customMtu != null && !TunnelSettings.MTU_PRESETS.contains(customMtu)) {
                    val text = SettingsComposables.localizedText("Выбрано", "Selected") + ": " + customMtu
                    SettingsComposables.subtitleText(text, modifier.padding(top = smallSpacing.dp), 12)
                }
                Spacer(Modifier.height(24.dp))
                GeoUtils.SectionTitle(SettingsComposables.localizedText("Адрес сервера", "Server address"))
                SettingsComposables.subtitleText(
                    SettingsComposables.localizedText(
                        "Предпочтение IPv4/IPv6 касается доменного адреса вашего сервера, а не всех сайтов. Правила DNS, маршруты и проверка TLS из ключа сохраняются. Для сложного DNS или цепочек используется исходная конфигурация.",
                        "IPv4/IPv6 preference applies to your server's hostname, not to every site. The key's DNS, routing and TLS verification are preserved. Complex DNS or proxy chains keep their original configuration."
                    )
                )
                Spacer(Modifier.height(mediumSpacing.dp))

                // Column holding the address family options
                Column(modifier) {
                    // Entries map to labels by ordinal: 0 is as configured, 1 prefers IPv4 and 2
                    // prefers IPv6. Any other ordinal throws IllegalStateException, so an entry
                    // added to OPTIONS must get a label here.
                    for (preference in DnsAddressFamily.OPTIONS) {
                        val label: String = when (preference.ordinal) {
                            0 -> SettingsComposables.localizedText("Как в конфигурации", "As configured")
                            1 -> SettingsComposables.localizedText("Предпочитать IPv4", "Prefer IPv4")
                            2 -> SettingsComposables.localizedText("Предпочитать IPv6", "Prefer IPv6")
                            else -> throw IllegalStateException()
                        }
                        // A row is marked when settings.addressFamily equals it by equality.
                        val selected = settings.addressFamily == preference
                        // The chosen preference is applied only when it differs from the current
                        // one (ConfigLoader variant 1), which also shows configKey in statusState.
                        val onSelect = remember(settings, preference, onChange, configKey) {
                            {
                                if (settings.addressFamily != preference) {
                                    onChange(settings.copy(addressFamily = preference))
                                    statusState.value = configKey
                                }
                            }
                        }
                        SettingsComposables.buttonRow(label, selected, onClick = onSelect)
                    }
                }
                SettingsComposables.subtitleText(
                    SettingsComposables.localizedText(
                        "При отсутствии DNS-адреса выбранного семейства ядро может использовать другое. Переключение семейства после неудачного соединения не гарантируется.",
                        "If DNS has no address in the preferred family, the engine may use the other one. Switching families after a connection failure is not guaranteed."
                    )
                )
                Spacer(Modifier.height(18.dp))
                // statusState is passed to every row and to the restore button. Here its value is
                // read as a nullable String, and the line below is drawn only when that value is
                // non-null.
                val warning = statusState.value
                if (warning != null) {
                    SettingsComposables.subtitleText(warning, modifier.padding(top = 12.dp), 12)
                }
                Spacer(Modifier.height(12.dp))
                val restoreLabel = SettingsComposables.localizedText(
                    "Вернуть стандартные параметры сети",
                    "Restore network defaults"
                )
                // Restore depends only on onChange and configKey, so a change to settings alone
                // keeps the stored action (ActionTask 18): fresh defaults, then the status.
                val onRestore = remember(onChange, configKey) { { onChange(TunnelSettings()); statusState.value = configKey } }
                SettingsComposables.chipButton(restoreLabel, onRestore, Modifier.fillMaxWidth(), icon = Icons.Filled.SettingsBackupRestore)
            }
        }
    }
}
