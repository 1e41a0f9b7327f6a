/*
 * Builds the diagnostic reporting section of settings as a content lambda that receives a layout
 * scope. From top to bottom it stacks a rounded card with DiagnosticsStatusContent, a consent
 * explanation, a notice when server reporting is off, a card with ReportingConsentContent,
 * optional retry and delete controls, a box shown while reportingEnabled is true, and any
 * errorMessage. Which controls appear depends on the current AndroidDiagnosticsSnapshot in
 * sendState and on reportingEnabled, so changes to those states change the layout on the next
 * pass. The retry and delete handlers are built only when their slot is empty or, for retry, when
 * their inputs' checks report a change.
 */
package app.dodo.dalnetro.settings

import actions.RetryDeliveryAction
import actions.StateToggleAction
import android.content.Context
import androidx.compose.material3.Q1_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.ReportingConsentContent
import app.dodo.dalnetro.geo.AppIcons
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsWidgets
import app.dodo.dalnetro.home.DiagnosticsStatusContent
import app.dodo.dalnetro.ui.ThemeColors
import app.diagnostics.AndroidDiagnosticsSnapshot
import app.diagnostics.DiagnosticStrings
import app.diagnostics.DiagnosticsManager
import app.diagnostics.EnrollmentStatus

/**
 * sendState decides which buttons are shown, and reportingEnabled decides the extra box and the
 * negated flags passed to both buttons. deleteState reaches only DiagnosticsStatusContent and the
 * delete action. errorMessage is passed to RetryDeliveryAction and is also displayed at the
 * bottom.
 */
