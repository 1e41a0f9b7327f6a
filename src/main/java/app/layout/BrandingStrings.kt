/*
 * Supplies the display text for the branding and stories screen, plus the text for the
 * service-notification setting. The strings map and the localize function work together: callers
 * pass a key and the user's language code, and localize picks one half of the stored pair. The
 * notifications table is separate and keyed directly by language code, so localize does not read
 * it. Both maps are built once when the object is first used and never change afterward, so there
 * is no call order to respect.
 */
package app.layout

import java.util.Locale

/** Self-contained strings for the Branding screen. View-ready pairs
 *  (first = Russian, second = English); use the two-arg [localize]. */
internal object BrandingStrings {
    /**
     * Keys are flat identifiers, and the "status." prefix only groups related labels by name,
     * since a dot has no special meaning here. The map is built with mapOf, so if a key is listed
     * twice the later entry silently replaces the earlier one. Some keys, such as "stories" and
     * "ringLabel", hold identical text but remain separate so each can be changed on its own.
     */
    val strings: Map<String, Pair<String, String>> = mapOf(
        "title" to ("Оформление и сторис" to "Branding and stories"),
        "entrySub" to ("Публичный контент ваших сервисов. Можно отключить для каждого ключа." to "Public content from your services. You can disable it for each key."),
        "intro" to ("Логотип, название и сторис вашего сервиса в DoDo. Здесь можно выбрать, для каких ключей показывать оформление и новости сервиса." to "Your service’s logo, name and stories in DoDo. Choose which keys show your service’s branding and news."),
        "defaultToggle" to ("Показывать по умолчанию" to "Show by default"),
        "defaultFooter" to ("Применяется к ключам без индивидуальной настройки. Для каждого ключа можно сохранить свой выбор ниже." to "Applies to keys without an individual setting. You can choose separately for each key below."),
        "key" to ("Ключ" to "Key"),
        "selectKey" to ("Выбрать ключ" to "Select key"),
        "choose" to ("Выберите…" to "Choose…"),
        "notOffered" to ("Оформление и сторис для этого ключа пока недоступны. Они появятся после подключения сервиса к DoDo и обновления ключа." to "Branding and stories are not available for this key yet. They will appear once the service connects to DoDo and the key is refreshed."),
        "keyToggle" to ("Оформление и сторис этого ключа" to "Branding and stories for this key"),
        "privacy" to ("Для загрузки используются публичный ID сервиса и его подтверждённый домен. Ссылка ключа, HWID, модель телефона и настройки соединения не отправляются. При загрузке сервер DoDo получает IP-адрес соединения." to "Content is loaded using the service’s public ID and verified domain. Your key URL, HWID, phone model and connection settings are not sent. The DoDo server receives the connection’s IP address when loading content."),
        "refresh" to ("Обновить оформление и сторис" to "Refresh branding and stories"),
        "stories" to ("Сторис сервиса" to "Service stories"),
        "loading" to ("Загружаем…" to "Loading…"),
        "error" to ("Публичные новости сервиса временно недоступны. Ключи и соединение не изменены. Повторите позже." to "Service content is temporarily unavailable. Your keys and connection are unchanged."),
        "done" to ("Готово" to "Done"),
        "status.disabled" to ("Показ контента выключен" to "Content is disabled"),
        "status.unsupported" to ("Сервис пока не подключён" to "Service is not configured yet"),
        "status.notConnected" to ("Показ можно включить" to "Ready to enable"),
        "status.loading" to ("Загружаем контент…" to "Loading content…"),
        "status.connected" to ("Оформление и сторис доступны" to "Branding and stories are available"),
        "status.unavailable" to ("Контент временно недоступен" to "Content is temporarily unavailable"),
        "viewerTitle" to ("Сторис" to "Stories"),
        "close" to ("Закрыть" to "Close"),
        "back" to ("Назад" to "Back"),
        "next" to ("Далее" to "Next"),
        "retry" to ("Повторить" to "Retry"),
        "until" to ("До" to "Until"),
        "fetching" to ("Получаем сторис…" to "Getting stories…"),
        "none" to ("Нет действующих сторис" to "No current stories"),
        "noneHint" to ("Владелец должен опубликовать историю в кабинете. Черновики и истёкшие публикации здесь не показываются." to "The owner has to publish a story in the cabinet. Drafts and expired stories are not shown here."),
        "update" to ("Обновить" to "Refresh"),
        "mediaFailed" to ("Не удалось загрузить сторис. Проверьте интернет и нажмите «Повторить»." to "Could not load the story. Check the internet and tap “Retry”."),
        "loadingStory" to ("Загружаем сторис…" to "Loading the story…"),
        "show" to ("Показать" to "Show"),
        "ringLabel" to ("Сторис сервиса" to "Service stories")
    )

    // Notification-setting strings per language code: title, description and
    // the hint shown when app notifications are off.
    val notifications: Map<String, Triple<String, String, String>> = mapOf(
        "en" to Triple("Service notifications", "When on, your service can send you notifications.", "Turn on app notifications first."),
        "ru" to Triple("Уведомления от сервиса", "Когда включено, сервис может присылать вам уведомления.", "Сначала включите уведомления приложения."),
        "fa" to Triple("اعلان‌های سرویس", "وقتی روشن باشد، سرویس می‌تواند برایتان اعلان بفرستد.", "ابتدا اعلان‌های برنامه را روشن کنید."),
        "zh" to Triple("服务通知", "开启后，服务方可以向你发送通知。", "请先开启应用通知。"),
        "ar" to Triple("إشعارات الخدمة", "عند التفعيل، يمكن لخدمتك إرسال إشعارات إليك.", "فعّل إشعارات التطبيق أولاً."),
        "vi" to Triple("Thông báo từ dịch vụ", "Khi bật, dịch vụ có thể gửi thông báo cho bạn.", "Hãy bật thông báo của ứng dụng trước.")
    )

    /**
     * Returns Russian text for any code that starts with "ru" and English for every other code, so
     * languages covered by the notifications table still get English here. For example, "RU-ru"
     * becomes "ru-ru" and selects pair.first, while "fa", "en-US" or "" select pair.second.
     */
    fun localize(languageCode: String, key: String): String {
        // An unknown key returns the key itself rather than throwing, so a typo or a missing entry
        // shows up on screen as the raw key, such as "status.offline".
        val pair = strings[key] ?: return key
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale,
        // because locale-specific case rules, such as Turkish dotted and dotless i, could
        // otherwise change how the code is lowercased.
        return if (languageCode.lowercase(Locale.ROOT).startsWith("ru")) pair.first else pair.second
    }
}
