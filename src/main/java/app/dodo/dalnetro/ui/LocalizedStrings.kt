/*
 * Turns a language code and a text key into a user-facing string for the settings, server list,
 * service details, connection check and assistant screens. All the text sits in one read-only
 * nested map, built once when the object is first used. translate is the only entry point and does
 * a pure lookup with no mutable state, so callers may use it from any thread and in any order. It
 * cuts the caller's language tag down to a two-letter code, picks that language's table or the
 * English one, and returns the entry or the key itself. Texts that hold the @value marker come
 * back with the marker unchanged, so the caller must put the number in.
 */
package app.dodo.dalnetro.ui

/**
 * As a Kotlin object this holds a single instance that the JVM sets up lazily and thread-safely on
 * first access, so both maps are built exactly once and shared by every caller.
 */
object LocalizedStrings {
    private val languages = listOf("en", "ru", "fa", "zh", "ar", "vi")

    private val translations = mapOf(
        "en" to mapOf(
            "pingBarsTitle" to "Show ping as bars",
            "pingBarsSub" to "A signal icon instead of milliseconds in the server list.",
            "serverOrderTitle" to "Server order",
            "serverOrderProvider" to "Original",
            "serverOrderPing" to "By ping",
            "serverOrderName" to "By name",
            "providerDetailsTitle" to "What the service sent",
            "providerDetailsServers" to "Servers",
            "providerDetailsName" to "Name",
            "providerDetailsInterval" to "Update interval",
            "providerDetailsHours" to "h",
            "providerDetailsSupport" to "Support",
            "providerDetailsPage" to "Service page",
            "providerDetailsAnnouncement" to "Announcement",
            "providerDetailsRouting" to "Routing rules",
            "providerDetailsMasking" to "Transport settings",
            "providerDetailsFullConfigs" to "Full server configurations",
            "providerDetailsSent" to "sent by the service",
            "autoConnectSettingTitle" to "Connect on launch",
            "autoConnectSettingSub" to "Connect to the last selected server when the app opens.",
            "autoConnectFastestTitle" to "Fastest server",
            "autoConnectFastestSub" to "Before connecting on launch, check the servers of the key and pick the fastest.",
            "autoConnectFastestSearching" to "Looking for the fastest server…",
            "currentConnectionCheckSettingTitle" to "Current connection check",
            "currentConnectionCheckSettingSub" to "Show a manual check on Home while connected. Nothing runs automatically.",
            "currentConnectionCheck" to "Check current connection",
            "currentConnectionChecking" to "Checking…",
            "currentConnectionAvailable" to "Test resource responded: @value ms",
            "currentConnectionFailed" to "No response. Try again or choose another test URL.",
            "currentConnectionHint" to "Uses the current connection rules and the URL in Ping settings. This is not a speed test.",
            "assistantIntro" to "Hi! I'm DoDo, your new helper. I'll find a working server, help add a key and tell you if something goes wrong.",
        ),
        "ru" to mapOf(
            "pingBarsTitle" to "Показывать пинг полосками",
            "pingBarsSub" to "Значок уровня сигнала вместо миллисекунд в списке серверов.",
            "serverOrderTitle" to "Сортировка серверов",
            "serverOrderProvider" to "Исходная",
            "serverOrderPing" to "По пингу",
            "serverOrderName" to "По названию",
            "providerDetailsTitle" to "Что передал сервис",
            "providerDetailsServers" to "Серверы",
            "providerDetailsName" to "Название",
            "providerDetailsInterval" to "Интервал обновления",
            "providerDetailsHours" to "ч",
            "providerDetailsSupport" to "Поддержка",
            "providerDetailsPage" to "Страница сервиса",
            "providerDetailsAnnouncement" to "Объявление",
            "providerDetailsRouting" to "Правила маршрутизации",
            "providerDetailsMasking" to "Параметры транспорта",
            "providerDetailsFullConfigs" to "Полные конфигурации серверов",
            "providerDetailsSent" to "присланы сервисом",
            "autoConnectSettingTitle" to "Подключаться при запуске",
            "autoConnectSettingSub" to "Подключаться к последнему выбранному серверу при открытии приложения.",
            "autoConnectFastestTitle" to "Самый быстрый сервер",
            "autoConnectFastestSub" to "Перед подключением при запуске проверять серверы ключа и выбирать самый быстрый.",
            "autoConnectFastestSearching" to "Ищу самый быстрый сервер…",
            "currentConnectionCheckSettingTitle" to "Проверка текущего подключения",
            "currentConnectionCheckSettingSub" to "Показывать ручную проверку на главной во время подключения. Автоматически ничего не запускается.",
            "currentConnectionCheck" to "Проверить текущее подключение",
            "currentConnectionChecking" to "Проверяем…",
            "currentConnectionAvailable" to "Тестовый ресурс ответил: @value мс",
            "currentConnectionFailed" to "Нет ответа. Повторите проверку или выберите другой тестовый URL.",
            "currentConnectionHint" to "Проверка по текущим правилам соединения и URL из настроек пинга. Это не замер скорости.",
            "assistantIntro" to "Привет! Я DoDo — твой новый помощник. Помогу найти рабочий сервер, добавить ключ и подскажу, если что-то пойдёт не так.",
        ),
        "fa" to mapOf(
            "pingBarsTitle" to "نمایش پینگ با نوار",
            "pingBarsSub" to "در فهرست سرورها به\u200cجای میلی\u200cثانیه، نشانک سیگنال نمایش داده می\u200cشود.",
            "serverOrderTitle" to "ترتیب سرورها",
            "serverOrderProvider" to "اصلی",
            "serverOrderPing" to "پینگ",
            "serverOrderName" to "نام",
            "providerDetailsTitle" to "آنچه سرویس فرستاده",
            "providerDetailsServers" to "سرورها",
            "providerDetailsName" to "نام",
            "providerDetailsInterval" to "فاصله به\u200cروزرسانی",
            "providerDetailsHours" to "ساعت",
            "providerDetailsSupport" to "پشتیبانی",
            "providerDetailsPage" to "صفحه سرویس",
            "providerDetailsAnnouncement" to "اطلاعیه",
            "providerDetailsRouting" to "قواعد مسیریابی",
            "providerDetailsMasking" to "تنظیمات انتقال",
            "providerDetailsFullConfigs" to "پیکربندی کامل سرورها",
            "providerDetailsSent" to "ارسال\u200cشده از سوی سرویس",
            "autoConnectSettingTitle" to "اتصال هنگام باز شدن",
            "autoConnectSettingSub" to "با باز شدن برنامه، اتصال با آخرین سرور انتخاب\u200cشده روشن می\u200cشود.",
            "autoConnectFastestTitle" to "سریع\u200cترین سرور",
            "autoConnectFastestSub" to "پیش از اتصال هنگام باز شدن، سرورهای کلید بررسی و سریع\u200cترین انتخاب می\u200cشود.",
            "autoConnectFastestSearching" to "در حال یافتن سریع\u200cترین سرور…",
            "currentConnectionCheckSettingTitle" to "بررسی اتصال فعلی",
            "currentConnectionCheckSettingSub" to "هنگام اتصال، بررسی دستی را در صفحه اصلی نشان بده. هیچ بررسی خودکاری انجام نمی\u200cشود.",
            "currentConnectionCheck" to "بررسی اتصال فعلی",
            "currentConnectionChecking" to "در حال بررسی…",
            "currentConnectionAvailable" to "پاسخ منبع آزمایشی: @value میلی\u200cثانیه",
            "currentConnectionFailed" to "پاسخی دریافت نشد. دوباره امتحان کنید یا نشانی آزمایشی دیگری انتخاب کنید.",
            "currentConnectionHint" to "با قوانین فعلی اتصال و نشانی تنظیمات پینگ بررسی می\u200cشود. این آزمایش سرعت نیست.",
            "assistantIntro" to "سلام! من DoDo هستم، دستیار جدید شما. سرور فعال پیدا می\u200cکنم، در افزودن کلید کمک می\u200cکنم و اگر مشکلی پیش بیاید خبرتان می\u200cکنم.",
        ),
        "zh" to mapOf(
            "pingBarsTitle" to "以信号格显示延迟",
            "pingBarsSub" to "在服务器列表中用信号图标代替毫秒数。",
            "serverOrderTitle" to "服务器排序",
            "serverOrderProvider" to "默认",
            "serverOrderPing" to "按延迟",
            "serverOrderName" to "按名称",
            "providerDetailsTitle" to "服务方下发的内容",
            "providerDetailsServers" to "服务器",
            "providerDetailsName" to "名称",
            "providerDetailsInterval" to "更新间隔",
            "providerDetailsHours" to "小时",
            "providerDetailsSupport" to "客服",
            "providerDetailsPage" to "服务页面",
            "providerDetailsAnnouncement" to "公告",
            "providerDetailsRouting" to "路由规则",
            "providerDetailsMasking" to "传输设置",
            "providerDetailsFullConfigs" to "完整服务器配置",
            "providerDetailsSent" to "由服务方下发",
            "autoConnectSettingTitle" to "启动时连接",
            "autoConnectSettingSub" to "打开应用时使用上次选择的服务器开启连接。",
            "autoConnectFastestTitle" to "最快的服务器",
            "autoConnectFastestSub" to "启动时连接前先检查该密钥的服务器并选择最快的。",
            "autoConnectFastestSearching" to "正在寻找最快的服务器…",
            "currentConnectionCheckSettingTitle" to "当前连接检查",
            "currentConnectionCheckSettingSub" to "连接时在主页显示手动检查按钮。不会自动运行检查。",
            "currentConnectionCheck" to "检查当前连接",
            "currentConnectionChecking" to "正在检查…",
            "currentConnectionAvailable" to "测试资源响应：@value 毫秒",
            "currentConnectionFailed" to "无响应。请重试或选择其他测试网址。",
            "currentConnectionHint" to "使用当前连接规则和 Ping 设置中的网址。这不是测速。",
            "assistantIntro" to "你好！我是 DoDo，你的新助手。我会帮你找到可用的服务器、添加密钥，出现问题时也会提醒你。",
        ),
        "ar" to mapOf(
            "pingBarsTitle" to "عرض البينغ كأشرطة",
            "pingBarsSub" to "أيقونة إشارة بدل الملّي ثانية في قائمة الخوادم.",
            "serverOrderTitle" to "ترتيب الخوادم",
            "serverOrderProvider" to "الأصلي",
            "serverOrderPing" to "البينغ",
            "serverOrderName" to "الاسم",
            "providerDetailsTitle" to "ما أرسلته الخدمة",
            "providerDetailsServers" to "الخوادم",
            "providerDetailsName" to "الاسم",
            "providerDetailsInterval" to "فترة التحديث",
            "providerDetailsHours" to "س",
            "providerDetailsSupport" to "الدعم",
            "providerDetailsPage" to "صفحة الخدمة",
            "providerDetailsAnnouncement" to "إعلان",
            "providerDetailsRouting" to "قواعد التوجيه",
            "providerDetailsMasking" to "إعدادات النقل",
            "providerDetailsFullConfigs" to "إعدادات الخوادم الكاملة",
            "providerDetailsSent" to "مرسلة من الخدمة",
            "autoConnectSettingTitle" to "الاتصال عند الفتح",
            "autoConnectSettingSub" to "تشغيل الاتصال بآخر خادم محدد عند فتح التطبيق.",
            "autoConnectFastestTitle" to "أسرع خادم",
            "autoConnectFastestSub" to "قبل الاتصال عند الفتح، تُفحص خوادم المفتاح ويُختار الأسرع.",
            "autoConnectFastestSearching" to "جارٍ البحث عن أسرع خادم…",
            "currentConnectionCheckSettingTitle" to "فحص الاتصال الحالي",
            "currentConnectionCheckSettingSub" to "إظهار فحص يدوي في الرئيسية عند الاتصال. لا يُشغّل أي فحص تلقائياً.",
            "currentConnectionCheck" to "فحص الاتصال الحالي",
            "currentConnectionChecking" to "جارٍ الفحص…",
            "currentConnectionAvailable" to "استجاب مورد الاختبار: @value مللي ثانية",
            "currentConnectionFailed" to "لا توجد استجابة. أعد المحاولة أو اختر عنوان اختبار آخر.",
            "currentConnectionHint" to "يستخدم قواعد الاتصال الحالية وعنوان إعدادات Ping. ليس اختبار سرعة.",
            "assistantIntro" to "مرحباً! أنا DoDo، مساعدك الجديد. سأجد لك خادماً يعمل، وأساعدك في إضافة مفتاح، وأنبّهك إذا حدث خطأ ما.",
        ),
        "vi" to mapOf(
            "pingBarsTitle" to "Hiển thị ping bằng vạch",
            "pingBarsSub" to "Biểu tượng tín hiệu thay cho mili giây trong danh sách máy chủ.",
            "serverOrderTitle" to "Sắp xếp máy chủ",
            "serverOrderProvider" to "Mặc định",
            "serverOrderPing" to "Ping",
            "serverOrderName" to "Tên",
            "providerDetailsTitle" to "Dịch vụ đã gửi gì",
            "providerDetailsServers" to "Máy chủ",
            "providerDetailsName" to "Tên",
            "providerDetailsInterval" to "Chu kỳ cập nhật",
            "providerDetailsHours" to "giờ",
            "providerDetailsSupport" to "Hỗ trợ",
            "providerDetailsPage" to "Trang dịch vụ",
            "providerDetailsAnnouncement" to "Thông báo",
            "providerDetailsRouting" to "Quy tắc định tuyến",
            "providerDetailsMasking" to "Cài đặt truyền tải",
            "providerDetailsFullConfigs" to "Cấu hình máy chủ đầy đủ",
            "providerDetailsSent" to "do dịch vụ gửi",
            "autoConnectSettingTitle" to "Kết nối khi mở ứng dụng",
            "autoConnectSettingSub" to "Bật kết nối với máy chủ đã chọn gần nhất khi mở ứng dụng.",
            "autoConnectFastestTitle" to "Máy chủ nhanh nhất",
            "autoConnectFastestSub" to "Trước khi kết nối lúc mở ứng dụng, kiểm tra các máy chủ của khóa và chọn máy nhanh nhất.",
            "autoConnectFastestSearching" to "Đang tìm máy chủ nhanh nhất…",
            "currentConnectionCheckSettingTitle" to "Kiểm tra kết nối hiện tại",
            "currentConnectionCheckSettingSub" to "Hiện nút kiểm tra thủ công trên Trang chủ khi đang kết nối. Không tự động chạy kiểm tra.",
            "currentConnectionCheck" to "Kiểm tra kết nối hiện tại",
            "currentConnectionChecking" to "Đang kiểm tra…",
            "currentConnectionAvailable" to "Tài nguyên thử nghiệm phản hồi: @value ms",
            "currentConnectionFailed" to "Không có phản hồi. Hãy thử lại hoặc chọn URL thử nghiệm khác.",
            "currentConnectionHint" to "Dùng quy tắc kết nối hiện tại và URL trong cài đặt Ping. Đây không phải đo tốc độ.",
            "assistantIntro" to "Xin chào! Mình là DoDo, trợ lý mới của bạn. Mình sẽ tìm máy chủ đang hoạt động, giúp thêm khóa và báo cho bạn nếu có gì không ổn.",
        ),
    )

