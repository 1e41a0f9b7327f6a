/*
 * Written from its caller (ReportingSettingsContent's retry chip), as ActionTask kind 22 runs the
 * retry: the earlier failure text is cleared, then an immediate upload is asked of the manager
 * (DiagnosticsActionTask kind 2); if posting it throws, the failure text is shown.
 */
package actions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import app.diagnostics.DiagnosticStrings
import app.diagnostics.DiagnosticsActionTask
import app.diagnostics.DiagnosticsManager

internal class RetryDeliveryAction(
    val scope: ColumnScope,
    val errorMessage: MutableState<String?>,
    val manager: DiagnosticsManager,
    val language: String,
) : () -> Unit {
    override fun invoke() {
        errorMessage.value = null
        val result = runCatching { manager.postTask(DiagnosticsActionTask(manager, 2)) }
        if (result.exceptionOrNull() != null) {
            errorMessage.value = DiagnosticStrings.selectByLanguage(language, "Не удалось завершить действие. Диагностические данные не добавлены в сообщение.", "Could not complete the action. No diagnostic details were added to this message.")
        }
    }
}