class ReportingSettingsContent(
    private val language: String,
    private val reportState: DiagnosticsManager,
    private val sendState: MutableState<AndroidDiagnosticsSnapshot>,
    private val reportingEnabled: MutableState<Boolean>,
    private val deleteState: MutableState<AndroidDiagnosticsSnapshot>,
    private val context: Context,
    private val onAction: (String) -> Unit,
    private val errorMessage: MutableState<String?>,
) : Function3<androidx.compose.foundation.layout.D_2, Composer, Int, Unit> {

    override fun invoke(scope: androidx.compose.foundation.layout.D_2, composer: Composer, changed: Int) {
        val c = composer as androidx.compose.runtime.t
        val alignment: androidx.compose.ui.k_2 = androidx.compose.ui.c_2.i
        // Adds whether the receiver scope changed to the incoming change flags.
        val flags = if (changed and 6 == 0) changed or (if (c.g(scope)) 4 else 2) else changed
        // flags and 0x13 equals 18 only when bits 2 and 16 are set and bit 1 is clear. For
        // example, changed = 16 with an unchanged scope gives 16 or 2 = 18, which may skip. A
        // changed scope gives 20, which always renders.
        if (flags and 0x13 == 18 && c.B()) {
            c.R()
        } else {
            SettingsComposables.roundedContainer(
                null,
                androidx.compose.runtime.internal.k_2.d(
                    1552005630,
                    DiagnosticsStatusContent(language, reportState, sendState, reportingEnabled, deleteState),
                    c,
                ),
                c,
                48,
            )
            // DiagnosticStrings.pick receives language together with a Russian and an English
            // text, in the same order as every other pick here.
            val done = DiagnosticStrings.pick(
                language,
                "С вашего разрешения DoDo автоматически отправляет разработчику модель Android, версию системы и приложения, время, " +
                    "этап и безопасный код ошибки. Отчёты хранятся до 7 дней. Ключи и их адреса, пароли, содержимое трафика и живые логи " +
                    "не передаются. Это не изменяет соединение и не включает запись живых логов. Отправку можно отключить, а данные " +
                    "удалить здесь в любой момент.",
                "With your permission, DoDo automatically sends the developer your Android model, system and app version, time, " +
                    "operation stage and a safe error code. Reports are retained for up to 7 days. Keys and their addresses, passwords, " +
                    "traffic content and live logs are not sent. This does not change the connection or enable live logging. You can stop " +
                    "reporting and delete its data here at any time.",
            )
            val spacing = 16f
            val modifier = androidx.compose.ui.q.a
            // The explanation and the error message at the end both use a modifier from the same
            // c_2.z call, while the server notice uses a c_2.B one.
            SettingsComposables.settingsScaffold(
                48,
                12,
                0L,
                c,
                androidx.compose.foundation.layout.c_2.z(modifier, 0.0f, spacing, 1),
                done,
            )
            // Each conditional block below has a c.W call with its own constant key before the if
            // and a c.p(false) after it, so both calls run on every pass whether or not the
            // block's content does.
            c.W(-1069475961)
            // serverEnabled is read on every pass. When it is false, only this notice is added,
            // and the consent card and buttons below still render.
            if (!reportState.serverEnabled) {
                val ph = DiagnosticStrings.pick(
                    language,
                    "В этой сборке серверная отправка Android выключена. Никакие отчёты не отправляются.",
                    "Android server reporting is disabled in this build. No reports are sent.",
                )
                SettingsComposables.settingsScaffold(
                    48,
                    12,
                    0L,
                    c,
                    androidx.compose.foundation.layout.c_2.B(modifier, 0.0f, 0.0f, 0.0f, spacing, 7),
                    ph,
                )
            }
            c.p(false)
            SettingsComposables.roundedContainer(
                null,
                androidx.compose.runtime.internal.k_2.d(
                    923558069,
                    ReportingConsentContent(language, sendState, context, onAction),
                    c,
                ),
                c,
                48,
            )
            androidx.compose.foundation.layout.c_2.g(c, androidx.compose.foundation.layout.H0_2.c(modifier, spacing))
            c.W(-1069429984)
            val empty = Composer.Companion.Empty
            // component1() reads the state's current value, and it is read afresh for each
            // condition. Retry appears when either enabled or pendingDeletion is set.
            if (sendState.component1().enabled || sendState.component1().pendingDeletion) {
                val label = DiagnosticStrings.pick(language, "Повторить отправку", "Retry delivery")
                val fill = androidx.compose.foundation.layout.H0_2.a
                val selected = !reportingEnabled.component1()
                val iconTint = AppIcons.errorIcon()
                c.W(-1069423640)
                // The cached RetryDeliveryAction is replaced when (flags and 0xe) == 4 or when any
                // check on reportState, DiagnosticStrings or language reports a change. For
                // example, flags = 4 always rebuilds it, while with flags = 2 the other checks
                // decide.
                val invalid = ((flags and 0xe) == 4) or c.i(reportState) or c.i(DiagnosticStrings) or c.g(language)
                var ret = c.L()
                if (invalid || ret == empty) {
                    ret = RetryDeliveryAction(scope, errorMessage, reportState, language)
                    c.g0(ret)
                }
                @Suppress("UNCHECKED_CAST") val onRetry = ret as () -> Unit
                c.p(false)
                SettingsComposables.chipButton(label, onRetry, fill, selected, iconTint, c, 384, 32)
            }
            c.p(false)
            c.W(-1069417470)
            // Delete is offered in more states than retry: besides enabled and pendingDeletion, it
            // also appears when the snapshot status is AUTHORIZATION_ERROR or SERVER_REJECTED.
            if (sendState.component1().enabled ||
                sendState.component1().pendingDeletion ||
                sendState.component1().status == EnrollmentStatus.AUTHORIZATION_ERROR ||
                sendState.component1().status == EnrollmentStatus.SERVER_REJECTED
            ) {
                // The delete item is wrapped in a box built by the same node sequence as the
                // reportingEnabled box below. Each box ends with c.p(true) rather than c.p(false).
                val fill = androidx.compose.foundation.layout.H0_2.a
                val measurePolicy = androidx.compose.foundation.layout.q.d(alignment, false)
                val keyHash = c.P
                val localMap = c.m()
                val boxModifier = androidx.compose.ui.a_2.c(c, fill)
                val factory = androidx.compose.ui.node.m_2.b
                c.Z()
                if (c.O) {
                    c.l(factory)
                } else {
                    c.j0()
                }
                androidx.compose.runtime.b_2.w(c, androidx.compose.ui.node.m_2.f, measurePolicy)
                androidx.compose.runtime.b_2.w(c, androidx.compose.ui.node.m_2.e, localMap)
                val setKeyHash = androidx.compose.ui.node.m_2.g
                if (c.O || c.L() != keyHash) {
                    B.c_2.u(keyHash, c, keyHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(c, androidx.compose.ui.node.m_2.d, boxModifier)
                val label = DiagnosticStrings.pick(language, "Отключить и удалить данные", "Stop and delete data")
                c.W(200282770)
                // No input is checked here, so the StateToggleAction is created only when the slot
                // holds Composer.Companion.Empty, and it keeps the deleteState it captured then.
                var ret = c.L()
                if (ret == empty) {
                    ret = StateToggleAction(deleteState, 29)
                    c.g0(ret)
                }
                @Suppress("UNCHECKED_CAST") val onDelete = ret as () -> Unit
                c.p(false)
                val inactive = !reportingEnabled.component1()
                // The delete icon is built once and cached.
                var icon = SettingsWidgets.deleteOutlineIcon
                // SettingsWidgets.deleteOutlineIcon is a shared field, so after the first build
                // every instance and every later pass reuses the same vector.
                if (icon == null) {
                    val builder = androidx.compose.ui.graphics.vector.e_2("Filled.DeleteOutline", false)
                    val black = androidx.compose.ui.graphics.t.b
                    val brush = androidx.compose.ui.graphics.W_2(black)
                    val path = androidx.compose.runtime.u.b(6.0f, 19.0f)
                    path.g(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                    path.q(8.0f)
                    path.g(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                    path.s(18.0f, 7.0f)
                    path.s(6.0f, 7.0f)
                    path.J(12.0f)
                    path.d()
                    path.y(8.0f, 9.0f)
                    path.q(8.0f)
                    path.J(10.0f)
                    path.s(8.0f, 19.0f)
                    path.s(8.0f, 9.0f)
                    path.d()
                    path.y(15.5f, 4.0f)
                    path.t(-1.0f, -1.0f)
                    path.q(-5.0f)
                    path.t(-1.0f, 1.0f)
                    path.s(5.0f, 4.0f)
                    path.J(2.0f)
                    path.q(14.0f)
                    path.s(19.0f, 4.0f)
                    path.d()
                    androidx.compose.ui.graphics.vector.e_2.a(builder, path.f as ArrayList<*>, 0, brush)
                    icon = builder.b()
                    SettingsWidgets.deleteOutlineIcon = icon
                }
                SettingsComposables.settingsItem(label, onDelete, null, inactive, 0L, icon, c, 48, 20)
                c.p(true)
            }
            c.p(false)
            c.W(-1069403190)
            // The box is added only while reportingEnabled is true, and Q1_2.b receives
            // ThemeColors.surfaceTint(). The box disappears once reportingEnabled turns false.
            if (reportingEnabled.component1()) {
                val progressModifier = androidx.compose.foundation.layout.c_2.x(
                    androidx.compose.foundation.layout.H0_2.a,
                    spacing,
                )
                val measurePolicy = androidx.compose.foundation.layout.q.d(alignment, false)
                val keyHash = c.P
                val localMap = c.m()
                val boxModifier = androidx.compose.ui.a_2.c(c, progressModifier)
                val factory = androidx.compose.ui.node.m_2.b
                c.Z()
                if (c.O) {
                    c.l(factory)
                } else {
                    c.j0()
                }
                androidx.compose.runtime.b_2.w(c, androidx.compose.ui.node.m_2.f, measurePolicy)
                androidx.compose.runtime.b_2.w(c, androidx.compose.ui.node.m_2.e, localMap)
                val setKeyHash = androidx.compose.ui.node.m_2.g
                if (c.O || c.L() != keyHash) {
                    B.c_2.u(keyHash, c, keyHash, setKeyHash)
                }
                androidx.compose.runtime.b_2.w(c, androidx.compose.ui.node.m_2.d, boxModifier)
                Q1_2.b(0.0f, 0, 0, 29, ThemeColors.surfaceTint(), 0L, c, null)
                c.p(true)
            }
            c.p(false)
            // A null value adds nothing, while any string, even an empty one, is rendered with the
            // explanation's modifier.
            errorMessage.component1()?.let {
                SettingsComposables.settingsScaffold(
                    48,
                    12,
                    0L,
                    c,
                    androidx.compose.foundation.layout.c_2.z(modifier, 0.0f, spacing, 1),
                    it,
                )
            }
        }
    }
}
