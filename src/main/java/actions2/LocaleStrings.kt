/*
 * Maps a language code and a message key to the user-facing text for the notification permission
 * prompt and the notifications screen. All texts sit in one nested map, built once when the object
 * is first used: the outer key is a language code, the inner key a message id. Callers go only
 * through localize, which reads this map and never changes it, so there is no call order to
 * respect and no mutable state.
 */
package actions2

/**
 * A singleton, so the map below exists once per process and is shared by every caller.
 */
object LocaleStrings {
    /**
     * Lookup is by exact, case-sensitive string, so a caller must pass the bare code as written
     * here: "RU", "en-US" or "pt" find no table and drop to the English fallback.
     */
    private val translations: Map<String, Map<String, String>> = buildMap {
        // English is the required fallback table: localize reads it with getValue, which throws
        // NoSuchElementException if this entry is ever removed.
        put("en", mapOf(
            "notification_permission_title" to "Notifications",
            "notification_permission_message" to "Allow notifications to receive important updates from DoDo APP.",
            "notification_enable" to "Enable",
            "notification_not_now" to "Not now",
            "notifications_title" to "Notifications",
            "notifications_empty_title" to "No notifications yet",
            "notifications_empty_message" to "New DoDo APP messages will appear here.",
            "notifications_mark_all_read" to "Mark all as read",
            "notifications_enable_hint" to "You can change this choice at any time in Android system settings.",
            "notifications_disable" to "Disable push notifications",
            "notifications_disable_hint" to "You can change this choice at any time.",
            "cancel" to "Cancel",
        ))
        // Every table carries the same twelve keys; a key added only to English shows English text
        // in all other languages rather than failing.
        put("ru", mapOf(
            "notification_permission_title" to "Уведомления",
            "notification_permission_message" to "Разрешите уведомления, чтобы получать важные обновления от DoDo APP.",
            "notification_enable" to "Включить",
            "notification_not_now" to "Не сейчас",
            "notifications_title" to "Уведомления",
            "notifications_empty_title" to "Пока нет уведомлений",
            "notifications_empty_message" to "Новые сообщения DoDo APP появятся здесь.",
            "notifications_mark_all_read" to "Прочитать все",
            "notifications_enable_hint" to "Изменить этот выбор можно в любой момент в системных настройках Android.",
            "notifications_disable" to "Отключить push‑уведомления",
            "notifications_disable_hint" to "Вы можете изменить этот выбор в любой момент.",
            "cancel" to "Отмена",
        ))
        // The Persian strings are right-to-left text.
        put("fa", mapOf(
            "notification_permission_title" to "اعلان‌ها",
            "notification_permission_message" to "برای دریافت به‌روزرسانی‌های مهم DoDo APP، اعلان‌ها را مجاز کنید.",
            "notification_enable" to "فعال کردن",
            "notification_not_now" to "فعلاً نه",
            "notifications_title" to "اعلان‌ها",
            "notifications_empty_title" to "هنوز اعلانی نیست",
            "notifications_empty_message" to "پیام‌های جدید DoDo APP اینجا نمایش داده می‌شوند.",
            "notifications_mark_all_read" to "خواندن همه",
            "notifications_enable_hint" to "می‌توانید این انتخاب را هر زمان در تنظیمات سیستم Android تغییر دهید.",
            "notifications_disable" to "غیرفعال کردن اعلان‌های push",
            "notifications_disable_hint" to "می‌توانید این انتخاب را هر زمان تغییر دهید.",
            "cancel" to "انصراف",
        ))
        // There is only one "zh" table, so any Chinese variant code other than exactly "zh" gets
        // English.
        put("zh", mapOf(
            "notification_permission_title" to "通知",
            "notification_permission_message" to "允许通知，以接收 DoDo APP 的重要更新。",
            "notification_enable" to "启用",
            "notification_not_now" to "暂不",
            "notifications_title" to "通知",
            "notifications_empty_title" to "暂无通知",
            "notifications_empty_message" to "DoDo APP 的新消息会显示在这里。",
            "notifications_mark_all_read" to "全部标为已读",
            "notifications_enable_hint" to "您可以随时在 Android 系统设置中更改此选择。",
            "notifications_disable" to "关闭推送通知",
            "notifications_disable_hint" to "您可以随时更改此选择。",
            "cancel" to "取消",
        ))
        // The Arabic strings are also right-to-left text.
        put("ar", mapOf(
            "notification_permission_title" to "الإشعارات",
            "notification_permission_message" to "اسمح بالإشعارات لتلقي التحديثات المهمة من DoDo APP.",
            "notification_enable" to "تفعيل",
            "notification_not_now" to "ليس الآن",
            "notifications_title" to "الإشعارات",
            "notifications_empty_title" to "لا توجد إشعارات بعد",
            "notifications_empty_message" to "ستظهر رسائل DoDo APP الجديدة هنا.",
            "notifications_mark_all_read" to "تحديد الكل كمقروء",
            "notifications_enable_hint" to "يمكنك تغيير هذا الاختيار في أي وقت من إعدادات نظام Android.",
            "notifications_disable" to "تعطيل إشعارات الدفع",
            "notifications_disable_hint" to "يمكنك تغيير هذا الاختيار في أي وقت.",
            "cancel" to "إلغاء",
        ))
        // Vietnamese is the last table; a new language needs its own put with the full key set.
        put("vi", mapOf(
            "notification_permission_title" to "Thông báo",
            "notification_permission_message" to "Cho phép thông báo để nhận các cập nhật quan trọng từ DoDo APP.",
            "notification_enable" to "Bật",
            "notification_not_now" to "Để sau",
            "notifications_title" to "Thông báo",
            "notifications_empty_title" to "Chưa có thông báo",
            "notifications_empty_message" to "Tin nhắn mới từ DoDo APP sẽ xuất hiện ở đây.",
            "notifications_mark_all_read" to "Đánh dấu tất cả đã đọc",
            "notifications_enable_hint" to "Bạn có thể thay đổi lựa chọn này bất cứ lúc nào trong cài đặt hệ thống Android.",
            "notifications_disable" to "Tắt thông báo push",
            "notifications_disable_hint" to "Bạn có thể thay đổi lựa chọn này bất cứ lúc nào.",
            "cancel" to "Hủy",
        ))
    }

    // Falls back to English, then to the key itself.
    fun localize(key: String, language: String): String {
        // Examples: localize("cancel", "ru") gives "Отмена"; localize("cancel", "de") finds no
        // "de" table and gives "Cancel"; localize("unknown_key", "fa") misses in both tables and
        // returns "unknown_key", so a typo in a key shows up on screen instead of crashing.
        return translations[language]?.get(key)
            ?: translations.getValue("en")[key]
            ?: key
    }

    // The notifications screen's name for localize (settings/NotificationsScreenKt's NotificationTexts)
    fun text(key: String, language: String): String = localize(key, language)
}
