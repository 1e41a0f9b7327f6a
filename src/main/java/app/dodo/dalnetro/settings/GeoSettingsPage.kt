/*
 * Builds a settings page for bundled GeoIP and GeoSite data files. It shows a fixed header row, a
 * description, one inset section per name in FILE_NAMES and the manifest's release. It then adds
 * an automatic-update switch, a check-for-updates chip, an optional restore item, and any error
 * text or warnings. All state comes in through n0_2 holders read with .value. The holders also go
 * into the handler objects (AutoUpdateToggleAction, Clock, ActionRunner), so a change a handler
 * writes back shows up on a later call. Each conditional or looped section is wrapped in a W(key)
 * call and a closing p(false).
 */
package app.dodo.dalnetro.settings

import android.content.Context
import androidx.compose.foundation.layout.D_2
import androidx.compose.foundation.layout.FillElement
import androidx.compose.runtime.m_2
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.t
import app.dodo.dalnetro.geo.FILE_NAMES
import app.dodo.dalnetro.geo.GeoManager
import app.dodo.dalnetro.geo.chipButton
import app.dodo.dalnetro.geo.getRefreshIcon
import app.dodo.dalnetro.geo.insetContainer
import app.dodo.dalnetro.geo.menuItem
import app.dodo.dalnetro.geo.separator
import app.dodo.dalnetro.geo.settingsRow
import app.dodo.dalnetro.geo.subtitleText
import app.dodo.dalnetro.geo.switchPreference
import app.dodo.dalnetro.home.ImportSourceContent
import actions.ActionRunner

/**
 * Implements a three-argument function type, so an instance can be passed wherever such a lambda
 * is expected. isChinese picks one of two label sets for every visible string. The n0_2 fields are
 * shared with the handlers built below rather than copied.
 */
