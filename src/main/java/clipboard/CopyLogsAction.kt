/*
 * Written from its caller (DiagnosticLogsContent's copy button): marks the export as running, reads
 * the whole log text (app and VPN sections) on the diagnostics executor, then on the main thread
 * puts it on the clipboard, clears the running flag and reports the outcome through the message
 * callback (diagnostic_logs_copied, or diagnostic_logs_empty when there is nothing to copy).
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import app.diagnostics.DiagnosticLogger
import app.diagnostics.DiagnosticStrings
import app.diagnostics.SharedExecutors

class CopyLogsAction(
    private val logger: DiagnosticLogger,
    private val context: Context,
    private val exporting: MutableState<Boolean>,
    private val onMessage: (String) -> Unit,
    private val language: String,
) : () -> Unit {
    override fun invoke() {
        exporting.value = true
        SharedExecutors.executor.execute {
            val text = runCatching { logger.getLogText(260) }
            Handler(Looper.getMainLooper()).post {
                exporting.value = false
                val logs = text.getOrNull()
                val key = if (logs.isNullOrEmpty()) "diagnostic_logs_empty" else "diagnostic_logs_copied"
                if (!logs.isNullOrEmpty()) {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(DiagnosticStrings.getString("diagnostic_logs_title", language), logs))
                }
                onMessage(if (text.isFailure) DiagnosticStrings.selectByLanguage(language, "Не удалось выполнить действие с логами. Повторите попытку.", "Could not complete the log action. Please try again.") else DiagnosticStrings.getString(key, language))
            }
        }
    }
}
