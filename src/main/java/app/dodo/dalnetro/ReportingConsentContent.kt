/*
 * Written from its caller (ReportingSettingsContent's consent card): the reporting consent switch.
 * It is on while reporting is enabled; switching it hands "enable" or "disable" to onAction, which
 * starts an enrollment or stops reporting and deletes its data.
 */
package app.dodo.dalnetro

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.diagnostics.AndroidDiagnosticsSnapshot
import app.diagnostics.DiagnosticStrings
import app.dodo.dalnetro.ui.SwitchRowContent

internal class ReportingConsentContent(
    val language: String,
    val sendState: MutableState<AndroidDiagnosticsSnapshot>,
    val context: Context,
    val onAction: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        val snapshot = sendState.value
        SwitchRowContent(
            Icons.Rounded.BugReport,
            DiagnosticStrings.selectByLanguage(language, "Отправка диагностики", "Diagnostic reporting"),
            DiagnosticStrings.selectByLanguage(language, "Согласие, статус отправки и удаление отчётов", "Consent, delivery status and report deletion"),
            snapshot.enabled,
            !snapshot.pendingDeletion,
        ) { on -> onAction(if (on) "enable" else "disable") }
    }
}
