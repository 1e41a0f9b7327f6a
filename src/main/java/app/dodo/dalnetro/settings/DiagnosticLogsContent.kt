/*
 * Renders the diagnostic-logs settings screen as a composable body that receives padding. It
 * stacks a header, a recording-status row with a switch, copy and
 * clear buttons with a confirmation dialog, a live/paused indicator with a pause or resume action,
 * a box holding either a busy placeholder or the selectable log text, and a privacy hint. State
 * comes from the MutableState fields passed in, and the callbacks that close over them are
 * remembered until the inputs they were compared against change.
 */
package app.dodo.dalnetro.settings

import actions.ActionRunner
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.UiUtils as UiIcons
import app.dodo.dalnetro.ui.ComposeComponents
import app.dodo.dalnetro.ui.LocalizedStrings2 as LocalizedStrings
import app.dodo.dalnetro.ui.ThemeColors
import app.network.NetworkTask
import app.diagnostics.DiagnosticLogger
import app.diagnostics.DiagnosticStrings
import app.diagnostics.SharedExecutors

/**
 * Holds what the screen reads and changes: the language code handed to every string lookup, the
 * back callback, the DiagnosticLogger given to the toggle, copy and clear actions, the message
 * callback (a toast), and MutableState flags that are both read here and passed to actions.
 * logsText is a fixed String, so within one instance the copy button, the clear button and the
 * log box always see the same text. showConsentDialog is the shown log text that a clear empties,
 * and selectedLogText the read-failure flag of the log box.
 */
