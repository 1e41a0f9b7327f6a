/*
 * Written from its caller (ReportingSettingsContent's status card): the reporting status, its
 * support code and queued reports while reporting is on, and the confirmation that deleteState
 * opens. Confirming stops reporting and deletes its data (DiagnosticsManager.delete) with
 * reportingEnabled set as the busy flag until the deletion has run.
 */
package app.dodo.dalnetro.home

import android.os.Handler
import android.os.Looper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.diagnostics.AndroidDiagnosticsSnapshot
import app.diagnostics.DiagnosticStrings
import app.diagnostics.DiagnosticsManager
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ThemeColors

internal class DiagnosticsStatusContent(
    val language: String,
    val manager: DiagnosticsManager,
    val sendState: MutableState<AndroidDiagnosticsSnapshot>,
    val reportingEnabled: MutableState<Boolean>,
    val deleteState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val snapshot = sendState.value
        SettingsComposables.styledText(DiagnosticStrings.selectByLanguage(language, "Отправка диагностики", "Diagnostic reporting"), 15, FontWeight.SemiBold)
        // The support code identifies this installation's reports to the developer.
        snapshot.supportCode?.let { SettingsComposables.styledText(it, 13, null, ThemeColors.getTextColor()) }
        if (deleteState.value) {
            val label = DiagnosticStrings.selectByLanguage(language, "Отключить и удалить данные", "Stop and delete data")
            AlertDialog(
                onDismissRequest = { deleteState.value = false },
                confirmButton = {
                    TextButton({
                        deleteState.value = false
                        reportingEnabled.value = true
                        manager.delete { Handler(Looper.getMainLooper()).post { reportingEnabled.value = false } }
                    }) { Text(label) }
                },
                dismissButton = { TextButton({ deleteState.value = false }) { Text(stringResource(android.R.string.cancel)) } },
            )
        }
    }
}
