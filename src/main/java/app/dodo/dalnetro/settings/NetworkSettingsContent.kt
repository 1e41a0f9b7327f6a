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

import androidx.compose.foundation.layout.A_2
import androidx.compose.foundation.layout.D_2
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.H0_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.d0_2
import androidx.compose.foundation.layout.j_2
import androidx.compose.material3.a3_2
import androidx.compose.runtime.b_2
import androidx.compose.runtime.l_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.t
import androidx.compose.ui.graphics.W_2
import androidx.compose.ui.graphics.vector.E_2
import androidx.compose.ui.graphics.vector.e_2
import androidx.compose.ui.q
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsIcons
import app.dodo.dalnetro.ui.ThemeColors
import app.network.DnsAddressFamily
import app.network.TunnelSettings
import actions.ActionRunner
import actions.ActionTask
import callbacks.Clock
import callbacks.ContentFunction
import callbacks.UnaryCallback
import layoutnodes.ComposeNodeHelpers
import ping.IllegalStateError
import ping2.ConfigLoader
import e3.AppUtils
import kotlin.collections.n_2

/**
 * Holds the inputs shared by both variants. The outer instance copies every field into the inner
 * variant-0 instance, so the MTU rows see the same settings, callbacks and states as the rest of
 * the section; variant is only tested for 0 versus anything else.
 */
