/*
 * Holds every visible text of the Kill Switch settings screen in six languages and turns a
 * language code plus a string key into display text. The texts explain that on Android the
 * protection is the system's always-on VPN and connection-blocking options, and they supply the
 * button, state and warning labels for that screen. Data flows one way: translate picks one
 * language table from the nested map, then reads the key from that table. Nothing here changes
 * after creation, so calls need no order and may come from any thread. Lookup falls back first on
 * the language and then on the key.
 */
package app.dodo.dalnetro.settings

import java.util.Locale

/**
 * All visible strings for the Kill Switch screen in the six interface languages, keyed by
 * language code.
 */
internal object KillSwitchStrings {
    /**
     * Names the six language codes in the same order as the outer keys of translations. Each code
     * is two lowercase letters, which matches how translate trims and lowercases its input before
     * the lookup. When adding a language, add its code here and add a table with the same code
     * below, so the two lists stay in step.
     */
    private val supportedLanguages = listOf("en", "ru", "fa", "zh", "ar", "vi")

    /**
     * Outer keys are two-letter lowercase codes, because translate only ever looks up a
     * two-character lowercase prefix; a longer or uppercase outer key could never be reached. Each
     * inner table is a linkedMapOf, so iterating a table gives its entries in the order written.
     * Every table carries the same sixteen keys. A key missing from one language does not fall
     * back to English: translate returns the raw key for that language. So a new key must go into
     * all six tables. Strings here are plain text and contain no format placeholders.
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "en" to linkedMapOf(
            "killSwitchTitle" to "Kill Switch",
            "killSwitchSubtitle" to
                "Stops traffic if the connection drops unexpectedly.",
            "killSwitchAndroidIntro" to
                "On Android, Kill Switch is a system setting. Open the VPN settings, tap " +
                "the gear next to DoDo and turn on “Always-on VPN” and “Block connections " +
                "without VPN”.",
            "killSwitchAndroidEffect" to
                "Android then starts the connection when the device turns on and after " +
                "DoDo updates, and traffic stays inside it: if the connection stops, there " +
                "is no internet until it is back. DoDo connects the server you selected last.",
            "killSwitchAndroidDisconnect" to
                "While the block is on, disconnecting in DoDo leaves the device without " +
                "internet until you connect again or turn the block off.",
            "killSwitchAndroidExcludedApps" to
                "Apps excluded from the connection in Split Tunnel have no internet while " +
                "the block is on.",
            "killSwitchOpenSettings" to "Open VPN settings",
            "killSwitchSettingsUnavailable" to
                "Could not open the VPN settings on this device. Find “VPN” in the system settings.",
            "killSwitchStateTitle" to "Current state",
            "killSwitchAlwaysOn" to "Always-on VPN",
            "killSwitchLockdown" to "Block connections without VPN",
            "killSwitchOn" to "On",
            "killSwitchOff" to "Off",
            "killSwitchStateNeedsVpn" to "Connect DoDo to see the current state.",
            "killSwitchLockdownDisconnected" to
                "The connection is off, but “Block connections without VPN” is on, so " +
                "this device has no internet now. Connect again or turn the block off in " +
                "the system VPN settings.",
            "done" to "Done",
        ),
        "ru" to linkedMapOf(
            "killSwitchTitle" to "Kill Switch",
            "killSwitchSubtitle" to
                "Останавливает трафик при неожиданном обрыве соединения.",
            "killSwitchAndroidIntro" to
                "На Android Kill Switch — это системная настройка. Откройте настройки " +
                "VPN, нажмите на шестерёнку рядом с DoDo и включите " +
                "«Постоянная VPN» и «Блокировать соединения без VPN».",
            "killSwitchAndroidEffect" to
                "Тогда Android сам включает соединение при запуске устройства и после " +
                "обновления DoDo, а трафик остаётся внутри него: если соединение " +
                "остановится, интернета не будет, пока оно снова не подключится. DoDo " +
                "подключает последний выбранный сервер.",
            "killSwitchAndroidDisconnect" to
                "Пока блокировка включена, после отключения в DoDo на устройстве не " +
                "будет интернета, пока вы снова не подключитесь или не выключите блокировку.",
            "killSwitchAndroidExcludedApps" to
                "Приложения, исключённые из соединения в «Разделённом туннеле», не " +
                "получат интернет, пока включена блокировка.",
            "killSwitchOpenSettings" to "Открыть настройки VPN",
            "killSwitchSettingsUnavailable" to
                "Не удалось открыть настройки VPN на этом устройстве. Найдите раздел " +
                "«VPN» в системных настройках.",
            "killSwitchStateTitle" to "Текущее состояние",
            "killSwitchAlwaysOn" to "Постоянная VPN",
            "killSwitchLockdown" to "Блокировать соединения без VPN",
            "killSwitchOn" to "Включено",
            "killSwitchOff" to "Выключено",
            "killSwitchStateNeedsVpn" to "Подключите DoDo, чтобы увидеть текущее состояние.",
            "killSwitchLockdownDisconnected" to
                "Соединение отключено, но включено «Блокировать соединения без VPN», " +
                "поэтому сейчас на устройстве нет интернета. Подключитесь снова или " +
                "выключите блокировку в системных настройках VPN.",
            "done" to "Готово",
        ),
        "fa" to linkedMapOf(
            "killSwitchTitle" to "Kill Switch",
            "killSwitchSubtitle" to
                "در صورت قطع غیرمنتظره\u0654 اتصال، ترافیک را متوقف می\u200cکند.",
            "killSwitchAndroidIntro" to
                "در اندروید، Kill Switch یک تنظیم سیستمی است. تنظیمات VPN را باز کنید، " +
                "روی چرخ\u200cدنده\u0654 کنار DoDo بزنید و «VPN همیشه روشن» و " +
                "«مسدود کردن اتصال‌های بدون VPN» را روشن کنید.",
            "killSwitchAndroidEffect" to
                "در این حالت اندروید هنگام روشن شدن دستگاه و پس از به‌روزرسانی DoDo، اتصال را " +
                "برقرار می‌کند و ترافیک داخل آن می‌ماند: اگر اتصال متوقف شود، تا وصل " +
                "شدن دوباره اینترنت ندارید. DoDo به آخرین سروری که انتخاب کرده‌اید " +
                "وصل می‌شود.",
            "killSwitchAndroidDisconnect" to
                "تا وقتی مسدودسازی روشن است، با قطع اتصال در DoDo دستگاه تا اتصال دوباره " +
                "یا خاموش کردن مسدودسازی اینترنت ندارد.",
            "killSwitchAndroidExcludedApps" to
                "برنامه‌هایی که «تونل تفکیک‌شده» آن‌ها را خارج از اتصال می‌فرستد، تا وقتی " +
                "مسدودسازی روشن است اینترنت ندارند.",
            "killSwitchOpenSettings" to "باز کردن تنظیمات VPN",
            "killSwitchSettingsUnavailable" to
                "تنظیمات VPN در این دستگاه باز نشد. بخش «VPN» را در تنظیمات سیستم پیدا کنید.",
            "killSwitchStateTitle" to "وضعیت فعلی",
            "killSwitchAlwaysOn" to "VPN همیشه روشن",
            "killSwitchLockdown" to "مسدود کردن اتصال‌های بدون VPN",
            "killSwitchOn" to "روشن",
            "killSwitchOff" to "خاموش",
            "killSwitchStateNeedsVpn" to "برای دیدن وضعیت فعلی، DoDo را وصل کنید.",
            "killSwitchLockdownDisconnected" to
                "اتصال خاموش است، اما «مسدود کردن اتصال‌های بدون VPN» روشن است و اکنون " +
                "دستگاه اینترنت ندارد. دوباره وصل شوید یا مسدودسازی را در تنظیمات VPN " +
                "سیستم خاموش کنید.",
            "done" to "تمام",
        ),
        "zh" to linkedMapOf(
            "killSwitchTitle" to "Kill Switch",
            "killSwitchSubtitle" to "连接意外断开时停止流量。",
            "killSwitchAndroidIntro" to
                "在 Android 上，Kill Switch 是一项系统设置。请打开 VPN 设置，点按 DoDo " +
                "旁边的齿轮图标，然后开启“始终开启的 VPN”和“屏蔽未使用 VPN 的所有连接”。",
            "killSwitchAndroidEffect" to
                "之后，Android 会在设备开机时和 DoDo 更新后自动启动连接，流量始终留在连接内：" +
                "如果连接停止，在重新连接之前无法上网。DoDo 会连接您最后选择的服务器。",
            "killSwitchAndroidDisconnect" to
                "开启屏蔽后，在 DoDo 中断开连接会使设备无法上网，直到您重新连接或关闭屏蔽。",
            "killSwitchAndroidExcludedApps" to
                "在“分应用代理”中设为不经过连接的应用，在开启屏蔽期间无法上网。",
            "killSwitchOpenSettings" to "打开 VPN 设置",
            "killSwitchSettingsUnavailable" to
                "无法在此设备上打开 VPN 设置。请在系统设置中查找“VPN”。",
            "killSwitchStateTitle" to "当前状态",
            "killSwitchAlwaysOn" to "始终开启的 VPN",
            "killSwitchLockdown" to "屏蔽未使用 VPN 的所有连接",
            "killSwitchOn" to "已开启",
            "killSwitchOff" to "已关闭",
            "killSwitchStateNeedsVpn" to "连接 DoDo 后即可查看当前状态。",
            "killSwitchLockdownDisconnected" to
                "连接已断开，但“屏蔽未使用 VPN 的所有连接”仍处于开启状态，因此设备现在无法上网。" +
                "请重新连接，或在系统 VPN 设置中关闭屏蔽。",
            "done" to "完成",
        ),
        "ar" to linkedMapOf(
            "killSwitchTitle" to "Kill Switch",
            "killSwitchSubtitle" to
                "يوقف حركة البيانات إذا انقطع الاتصال فجأة.",
            "killSwitchAndroidIntro" to
                "على Android، يُعدّ Kill Switch إعدادًا من إعدادات النظام. افتح إعدادات " +
                "VPN، واضغط على رمز الترس بجانب DoDo، ثم فعّل «شبكة VPN دائمة " +
                "التشغيل» و«حظر الاتصالات بدون VPN».",
            "killSwitchAndroidEffect" to
                "عندها يشغّل Android الاتصال عند تشغيل الجهاز وبعد تحديث DoDo، وتبقى " +
                "حركة البيانات داخله: إذا توقف الاتصال فلن يتوفر الإنترنت حتى تتصل من " +
                "جديد. يتصل DoDo بآخر خادم اخترته.",
            "killSwitchAndroidDisconnect" to
                "ما دام الحظر مفعّلًا، فإن قطع الاتصال في DoDo يترك الجهاز بلا إنترنت " +
                "حتى تتصل مجددًا أو توقف الحظر.",
            "killSwitchAndroidExcludedApps" to
                "التطبيقات المستثناة من الاتصال في «النفق المنفصل» لن تتصل بالإنترنت " +
                "ما دام الحظر مفعّلًا.",
            "killSwitchOpenSettings" to "فتح إعدادات VPN",
            "killSwitchSettingsUnavailable" to
                "تعذّر فتح إعدادات VPN على هذا الجهاز. ابحث عن «VPN» في إعدادات النظام.",
            "killSwitchStateTitle" to "الحالة الحالية",
            "killSwitchAlwaysOn" to "شبكة VPN دائمة التشغيل",
            "killSwitchLockdown" to "حظر الاتصالات بدون VPN",
            "killSwitchOn" to "مفعّل",
            "killSwitchOff" to "متوقف",
            "killSwitchStateNeedsVpn" to "اتصل عبر DoDo لرؤية الحالة الحالية.",
            "killSwitchLockdownDisconnected" to
                "تم إيقاف الاتصال، لكن «حظر الاتصالات بدون VPN» مفعّل، لذا لا يوجد " +
                "إنترنت على الجهاز الآن. اتصل مجددًا أو أوقف الحظر من إعدادات VPN في " +
                "النظام.",
            "done" to "تم",
        ),
        "vi" to linkedMapOf(
            "killSwitchTitle" to "Kill Switch",
            "killSwitchSubtitle" to "Dừng lưu lượng nếu kết nối bị ngắt đột ngột.",
            "killSwitchAndroidIntro" to
                "Trên Android, Kill Switch là một cài đặt hệ thống. Hãy mở cài đặt VPN, " +
                "nhấn biểu tượng bánh răng cạnh DoDo rồi bật “VPN luôn bật” và “Chặn các " +
                "kết nối không có VPN”.",
            "killSwitchAndroidEffect" to
                "Khi đó Android sẽ tự bật kết nối khi thiết bị khởi động và sau khi DoDo " +
                "cập nhật, lưu lượng luôn ở trong kết nối: nếu kết nối dừng, sẽ không có " +
                "Internet cho đến khi kết nối lại. DoDo kết nối máy chủ bạn chọn gần nhất.",
            "killSwitchAndroidDisconnect" to
                "Khi chế độ chặn đang bật, ngắt kết nối trong DoDo sẽ khiến thiết bị mất " +
                "internet cho đến khi bạn kết nối lại hoặc tắt chế độ chặn.",
            "killSwitchAndroidExcludedApps" to
                "Các ứng dụng được “Tách đường hầm” cho đi ngoài kết nối sẽ không có " +
                "internet khi chế độ chặn đang bật.",
            "killSwitchOpenSettings" to "Mở cài đặt VPN",
            "killSwitchSettingsUnavailable" to
                "Không mở được cài đặt VPN trên thiết bị này. Hãy tìm mục “VPN” trong " +
                "cài đặt hệ thống.",
            "killSwitchStateTitle" to "Trạng thái hiện tại",
            "killSwitchAlwaysOn" to "VPN luôn bật",
            "killSwitchLockdown" to "Chặn các kết nối không có VPN",
            "killSwitchOn" to "Đang bật",
            "killSwitchOff" to "Đang tắt",
            "killSwitchStateNeedsVpn" to "Hãy kết nối DoDo để xem trạng thái hiện tại.",
            "killSwitchLockdownDisconnected" to
                "Kết nối đã tắt nhưng “Chặn các kết nối không có VPN” vẫn bật, nên thiết " +
                "bị hiện không có internet. Hãy kết nối lại hoặc tắt chế độ chặn trong " +
                "cài đặt VPN của hệ thống.",
            "done" to "Xong",
        ),
    )

    /** Looks up [key] by the first two letters of [languageCode], falling back to English, then to the key itself. */
    fun translate(languageCode: String, key: String): String {
        val table = translations[languageCode.lowercase(Locale.ROOT).take(2)] ?: translations.getValue("en")
        // If the chosen table lacks the key, the key string itself is returned, so the screen
        // shows raw text instead of crashing. For example, translate("ru", "killSwitchTitle")
        // returns "Kill Switch", while translate("ru", "unknownKey") returns "unknownKey" even if
        // English had that key. This happens because English is only used when the language is
        // unknown, not when a key is absent. An empty key returns an empty string. The result is
        // never null.
        return table[key] ?: key
    }
}