class DiagnosticLogsContent(
    @JvmField val language: String,
    @JvmField val onBack: () -> Unit,
    @JvmField val controller: DiagnosticLogger,
    @JvmField val onToggleRecording: (String) -> Unit,
    @JvmField val isRecording: MutableState<Boolean>,
    @JvmField val isBusy: MutableState<Boolean>,
    @JvmField val isExporting: MutableState<Boolean>,
    @JvmField val logsText: String,
    @JvmField val context: Context,
    @JvmField val showClearDialog: MutableState<Boolean>,
    @JvmField val showConsentDialog: MutableState<String>,
    @JvmField val selectedLogText: MutableState<Boolean>,
    @JvmField val isLiveLogging: MutableState<Boolean>
) {
    /**
     * Runs one pass of the screen into the caller's column.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Passed only to the status text and the privacy hint; the other styledText calls pass
        // null in that position.
        val lineHeightScale: Float? = 1.35f
        Column(Modifier.padding(innerPadding)) {
            // Header with title, subtitle and back action
            // The same cardModifier call is repeated for the status row and the log
            // box, giving the three cards matching styling.
            Box(SettingsComposables.cardModifier(Modifier.fillMaxWidth(), 0.dp)) {
                // Both texts go through DiagnosticStrings.pick with a Russian and an English variant
                // chosen by language; onBack becomes the back action.
                Column {
                    ComposeComponents.TopBar(DiagnosticStrings.selectByLanguage(language, "Отправка диагностики", "Diagnostic reporting"), onBack)
                    SettingsComposables.sectionHeader(
                        DiagnosticStrings.selectByLanguage(language, "Отправка диагностики", "Diagnostic reporting"),
                        DiagnosticStrings.selectByLanguage(
                            language,
                            "Согласие, статус отправки и удаление отчётов",
                            "Consent, delivery status and report deletion"
                        )
                    )
                }
            }
            // largeGap is used after the header, after the status row and after the live row, so
            // the three sections share one spacing.
            val largeGap = 12.dp
            Spacer(Modifier.height(largeGap))

            // Recording status row with the recording switch
            // centerVertically is reused by the live row, so the dot, texts and switch in both
            // rows line up the same way.
            val mediumGap = 10.dp
            val recordingState = isRecording
            val busyState: State<Boolean> = isBusy
            Row(SettingsComposables.cardModifier(Modifier.fillMaxWidth(), 0.dp).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The status dot is 10 units, the same value used for the gap after it and between the
                // two buttons.
                // Blue while recording, the normal text color otherwise; the live-row dot uses the
                // same two colors.
                val dotColor = if (recordingState.value) ThemeColors.blueColor else ThemeColors.getTextColor()
                Box(Modifier.size(mediumGap).background(dotColor, CircleShape))
                Spacer(Modifier.width(mediumGap))
                Column(Modifier.weight(1.0f, true)) {
                    // Title comes from DiagnosticStrings.getString by key, unlike the status line, which
                    // picks between two literal variants.
                    SettingsComposables.styledText(DiagnosticStrings.getString("diagnostic_logs_title", language), 15, FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    // The hint changes with recording: while on it says new entries appear automatically,
                    // while off it asks the user to enable recording and reproduce the problem.
                    val statusText = if (recordingState.value) DiagnosticStrings.selectByLanguage(
                        language,
                        "Запись включена. Новые записи появляются автоматически.",
                        "Recording is on. New logs appear automatically."
                    ) else DiagnosticStrings.selectByLanguage(
                        language,
                        "Включите запись здесь, затем повторите ошибку.",
                        "Enable recording here, then reproduce the problem."
                    )
                    SettingsComposables.styledText(statusText, 13, FontWeight.Normal, ThemeColors.getTextColor(), lineHeightScale)
                }
                val smallGap = 8.dp
                Spacer(Modifier.width(smallGap))
                // recordingOn is read once here and passed to the switch as its checked value.
                val recordingOn = recordingState.value
                // The switch is enabled only when neither busy nor exporting holds; for example busy
                // false and exporting true gives false.
                val toggleEnabled = !busyState.value && !isExporting.value
                val logger = controller
                val messageCallback = onToggleRecording
                // The toggle action (SubscriptionLambda kind 5) holds recordingState, the logger,
                // the callback and language, and is rebuilt when one of them changes.
                val onToggle = remember(logger, messageCallback, language) {
                    { useDirect: Boolean ->
                        // The toggle is applied to state first, and ConnectTask kind 8 then
                        // receives the logger, callback, key and the same value on the shared
                        // executor: only whether setEnabled succeeded is kept, and the toast
                        // action gets that together with the requested state.
                        recordingState.value = useDirect
                        SharedExecutors.executor.execute {
                            val result = runCatching { logger.setEnabled(useDirect) }
                            Handler(Looper.getMainLooper()).post(DiagnosticToastAction(messageCallback, language, result.isSuccess, useDirect)::invoke)
                        }
                        Unit
                    }
                }
                // The switch gets the remembered onToggle.
                ComposeComponents.toggleSwitch(recordingOn, toggleEnabled, onToggle)
            }
            Spacer(Modifier.height(largeGap))

            // Copy and clear buttons
            // liveRecording aliases the recording state so the live row can combine it with
            // isLiveLogging.
            val liveRecording: State<Boolean> = recordingState
            val logs = logsText
            val exportingState = isExporting
            Row(Modifier.fillMaxWidth()) {
                val copyLabel = DiagnosticStrings.getString("diagnostic_logs_copy", language)
                // Copy is enabled only when there is text and no export is running; an empty logsText
                // gives length 0 and disables it even when not exporting.
                val copyEnabled = logs.length > 0 && !exportingState.value
                // The copy action's cache also compares the context, so a different Context yields a
                // new copy action.
                val copyAction: () -> Unit = remember(controller, context, onToggleRecording, language) {
                    // NetworkTask (kind 2) gets exportingState and onToggleRecording as its callback, along
                    // with the logger, context and language; the export runs on the diagnostics executor.
                    {
                        exportingState.value = true
                        SharedExecutors.executor.execute(NetworkTask(controller, context, exportingState, { copied: Boolean ->
                            onToggleRecording(if (copied) DiagnosticStrings.getString("diagnostic_logs_copied", language) else DiagnosticStrings.selectByLanguage(language, "Не удалось выполнить действие с логами. Повторите попытку.", "Could not complete the log action. Please try again."))
                        }, language))
                    }
                }
                // The copy button takes the weighted modifier, so it shares the row width with the
                // clear button.
                SettingsComposables.actionButton(copyLabel, copyAction, Modifier.weight(1.0f, true), copyEnabled, UiIcons.contentCopyIcon())
                Spacer(Modifier.width(mediumGap))
                val clearLabel = DiagnosticStrings.getString("diagnostic_logs_clear", language)
                // Same rule as copy: non-empty logs and no export; isBusy does not affect either
                // button.
                val clearEnabled = logs.length > 0 && !exportingState.value
                // The "Outlined.DeleteSweep" vector icon (the first commit draws the library's
                // path by hand).
                val deleteSweepIcon = Icons.Outlined.DeleteSweep
                // The open runner (ActionRunner code 25) sets clearDialogState.
                val clearDialogState = showClearDialog
                val openClearDialog = remember { ActionRunner(clearDialogState, 25) }
                @Suppress("UNCHECKED_CAST")
                val onClear = openClearDialog as () -> Unit
                SettingsComposables.actionButton(clearLabel, onClear, Modifier.weight(1.0f, true), clearEnabled, deleteSweepIcon)
            }
            // The dialog is emitted only while showClearDialog holds true; the clear button's
            // runner works on the same state.
            if (showClearDialog.value) {
                val clearTitle = LocalizedStrings.translate(language, "diagnosticLogsClearTitle")
                // The dismiss runner (code 26) clears the same dialog state.
                val dismissClearDialog = remember { ActionRunner(showClearDialog, 26) }
                @Suppress("UNCHECKED_CAST")
                val onDismiss = dismissClearDialog as () -> Unit
                // The dialog gets three parts: the confirm row (ClearLogsDialogComposable) with the
                // logger and all dialog-related states; the cancel row with the dialog state; and
                // the message with language.
                AlertDialog(
                    onDismissRequest = onDismiss,
                    title = { Text(clearTitle) },
                    confirmButton = {
                        // ClearLogsStartAction: the dialog closes and busy is set before the task
                        // is submitted, so the task never runs before them.
                        GeoUtils.ToggleRow(LocalizedStrings.translate(language, "diagnosticLogsClearConfirm"), {
                            showClearDialog.value = false
                            isExporting.value = true
                            SharedExecutors.executor.execute {
                                // SettingsTask kind 2: cleared is true only if clear returns
                                // without throwing, and it becomes SettingsAction's success flag.
                                val cleared = runCatching { controller.clear() }.isSuccess
                                Handler(Looper.getMainLooper()).post {
                                    // SettingsAction kind 2: busy is cleared on both outcomes;
                                    // only after a successful clear is the shown log text emptied.
                                    isExporting.value = false
                                    if (cleared) showConsentDialog.value = ""
                                    onToggleRecording(
                                        if (cleared) DiagnosticStrings.getString("diagnostic_logs_cleared", language)
                                        else DiagnosticStrings.selectByLanguage(language, "Не удалось выполнить действие с логами. Повторите попытку.", "Could not complete the log action. Please try again.")
                                    )
                                }
                            }
                        }, false, ThemeColors.redColor)
                    },
                    dismissButton = { TextButton(onDismiss) { Text(LocalizedStrings.translate(language, "cancel")) } },
                    text = { Text(LocalizedStrings.translate(language, "diagnosticLogsClearMessage")) },
                )
            }
            Spacer(Modifier.height(8.dp))

            // Live / paused indicator with pause and resume action
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // isLive is 1 only when both live logging and recording are on; with recording off it
                // is 0 even if isLiveLogging is true.
                val liveState = isLiveLogging
                val isLive = liveState.value && liveRecording.value
                // A 7-unit dot, blue while live and the text color while paused, using the same circle
                // shape as the status dot.
                Box(Modifier.size(7.dp).background(if (isLive) ThemeColors.blueColor else ThemeColors.getTextColor(), CircleShape))
                Spacer(Modifier.width(6.dp))
                // Shows the live label when isLive is 1 and the paused label otherwise, so it follows
                // both flags.
                SettingsComposables.styledText(
                    LocalizedStrings.translate(language, if (isLive) "diagnosticLogsLive" else "diagnosticLogsPaused"),
                    13, FontWeight.Normal
                )
                Spacer(Modifier.weight(1.0f, true))
                // The pause or resume label depends only on isLiveLogging, not on recording, so it can
                // say pause while the dot shows paused.
                val pauseLabel = LocalizedStrings.translate(
                    language,
                    if (liveState.value) "diagnosticLogsPause" else "diagnosticLogsResume"
                )
                // The live runner (code 27) flips liveState; the action is enabled by the current
                // recording value, in the accent color.
                val toggleLive = remember { ActionRunner(liveState, 27) }
                @Suppress("UNCHECKED_CAST")
                val onToggleLive = toggleLive as () -> Unit
                TextButton(onToggleLive, enabled = liveRecording.value) {
                    Text(pauseLabel, color = ThemeColors.accentColor)
                }
            }
            Spacer(Modifier.height(largeGap))

            // Log box: progress indicator while busy, otherwise the selectable log text
            Box(SettingsComposables.cardModifier(Modifier.fillMaxWidth())) {
                // While isBusy is true the log text is replaced; the switch is disabled in the same
                // state.
                if (busyState.value) {
                    // The loading box uses the full width with 24 units vertical padding, and its
                    // content is centered; the indicator gets the orange theme color.
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xffFF9F0A))
                    }
                } else {
                    // With no busy state, the log content (SubscriptionSettingsContent kind 2) with
                    // language, the log text and the failure flag, in a selection container.
                    SelectionContainer {
                        // Priority order: a true failure flag wins even when logText has content.
                        // Otherwise an empty logText shows the diagnostic_logs_empty entry.
                        val message = if (selectedLogText.value) DiagnosticStrings.selectByLanguage(
                            language, "Не удалось прочитать логи. Повторная попытка выполняется автоматически.",
                            "Could not read logs. Retrying automatically."
                        ) else if (logs.length == 0) DiagnosticStrings.getString("diagnostic_logs_empty", language) else logs
                        Text(message, color = if (logs.length == 0) ThemeColors.getTextSecondaryColor() else ThemeColors.getBackgroundColor(),
                            fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace, lineHeight = 17.4.sp)
                    }
                }
            }
            Spacer(Modifier.height(mediumGap))
            // The privacy hint uses size 12, the smallest on the screen, and the same
            // lineHeightScale as the status text.
            SettingsComposables.styledText(
                LocalizedStrings.translate(language, "diagnosticLogsPrivacyHint"), 12,
                FontWeight.Normal, ThemeColors.getTextColor(), lineHeightScale
            )
        }
    }
}