class GeoSettingsPage(
    val isChinese: Boolean,
    val geoStore: GeoManager,
    val context: Context,
    val settingsStatus: n0_2<Map<String, Any?>>,
    val autoUpdateEnabled: n0_2<Boolean>,
    val updating: n0_2<Boolean>,
    val errorMessage: n0_2<String?>,
    val restoreState: n0_2<Map<String, Any>?>,
    val warnings: n0_2<List<String>>,
) : (D_2, m_2, Int) -> Unit {
    /**
     * Works out an effective change mask from changed and scope, then either calls R() alone or
     * emits the whole page. That mask is also reused later to decide whether the two handlers must
     * be rebuilt.
     */
    override fun invoke(
        scope: D_2,
        composer: m_2,
        changed: Int,
    ) {
        val composerImpl = composer as t
        var effective = changed
        // When the low bits of changed are clear, g(scope) supplies them: for changed = 0,
        // effective becomes 4 if g returns true, otherwise 2.
        if ((changed and 0x6) == 0) {
            effective = effective or if (composerImpl.g(scope)) 4 else 2
        }
        // The body is skipped only when the masked value is exactly 0x12 and B() also returns
        // true. For effective = 2, 2 and 0x13 is 2, so the page is emitted.
        if ((effective and 0x13) == 0x12 && composerImpl.B()) {
            composerImpl.R()
        } else {
            settingsRow(
                "Loyalsoldier / v2ray-rules-dat",
                "GeoIP + GeoSite",
                null,
                null,
                null,
                0L,
                0L,
                null,
                false,
                null,
                null,
                null,
                null,
                composer,
                54,
                0,
                8188,
            )
            subtitleText(
                0,
                14,
                0L,
                composer,
                null,
                if (isChinese) {
                    "Файлы встроены в приложение. Обновления проходят проверку SHA-256 и категорий правил; активное VPN-соединение не прерывается."
                } else {
                    "Files are bundled with the app. Updates verify SHA-256 and routing categories without interrupting an active VPN."
                },
            )
            androidx.compose.foundation.layout.c_2.g(
                composer,
                androidx.compose.foundation.layout.H0_2.c(androidx.compose.ui.q.a, 12f),
            )

            // One remembered composable section per bundled data file
            composerImpl.W(223759878)
            // ImportSourceContent captures fileName, isChinese and settingsStatus, so each section
            // reads the same live status map. An empty FILE_NAMES emits nothing between W and p.
            for (fileName in FILE_NAMES) {
                insetContainer(
                    null,
                    androidx.compose.runtime.internal.k_2.d(
                        1492171240,
                        ImportSourceContent(fileName, isChinese, settingsStatus),
                        composer,
                    ),
                    composer,
                    48,
                )
            }
            composerImpl.p(false)

            // If the status map has no "manifest" entry, or that entry is not a Map, manifest and
            // release are both null and the release row is left out.
            val manifest = (settingsStatus.value as Map<String, Any?>)["manifest"] as? Map<*, *>
            val release = manifest?.let { map ->
                val value = map["release"]?.toString().orEmpty()
                // When k3.u.U accepts the text against "bundled", a localized label replaces it.
                // Otherwise the raw release text is shown, falling back to "bundled" only when the
                // key is absent.
                when {
                    k3.u.U(value, "bundled") -> if (isChinese) "Встроенный набор" else "Bundled files"
                    else -> map["release"]?.toString() ?: "bundled"
                }
            }
            composerImpl.W(223775280)
            if (release != null) {
                settingsRow(
                    if (isChinese) "Версия набора" else "Data release",
                    release,
                    null,
                    null,
                    null,
                    0L,
                    0L,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    8188,
                )
            }
            composerImpl.p(false)

            val autoUpdateTitle = if (isChinese) "Автообновление" else "Automatic updates"
            val autoUpdateSubtitle =
                if (isChinese) "Проверка раз в сутки при открытом приложении" else "Check once a day while the app is open"
            val checked = autoUpdateEnabled.value as Boolean
            // The switch stays disabled for as long as updating is true, so a toggle cannot start
            // while an update runs.
            val switchEnabled = !(updating.value as Boolean)
            // Remembered toggle handler, recreated when the scope, store or language changes
            composerImpl.W(223781531)
            // The handler is tied to scope only through these bits. With effective = 4, scopeBits
            // is 4 and the handler is always rebuilt; with effective = 2, it is 2 and the other
            // checks decide.
            val scopeBits = effective and 0xe
            // Kotlin's Boolean or does not short-circuit, so the checks on both geoStore and
            // isChinese are always made, even when an earlier one is already true.
            val toggleInvalid = (scopeBits == 4) or composerImpl.i(geoStore) or composerImpl.h(isChinese)
            var onCheckedChange = composerImpl.L()
            val empty = androidx.compose.runtime.l_2.a
            // A new handler is built when any input check reports a change or L() returns l_2.a.
            // Otherwise the object returned by L() is reused as is.
            if (toggleInvalid || onCheckedChange === empty) {
                // The handler receives the same holders the page reads, including updating, which
                // the switch and chip use to disable themselves.
                val handler =
                    AutoUpdateToggleAction(
                        autoUpdateEnabled,
                        scope,
                        geoStore,
                        isChinese,
                        errorMessage,
                        settingsStatus,
                        updating,
                    )
                composerImpl.g0(handler)
                onCheckedChange = handler
            }
            composerImpl.p(false)
            switchPreference(
                autoUpdateTitle,
                autoUpdateSubtitle,
                checked,
                switchEnabled,
                null,
                onCheckedChange as (Boolean) -> Unit,
                composer,
                0,
                16,
            )

            composerImpl.W(223789110)
            // The separator appears only while an update is in progress and disappears when
            // updating returns to false.
            if (updating.value as Boolean) {
                separator(null, composer, 0)
            }
            composerImpl.p(false)

            val checkLabel = if (isChinese) "Проверить обновления" else "Check for updates"
            // One FillElement value serves both the chip and the restore box's modifier.
            val fillWidth: FillElement = androidx.compose.foundation.layout.H0_2.a
            val checkEnabled = !(updating.value as Boolean)
            val refreshIcon = getRefreshIcon()
            // Remembered update-check handler
            composerImpl.W(223795857)
            // context joins the checks here because Clock, unlike the toggle handler, is built
            // with context.
            val checkInvalid =
                composerImpl.i(geoStore) or (scopeBits == 4) or composerImpl.i(context) or composerImpl.h(isChinese)
            var onCheck = composerImpl.L()
            if (checkInvalid || onCheck === empty) {
                val action =
                    Clock(
                        context,
                        scope,
                        updating,
                        errorMessage,
                        settingsStatus,
                        autoUpdateEnabled,
                        geoStore,
                        isChinese,
                    )
                composerImpl.g0(action)
                onCheck = action
            }
            composerImpl.p(false)
            chipButton(checkLabel, onCheck as () -> Unit, fillWidth, checkEnabled, refreshIcon, composer, 384, 32)

            composerImpl.W(223809349)
            // The restore item appears only when "previousAvailable" is the Boolean true. A
            // missing key, null, or the string "true" all leave it out.
            if ((settingsStatus.value as Map<String, Any?>)["previousAvailable"] == true) {
                // Full-width box layout node holding the restore action
                val measurePolicy = androidx.compose.foundation.layout.q.d(androidx.compose.ui.c_2.i, false)
                val keyHash = composerImpl.P
                val localMap = composerImpl.m()
                val modifier = androidx.compose.ui.a_2.c(composer, fillWidth)
                val constructor = androidx.compose.ui.node.m_2.b
                composerImpl.Z()
                if (composerImpl.O) {
                    composerImpl.l(constructor)
                } else {
                    composerImpl.j0()
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.f, measurePolicy)
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.e, localMap)
                val setKeyHash = androidx.compose.ui.node.m_2.g
                // The keyHash step runs when O is true or when L() differs from keyHash, so an
                // unchanged key skips it.
                if (composerImpl.O || composerImpl.L() != keyHash) {
                    B.c_2.u(keyHash, composerImpl, keyHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(composer, androidx.compose.ui.node.m_2.d, modifier)
                val restoreLabel = if (isChinese) "Вернуть предыдущую версию" else "Restore previous version"
                composerImpl.W(1548581062)
                var item = composerImpl.L()
                // Unlike the other handlers, this one has no input checks. It is built once with
                // restoreState and 0x10 whenever L() returns l_2.a, and is then reused unchanged.
                if (item === empty) {
                    item = ActionRunner(restoreState, 0x10)
                    composerImpl.g0(item)
                }
                composerImpl.p(false)
                // The restore item is disabled during an update, matching the switch and the chip.
                menuItem(
                    restoreLabel,
                    item as () -> Unit,
                    null,
                    !(updating.value as Boolean),
                    0L,
                    null,
                    composer,
                    48,
                    52,
                )
                // Here p(true) pairs with the Z() call that opened this box, while the surrounding
                // conditional still ends with its own p(false).
                composerImpl.p(true)
            }
            composerImpl.p(false)

            val error = errorMessage.value as String?
            composerImpl.W(223818532)
            // A null errorMessage emits nothing; any non-null text, even an empty one, is shown
            // below with top padding.
            if (error != null) {
                subtitleText(
                    48,
                    12,
                    0L,
                    composer,
                    androidx.compose.foundation.layout.c_2.B(androidx.compose.ui.q.a, 0f, 12f, 0f, 0f, 13),
                    error,
                )
            }
            composerImpl.p(false)

            // The warnings section is emitted only for a non-empty list and receives the list read
            // afresh from the holder.
            if ((warnings.value as List<String>).isNotEmpty()) {
                GeoDataKeysSection(warnings.value as List<String>, composer, 0)
            }
        }
    }
}
