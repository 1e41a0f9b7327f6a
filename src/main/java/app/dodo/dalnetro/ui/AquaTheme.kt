/*
 * The page parts the notifications, logs and reporting screens use: their colours (the theme's
 * page, card, outline and muted text, plus the cyan accent and its deep variant for confirm
 * actions), the top bar, the content width and the room kept for the floating tab bar, the preview
 * flag, and their texts by language and key (uiString).
 */
package app.dodo.dalnetro.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

object AquaColors {
    val Background: Color get() = ThemeColors.getPrimaryColor()
    val Card: Color get() = ThemeColors.getCardColor()
    val Outline: Color get() = ThemeColors.getDividerColor()
    val TextSecondary: Color get() = ThemeColors.getTextColor()
    val Cyan = Color(0xFF32ADE6)
    val DeepOcean = Color(0xFF0A5C9E)
}

@Composable
fun AquaTopBar(title: String, onBack: () -> Unit) = TopBar(title, onBack)

/** Keeps page content to a readable width on wide screens (tablets, TV). */
fun Modifier.contentWidth(): Modifier = this.widthIn(max = 640.dp)

/** Room under the content for the floating home/settings tab bar (54dp high, 8dp above the edge). */
fun Modifier.bottomBarPadding(): Modifier = this.padding(bottom = 62.dp)

/** True when a screen is drawn as a preview, which skips the system prompts. */
val LocalPreviewMode = staticCompositionLocalOf { false }

private val uiTexts: Map<String, Map<String, String>> = mapOf(
    "en" to mapOf(
        "aquaConfirm" to "Confirm",
        "aquaCancel" to "Cancel",
        "aquaPrivacyAccept" to "Allow",
        "aquaPrivacyDecline" to "Decline",
        "aquaNotificationsTitle" to "Notification analytics",
        "aquaNotificationsDescription" to "Share anonymous statistics about delivered notifications.",
        "aquaNotificationsAnalyticsStopMessage" to "Notification statistics will no longer be sent.",
        "aquaLogCenterNoLogs" to "No logs yet",
        "logsLoading" to "Loading logs…",
        "logsOpenReporting" to "Diagnostic reporting",
        "logShare" to "Share logs",
        "logClear" to "Clear logs",
        "logCleared" to "Logs cleared",
        "shareError" to "Nothing to share",
        "settingsDiagnosticReporting" to "Send diagnostic reports",
        "settingsDiagnosticReportingDescription" to "Send error reports to help fix connection problems.",
        "settingsDiagnosticReportingEnabled" to "Diagnostic reporting is on",
        "settingsDiagnosticReportingDisabled" to "Diagnostic reporting is off",
        "settingsStopReportingDeleteData" to "Reports will no longer be sent, and the data already sent will be deleted.",
    ),
    "ru" to mapOf(
        "aquaConfirm" to "Подтвердить",
        "aquaCancel" to "Отмена",
        "aquaPrivacyAccept" to "Разрешить",
        "aquaPrivacyDecline" to "Отклонить",
        "aquaNotificationsTitle" to "Аналитика уведомлений",
        "aquaNotificationsDescription" to "Отправлять анонимную статистику доставленных уведомлений.",
        "aquaNotificationsAnalyticsStopMessage" to "Статистика уведомлений больше не будет отправляться.",
        "aquaLogCenterNoLogs" to "Логов пока нет",
        "logsLoading" to "Загружаем логи…",
        "logsOpenReporting" to "Отправка диагностики",
        "logShare" to "Поделиться логами",
        "logClear" to "Очистить логи",
        "logCleared" to "Логи очищены",
        "shareError" to "Нечем поделиться",
        "settingsDiagnosticReporting" to "Отправлять диагностику",
        "settingsDiagnosticReportingDescription" to "Отправлять отчёты об ошибках, чтобы помочь исправить проблемы с подключением.",
        "settingsDiagnosticReportingEnabled" to "Отправка диагностики включена",
        "settingsDiagnosticReportingDisabled" to "Отправка диагностики выключена",
        "settingsStopReportingDeleteData" to "Отчёты больше не будут отправляться, а уже отправленные данные будут удалены.",
    ),
)

/**
 * The text for key in the language (its first two letters): this table, then its English, then
 * LocalizedStrings2 (which ends with the key itself).
 */
fun uiString(languageCode: String, key: String): String {
    val code = languageCode.lowercase(Locale.ROOT).take(2)
    return uiTexts[code]?.get(key) ?: uiTexts["en"]?.get(key) ?: LocalizedStrings2.translate(code, key)
}