    // Unknown languages fall back to the English table; unknown keys are returned as is.
    fun translate(languageCode: String, key: String): String {
        // Kotlin's lowercase() uses the invariant locale, so the result does not depend on the
        // device's locale. take(2) keeps at most two characters and never throws on short input.
        // For example, "ru-RU" becomes "ru" and "ZH_Hans" becomes "zh". "fil" becomes "fi", which
        // has no table. "e" stays "e" and the empty string stays empty, and both of those fall
        // through to English on the next line. Only the first two characters count, so region or
        // script suffixes cannot pick a different table.
        val code = languageCode.lowercase().take(2)
        // getValue throws NoSuchElementException when the key is missing, but "en" is always
        // present in the map above, so this line cannot throw as long as the English table stays.
        // The whole English table is chosen only when no table matches the two-letter code. A
        // known language with a missing key does not reach English here.
        val table = translations[code] ?: translations.getValue("en")
        // Because the lookup stays inside the chosen table, a key that exists in English but is
        // missing from, say, the "vi" table returns the key text, such as "pingBarsTitle", to
        // Vietnamese users. The returned string is the stored text exactly, with no formatting. So
        // "currentConnectionAvailable" in English yields "Test resource responded: @value ms", and
        // the caller turns @value into the measured number, for example 120, giving "Test resource
        // responded: 120 ms".
        return table[key] ?: key
    }
}