class NetworkSettingsContent(
    val settings: TunnelSettings,
    val onChange: UnaryCallback,
    val configKey: String,
    val statusState: n0_2,
    val customMtuState: n0_2,
    val variant: Int
) : ContentFunction {
    /**
     * The receiver is cast to d0_2 for variant 0 and to D_2 otherwise, but neither branch uses it
     * after the cast; both branches always return Unit.
     */
    override fun invoke(receiver: Any, composerArg: Any, changedArg: Any): Any {
        // This value is the sentinel compared by identity with L() results: when L() returns it,
        // no callback has been stored yet, so one is built and passed to g0().
        val empty = l_2.a
        when (variant) {
            0 -> {
                val columnScope = receiver as d0_2
                val composer = composerArg as m_2
                val changed = changedArg as Int
                // Skip when the composer reports nothing has changed
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as t
                    // R() runs and the branch returns early only when the changed bits match and
                    // B() is also true; in every other case all rows are emitted again.
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }

                val composerImpl = composer as t
                // Every W(key) in this branch is matched by a p(false) before the next sibling
                // block, including inside the loop, so any added block needs its own balanced
                // pair.
                composerImpl.W(-839961976)
                // Iterates a single null entry followed by MTU_PRESETS. The null entry is the
                // default row, and it is the one selected when settings.mtu is null.
                for (mtu in n_2.q0(GeoUtils.singletonListOf(null), TunnelSettings.MTU_PRESETS)) {
                    composerImpl.W(-839960688)
                    // Only the null entry needs a localized label; presets use toString, so a
                    // preset of 1420 shows as "1420".
                    val label = if (mtu == null) SettingsComposables.localizedText(
                        "По умолчанию · 1500",
                        "Default · 1500",
                        composerImpl
                    ) else mtu.toString()
                    composerImpl.p(false)
                    // A custom value that is not in the presets makes this false for every row,
                    // including the default row.
                    val selected = settings.mtu == mtu
                    composerImpl.W(-1440465749)
                    // The non-short-circuit or makes every g() call run on each pass, whichever
                    // input changed first.
                    val invalid = composerImpl.g(onChange) or composerImpl.g(configKey) or
                        composerImpl.g(settings) or composerImpl.g(mtu)
                    var onClick = composerImpl.L()
                    if (invalid || onClick === empty) {
                        // Variant 2 of ConfigLoader captures this row's own mtu, so each row's
                        // callback applies its own value together with onChange, configKey and
                        // statusState.
                        onClick = ConfigLoader(settings, mtu, onChange, configKey, statusState, 2)
                        composerImpl.g0(onClick)
                    }
                    composerImpl.p(false)
                    // The stored value is cast to Clock, so whatever g0() received must implement
                    // Clock or this cast throws.
                    SettingsComposables.optionRow(label, selected, false, onClick as Clock, composerImpl, 0)
                }
                composerImpl.p(false)
                val customLabel = SettingsComposables.localizedText("Свой MTU", "Custom MTU", composerImpl)
                composerImpl.W(-839952549)
                var onCustom = composerImpl.L()
                // ActionRunner depends only on customMtuState, which is fixed for this instance,
                // so it is built once and reused without any g() checks.
                if (onCustom === empty) {
                    onCustom = ActionRunner(customMtuState, 20)
                    composerImpl.g0(onCustom)
                }
                composerImpl.p(false)
                // Selected is always false for the custom row; a chosen custom value is reported
                // by the "Selected" line in the outer branch instead.
                SettingsComposables.optionRow(customLabel, false, false, onCustom as Clock, composerImpl, 3120)
                return Unit
            }

            else -> {
                val columnScope = receiver as D_2
                val composer = composerArg as m_2
                val changed = changedArg as Int
                // Skip when the composer reports nothing has changed
                if ((changed and 0x11) == 16) {
                    val composerImpl = composer as t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return Unit
                    }
                }

                a3_2.b(
                    SettingsComposables.localizedText(
                        "Для опытных пользователей",
                        "For experienced users",
                        composer
                    ), null, ThemeColors.getBackgroundColor(), AppUtils.packIntToLong(22), null, null, null, 0L, null, null, AppUtils.packIntToLong(28), 0, false, 0, 0, null, null, composer, 3072, 6, 130034
                )
                // This 8f value is used for this spacer, for both gaps of the MTU option group and
                // for the top padding of the "Selected" line, so changing it shifts all four.
                val smallSpacing = 8f
                val modifier = q.a
                // Each c_2.g call with H0_2.c(modifier, value) sits between two blocks; the values
                // used in this branch are 8, 20, 10, 24, 10, 18 and 12.
                c_2.g(composer, H0_2.c(modifier, smallSpacing))
                SettingsComposables.subtitleText(
                    0,
                    14,
                    0L,
                    composer,
                    null,
                    SettingsComposables.localizedText(
                        "Параметры действуют только на новые подключения. Действующее соединение не перезапускается.",
                        "These settings apply only to new connections. The active connection is not restarted.",
                        composer
                    )
                )
                c_2.g(composer, H0_2.c(modifier, 20f))
                GeoUtils.SectionTitle(SettingsComposables.localizedText("MTU туннеля", "Tunnel MTU", composer), composer, 0)
                SettingsComposables.subtitleText(
                    0,
                    14,
                    0L,
                    composer,
                    null,
                    SettingsComposables.localizedText(
                        "Размер IP-пакета внутри туннеля. По умолчанию 1500. Если отдельные сайты зависают, можно попробовать 1420, затем 1380 или 1280. Меньше — не всегда быстрее.",
                        "The IP packet size inside the tunnel. The default is 1500. For stalled sites, try 1420, then 1380 or 1280. Smaller is not always faster.",
                        composer
                    )
                )
                val mediumSpacing = 10f
                c_2.g(composer, H0_2.c(modifier, mediumSpacing))
                val verticalArrangement = j_2.a
                val horizontal = androidx.compose.foundation.layout.g(smallSpacing)
                val vertical = androidx.compose.foundation.layout.g(smallSpacing)
                // The MTU rows come from a new instance with variant 0, wrapped by k_2.d. It gets
                // the same fields, so its clicks reach the same onChange, configKey and
                // statusState as the rest of this branch.
                c_2.c(
                    null,
                    horizontal,
                    vertical,
                    null,
                    0,
                    0,
                    androidx.compose.runtime.internal.k_2.d(
                        -2109310950,
                        NetworkSettingsContent(settings, onChange, configKey, statusState, customMtuState, 0),
                        composer
                    ),
                    composer,
                    1573296,
                    57
                )
                // Shows "Selected: N" only for a non-null MTU outside the presets. For example,
                // settings.mtu = 1400 with 1400 absent from MTU_PRESETS gives "Selected: 1400". A
                // null or preset value prints nothing, because one of the option rows is already
                // marked selected.
                val customMtu = settings.mtu
                val composerImpl = composer as t
                composerImpl.W(-1294720594)
                if (customMtu != null && !TunnelSettings.MTU_PRESETS.contains(customMtu)) {
                    val text = SettingsComposables.localizedText("Выбрано", "Selected", composer) + ": " + customMtu
                    SettingsComposables.subtitleText(
                        48,
                        12,
                        0L,
                        composer,
                        c_2.B(modifier, 0.0f, smallSpacing, 0.0f, 0.0f, 13),
                        text
                    )
                }
                composerImpl.p(false)
                c_2.g(composer, H0_2.c(modifier, 24f))
                GeoUtils.SectionTitle(SettingsComposables.localizedText("Адрес сервера", "Server address", composer), composer, 0)
                SettingsComposables.subtitleText(
                    0,
                    14,
                    0L,
                    composer,
                    null,
                    SettingsComposables.localizedText(
                        "Предпочтение IPv4/IPv6 касается доменного адреса вашего сервера, а не всех сайтов. Правила DNS, маршруты и проверка TLS из ключа сохраняются. Для сложного DNS или цепочек используется исходная конфигурация.",
                        "IPv4/IPv6 preference applies to your server's hostname, not to every site. The key's DNS, routing and TLS verification are preserved. Complex DNS or proxy chains keep their original configuration.",
                        composer
                    )
                )
                c_2.g(composer, H0_2.c(modifier, mediumSpacing))

                // Column holding the address family options
                val columnPolicy = A_2.a(j_2.c, androidx.compose.ui.c_2.q, composer, 0)
                // The code through the last b_2.w call branches on O, calling l(nodeConstructor)
                // when it is true and j0() otherwise, then writes columnPolicy, localMap and the
                // materialized modifier with b_2.w.
                val compositeKeyHash = composerImpl.P
                val localMap = composerImpl.m()
                val materialized = androidx.compose.ui.a_2.c(composer, modifier)
                val nodeConstructor = androidx.compose.ui.node.m_2.b
                composerImpl.Z()
                if (composerImpl.O) {
                    composerImpl.l(nodeConstructor)
                } else {
                    composerImpl.j0()
                }
                b_2.w(composer, androidx.compose.ui.node.m_2.f, columnPolicy)
                b_2.w(composer, androidx.compose.ui.node.m_2.e, localMap)
                val setCompositeKeyHash = androidx.compose.ui.node.m_2.g
                // The hash is written only when O is true or the value from L() differs, so an
                // unchanged hash is not written again.
                if (composerImpl.O || composerImpl.L() != compositeKeyHash) {
                    ComposeNodeHelpers.applyCompositeKeyHash(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
                }
                b_2.w(composer, androidx.compose.ui.node.m_2.d, materialized)

                composerImpl.W(-839921816)
                // Entries map to labels by ordinal: 0 is as configured, 1 prefers IPv4 and 2
                // prefers IPv6. Any other ordinal closes its W group with p(false) and throws
                // IllegalStateError, so an entry added to OPTIONS must get a label here.
                for (preference in DnsAddressFamily.OPTIONS) {
                    val label: String
                    when (preference.ordinal) {
                        0 -> {
                            composerImpl.W(-1440425296)
                            label = SettingsComposables.localizedText("Как в конфигурации", "As configured", composer)
                            composerImpl.p(false)
                        }

                        1 -> {
                            composerImpl.W(-1440422195)
                            label = SettingsComposables.localizedText("Предпочитать IPv4", "Prefer IPv4", composer)
                            composerImpl.p(false)
                        }

                        2 -> {
                            composerImpl.W(-1440419187)
                            label = SettingsComposables.localizedText("Предпочитать IPv6", "Prefer IPv6", composer)
                            composerImpl.p(false)
                        }

                        else -> {
                            composerImpl.W(-1440427628)
                            composerImpl.p(false)
                            throw IllegalStateError()
                        }
                    }
                    // A row is marked when settings.addressFamily equals it by equality.
                    val selected = settings.addressFamily == preference
                    composerImpl.W(-1440414336)
                    val invalid = composerImpl.g(settings) or composerImpl.g(preference) or
                        composerImpl.g(onChange) or composerImpl.g(configKey)
                    var onSelect = composerImpl.L()
                    if (invalid || onSelect === empty) {
                        // Variant 1 of ConfigLoader carries the chosen preference where the MTU
                        // rows pass an mtu value; both forms also carry statusState.
                        onSelect = ConfigLoader(settings, preference, onChange, configKey, statusState, 1)
                        composerImpl.g0(onSelect)
                    }
                    composerImpl.p(false)
                    SettingsComposables.switchPreference(label, selected, false, onSelect as Clock, composer, 0)
                }
                composerImpl.p(false)
                // p(true) pairs with the Z() call that opened the column, and it comes after the
                // loop's own p(false), so the note below sits outside the column.
                composerImpl.p(true)
                SettingsComposables.subtitleText(
                    0,
                    14,
                    0L,
                    composer,
                    null,
                    SettingsComposables.localizedText(
                        "При отсутствии DNS-адреса выбранного семейства ядро может использовать другое. Переключение семейства после неудачного соединения не гарантируется.",
                        "If DNS has no address in the preferred family, the engine may use the other one. Switching families after a connection failure is not guaranteed.",
                        composer
                    )
                )
                c_2.g(composer, H0_2.c(modifier, 18f))
                // statusState is passed to every ConfigLoader and to ActionTask. Here its value is
                // read as a nullable String, and the line below is drawn only when that value is
                // non-null.
                val warning = statusState.value as String?
                composerImpl.W(-1294658694)
                if (warning != null) {
                    SettingsComposables.subtitleText(
                        48,
                        12,
                        0L,
                        composer,
                        c_2.B(modifier, 0.0f, 12f, 0.0f, 0.0f, 13),
                        warning
                    )
                }
                composerImpl.p(false)
                c_2.g(composer, H0_2.c(modifier, 12f))
                val restoreLabel = SettingsComposables.localizedText(
                    "Вернуть стандартные параметры сети",
                    "Restore network defaults",
                    composer
                )
                composerImpl.W(-1294651806)
                // Restore depends only on onChange and configKey, so a change to settings alone
                // keeps the stored ActionTask.
                val restoreInvalid = composerImpl.g(onChange) or composerImpl.g(configKey)
                var onRestore = composerImpl.L()
                if (restoreInvalid || onRestore === empty) {
                    onRestore = ActionTask(onChange, configKey, statusState, 18)
                    composerImpl.g0(onRestore)
                }
                composerImpl.p(false)
                val fillWidth: FillElement = H0_2.a
                // SettingsIcons.restoreIcon is shared: the first pass that finds it null builds
                // the vector from two closed subpaths and stores it. Later passes, in this or any
                // other instance, reuse the stored icon.
                var icon = SettingsIcons.restoreIcon
                // Build the icon once and cache it
                if (icon == null) {
                    val builder = e_2("Filled.SettingsBackupRestore", false)
                    val defaultFillType = E_2.a
                    val fill = W_2(androidx.compose.ui.graphics.t.b)
                    val path = androidx.compose.runtime.u.b(14.0f, 12.0f)
                    path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                    path.reflectiveCurveToRelative(-2.0f, 0.9f, -2.0f, 2.0f)
                    path.reflectiveCurveToRelative(0.9f, 2.0f, 2.0f, 2.0f)
                    path.reflectiveCurveToRelative(2.0f, -0.9f, 2.0f, -2.0f)
                    path.close()
                    path.moveTo(12.0f, 3.0f)
                    path.curveToRelative(-4.97f, 0.0f, -9.0f, 4.03f, -9.0f, 9.0f)
                    path.lineTo(0.0f, 12.0f)
                    path.lineToRelative(4.0f, 4.0f)
                    path.lineToRelative(4.0f, -4.0f)
                    path.lineTo(5.0f, 12.0f)
                    path.curveToRelative(0.0f, -3.87f, 3.13f, -7.0f, 7.0f, -7.0f)
                    path.reflectiveCurveToRelative(7.0f, 3.13f, 7.0f, 7.0f)
                    path.reflectiveCurveToRelative(-3.13f, 7.0f, -7.0f, 7.0f)
                    path.curveToRelative(-1.51f, 0.0f, -2.91f, -0.49f, -4.06f, -1.3f)
                    path.lineToRelative(-1.42f, 1.44f)
                    path.curveTo(8.04f, 20.3f, 9.94f, 21.0f, 12.0f, 21.0f)
                    path.curveToRelative(4.97f, 0.0f, 9.0f, -4.03f, 9.0f, -9.0f)
                    path.reflectiveCurveToRelative(-4.03f, -9.0f, -9.0f, -9.0f)
                    path.close()
                    e_2.a(builder, path.nodes, 0, fill)
                    icon = builder.b()
                    SettingsIcons.restoreIcon = icon
                }
                SettingsComposables.chipButton(restoreLabel, onRestore as Clock, fillWidth, false, icon, composer, 384, 40)
                return Unit
            }
        }
    }
}
