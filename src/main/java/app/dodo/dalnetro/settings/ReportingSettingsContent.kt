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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.dodo.dalnetro.MainActivity
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.ReportingConsentContent
import app.dodo.dalnetro.geo.SettingsComposables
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
internal class ReportingSettingsContent(
    private val language: String,
    private val reportState: DiagnosticsManager,
    private val sendState: MutableState<AndroidDiagnosticsSnapshot>,
    private val reportingEnabled: MutableState<Boolean>,
    private val deleteState: MutableState<Boolean>,
    private val context: Context,
    private val onAction: (String) -> Unit,
    private val errorMessage: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The status card comes first, in a rounded container.
        SettingsComposables.insetContainer(null) {
            DiagnosticsStatusContent(language, reportState, sendState, reportingEnabled, deleteState)()
        }
        // DiagnosticStrings.pick receives language together with a Russian and an English
        // text, in the same order as every other pick here.
        val done = DiagnosticStrings.selectByLanguage(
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
        // The explanation and the error message at the end both use the same top padding,
        // while the server notice is padded at the bottom.
        SettingsComposables.styledText(done, 12, null, ThemeColors.getTextColor(), null, Modifier.padding(top = spacing.dp))
        // serverEnabled is read on every pass. When it is false, only this notice is added,
        // and the consent card and buttons below still render.
        if (!reportState.enabledByConfig) {
            val ph = DiagnosticStrings.selectByLanguage(
                language,
                "В этой сборке серверная отправка Android выключена. Никакие отчёты не отправляются.",
                "Android server reporting is disabled in this build. No reports are sent.",
            )
            SettingsComposables.styledText(ph, 12, null, ThemeColors.getTextColor(), null, Modifier.padding(bottom = spacing.dp))
        }
        SettingsComposables.insetContainer(null) {
            ReportingConsentContent(language, sendState, context, onAction)()
        }
        Spacer(Modifier.height(spacing.dp))
        // component1() reads the state's current value, and it is read afresh for each
        // condition. Retry appears when either enabled or pendingDeletion is set.
        if (sendState.component1().enabled || sendState.component1().pendingDeletion) {
            val label = DiagnosticStrings.selectByLanguage(language, "Повторить отправку", "Retry delivery")
            val selected = !reportingEnabled.component1()
            // The RetryDeliveryAction is rebuilt when reportState or language changes.
            val onRetry = remember(reportState, language) { RetryDeliveryAction(scope, errorMessage, reportState, language) }
            SettingsComposables.chipButton(label, onRetry, Modifier.fillMaxWidth(), selected, Icons.Rounded.ErrorOutline)
        }
        // Delete is offered in more states than retry: besides enabled and pendingDeletion, it
        // also appears when the snapshot status is AUTHORIZATION_ERROR or SERVER_REJECTED.
        if (sendState.component1().enabled ||
            sendState.component1().pendingDeletion ||
            sendState.component1().status == EnrollmentStatus.AUTHORIZATION_ERROR ||
            sendState.component1().status == EnrollmentStatus.SERVER_REJECTED
        ) {
            // The delete item is wrapped in a full-width box, like the reportingEnabled box below.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                val label = DiagnosticStrings.selectByLanguage(language, "Отключить и удалить данные", "Stop and delete data")
                // No input is checked here, so the StateToggleAction is created once and keeps
                // the deleteState it captured then.
                val onDelete = remember { StateToggleAction(deleteState, 29) }
                val inactive = !reportingEnabled.component1()
                SettingsComposables.settingsItem(label, onDelete, Modifier, inactive, 48.dp, null, Icons.Outlined.DeleteOutline, 20)
            }
        }
        // The box is added only while reportingEnabled is true, with a progress line in the
        // theme's tint. The box disappears once reportingEnabled turns false.
        if (reportingEnabled.component1()) {
            Box(Modifier.fillMaxWidth().padding(spacing.dp), contentAlignment = Alignment.TopStart) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = ThemeColors.blueColor)
            }
        }
        // A null value adds nothing, while any string, even an empty one, is rendered with the
        // explanation's modifier.
        errorMessage.component1()?.let {
            SettingsComposables.styledText(it, 12, null, ThemeColors.getTextColor(), null, Modifier.padding(top = spacing.dp))
        }
    }

    companion object {
        /**
         * The reporting section with its states, as the settings page holds them: the snapshot
         * follows the manager's listeners (DispatchLambda kind 23, removed again by DisposeEffect
         * kind 14), and the consent switch's "enable" and "disable" go to the activity.
         */
        @Composable
        @JvmStatic
        fun section(scope: ColumnScope, activity: MainActivity, language: String) {
            val manager = remember { activity.diagnosticsManager() }
            val sendState = remember { mutableStateOf(manager.snapshot()) }
            val reportingEnabled = remember { mutableStateOf(false) }
            val deleteState = remember { mutableStateOf(false) }
            val errorMessage = remember { mutableStateOf<String?>(null) }
            DisposableEffect(manager) {
                val listener: () -> Unit = { sendState.value = manager.snapshot() }
                manager.listeners.add(listener)
                onDispose { manager.listeners.remove(listener) }
            }
            ReportingSettingsContent(language, manager, sendState, reportingEnabled, deleteState, activity,
                { activity.setDiagnosticReporting(it == "enable") }, errorMessage)(scope)
        }
    }
}
