/*
 * Holds the diagnostics screen's interface text in six languages, keyed first by language code and
 * then by string key. getString looks in the requested language, falls back to English when the
 * language or the key is missing, and finally returns the key itself. selectByLanguage is a
 * separate two-way choice that never consults the table.
 */
package app.diagnostics

internal object DiagnosticStrings {
    /**
     * Every language has the same eight keys. A key added to English only makes the other
     * languages show the English text. Codes are matched exactly, so "ru" is found but "ru-RU" or
     * "RU" falls back to English.
     */
    private val STRINGS: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "diagnostic_logs_title" to "Diagnostic logs",
            "diagnostic_logs_copy" to "Copy logs",
            "diagnostic_logs_clear" to "Clear logs",
            "diagnostic_logs_enabled_toast" to "Diagnostic logs enabled",
            "diagnostic_logs_disabled_toast" to "Diagnostic logs disabled",
            "diagnostic_logs_copied" to "Logs copied",
            "diagnostic_logs_empty" to "Logs are empty",
            "diagnostic_logs_cleared" to "Logs cleared"
        ),
        "ru" to mapOf(
            "diagnostic_logs_title" to "Диагностические логи",
            "diagnostic_logs_copy" to "Скопировать логи",
            "diagnostic_logs_clear" to "Очистить логи",
            "diagnostic_logs_enabled_toast" to "Диагностические логи включены",
            "diagnostic_logs_disabled_toast" to "Диагностические логи выключены",
            "diagnostic_logs_copied" to "Логи скопированы",
            "diagnostic_logs_empty" to "Логи пока пустые",
            "diagnostic_logs_cleared" to "Логи очищены"
        ),
        "fa" to mapOf(
            "diagnostic_logs_title" to "گزارش‌های تشخیصی",
            "diagnostic_logs_copy" to "کپی گزارش‌ها",
            "diagnostic_logs_clear" to "پاک کردن گزارش‌ها",
            "diagnostic_logs_enabled_toast" to "گزارش‌های تشخیصی روشن شد",
            "diagnostic_logs_disabled_toast" to "گزارش‌های تشخیصی خاموش شد",
            "diagnostic_logs_copied" to "گزارش‌ها کپی شد",
            "diagnostic_logs_empty" to "گزارشی وجود ندارد",
            "diagnostic_logs_cleared" to "گزارش‌ها پاک شد"
        ),
        "zh" to mapOf(
            "diagnostic_logs_title" to "诊断日志",
            "diagnostic_logs_copy" to "复制日志",
            "diagnostic_logs_clear" to "清除日志",
            "diagnostic_logs_enabled_toast" to "诊断日志已开启",
            "diagnostic_logs_disabled_toast" to "诊断日志已关闭",
            "diagnostic_logs_copied" to "日志已复制",
            "diagnostic_logs_empty" to "暂无日志",
            "diagnostic_logs_cleared" to "日志已清除"
        ),
        "ar" to mapOf(
            "diagnostic_logs_title" to "سجلات التشخيص",
            "diagnostic_logs_copy" to "نسخ السجلات",
            "diagnostic_logs_clear" to "مسح السجلات",
            "diagnostic_logs_enabled_toast" to "تم تفعيل سجلات التشخيص",
            "diagnostic_logs_disabled_toast" to "تم إيقاف سجلات التشخيص",
            "diagnostic_logs_copied" to "تم نسخ السجلات",
            "diagnostic_logs_empty" to "لا توجد سجلات بعد",
            "diagnostic_logs_cleared" to "تم مسح السجلات"
        ),
        "vi" to mapOf(
            "diagnostic_logs_title" to "Nhật ký chẩn đoán",
            "diagnostic_logs_copy" to "Sao chép nhật ký",
            "diagnostic_logs_clear" to "Xóa nhật ký",
            "diagnostic_logs_enabled_toast" to "Đã bật nhật ký chẩn đoán",
            "diagnostic_logs_disabled_toast" to "Đã tắt nhật ký chẩn đoán",
            "diagnostic_logs_copied" to "Đã sao chép nhật ký",
            "diagnostic_logs_empty" to "Chưa có nhật ký",
            "diagnostic_logs_cleared" to "Đã xóa nhật ký"
        )
    )

    // Returns the Russian text for "ru", the other text for any other language.
    fun selectByLanguage(language: String, russian: String, other: String): String =
        if (language == "ru") russian else other

    /**
     * For example, ("diagnostic_logs_copy", "de") finds no "de" map and returns "Copy logs", and
     * ("unknown_key", "en") returns "unknown_key". getValue cannot throw here because "en" is
     * always present in STRINGS.
     */
    fun getString(key: String, language: String): String =
        STRINGS[language]?.get(key) ?: STRINGS.getValue("en")[key] ?: key
}
