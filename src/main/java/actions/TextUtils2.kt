/*
 * Holds the user-facing strings for the assistant, key-trouble, reminder and key-link texts in six
 * languages, and answers lookups by language code and key. Most text is stored as parallel lists:
 * one list of keys per group, and one list of messages per language in the same order. The lazy
 * translations table zips these lists by position into one flat map per language. getLanguageTable
 * reduces a locale tag to two letters and falls back to English for unknown languages, and
 * translate falls back to the key name when that table lacks the key. Tokens such as @name, @value
 * and @days come back unfilled.
 */
package actions

/**
 * A Kotlin object is a single shared instance. Every member is a read-only list or map built once,
 * so all lookups read the same data. The only computed state is the lazily built translations
 * table.
 */
object LocalizedTextCatalog {
    // Per-language table: each key list paired with its messages, plus the subscription labels.
    val translations: Map<String, Map<String, String>> by lazy {
        // associateWith uses supportedLanguages, in its order, as the outer keys, so that list
        // alone decides which languages exist. A language present in the message maps but absent
        // from supportedLanguages can never be reached. A listed language missing from one group
        // gets no entries for that group, because orEmpty turns the null list into an empty one
        // and zip then yields nothing. translate answers those keys with the bare key name, not
        // with English.
        supportedLanguages.associateWith { languageCode ->
            buildMap {
                // zip pairs keys and messages by index and stops at the shorter list. For example,
                // the twentieth key, assistantBack, takes the twentieth English string, "Back". To
                // add a key, insert its message at the same position in every language list;
                // otherwise every later key shifts onto its neighbour's text. A list that is too
                // short silently loses its trailing keys, and extra messages are silently dropped.
                putAll(assistantKeys.zip(assistantMessages[languageCode].orEmpty()))
                putAll(troubleKeys.zip(troubleMessages[languageCode].orEmpty()))
                // The reminder group has six keys and six messages per language. For example, in
                // Vietnamese reminderCheck, the fourth key, becomes "Kiểm tra".
                putAll(reminderKeys.zip(reminderMessages[languageCode].orEmpty()))
                // Subscription labels are already key-to-text maps, so no positional pairing
                // applies to them. Because each putAll overwrites existing entries, a key name
                // repeated across groups keeps the value from the group added later, and these
                // labels are added last. Today the groups use distinct key names, so nothing is
                // overwritten.
                putAll(subscriptionLabels[languageCode].orEmpty())
            }
        }
    }

    /**
     * This list is declared below translations, which works only because translations is lazy.
     * Object properties initialize top to bottom, so an eager initializer above would read this
     * list and the message maps before they were assigned, and fail. The lazy block first runs on
     * the first lookup, only once, under the default synchronized lazy mode. "en" must stay in
     * this list because getLanguageTable depends on it.
     */
    val supportedLanguages = listOf("en", "ru", "fa", "zh", "ar", "vi")

    /**
     * Returns the whole flat table for one language, so a caller can look up many keys after
     * normalizing the code only once. The first call here also builds all six tables.
     */
    fun getLanguageTable(languageCode: String): Map<String, String> {
        // lowercase() does not depend on the device locale, and take(2) keeps at most two
        // characters. So "ru-RU" and "RU" both become "ru", and "zh_Hant" becomes "zh". An empty
        // code stays "" and "e" stays "e"; neither is a table key. A longer code is matched only
        // by its first two letters.
        val normalized = languageCode.lowercase().take(2)
        // Any code outside supportedLanguages, including the empty and one-letter cases above,
        // gets the English table. getValue throws NoSuchElementException if "en" is missing, so
        // English must always remain among the built tables.
        return translations[normalized] ?: translations.getValue("en")
    }

    /**
     * The lookup never throws for any key. translate("de", "assistantBack") finds no "de" table,
     * uses English and returns "Back". translate("fa", "unknownKey") returns "unknownKey".
     */
    fun translate(languageCode: String, key: String): String {
        // A key missing from the chosen table returns the key string itself, not the English text.
        // A partly translated language therefore shows raw key names in its gaps rather than
        // English. Tokens such as @name in the returned text are not replaced here.
        return getLanguageTable(languageCode)[key] ?: key
    }

    /**
     * The order of these 49 keys is the contract for every assistantMessages list: each key is
     * bound to the message at the same index. Reordering, removing or inserting a key here changes
     * which text every later key receives in all six languages. Each key name appears once; a
     * repeated name would keep only the later message, because the table build overwrites earlier
     * entries.
     */
    val assistantKeys = listOf(
        "assistantSettingTitle", "assistantSettingSub", "assistantTitle", "assistantHello",
        "assistantNoSubscription", "assistantFindServer", "assistantWhichSubscription",
        "assistantCurrent", "assistantSearching", "assistantFound", "assistantNothing",
        "assistantConnect", "assistantCheckConnection", "assistantShare", "assistantShareHint",
        "assistantRefresh", "assistantSupport", "assistantRenew", "assistantExpired",
        "assistantBack", "assistantOpen", "assistantCannotCheck", "assistantConnectFailed",
        "assistantServerDown", "assistantExpiring", "assistantShareVPN",
        "assistantShareVPNOff", "assistantShareVPNOn", "assistantShareVPNEnable", "assistantShareVPNDisable",
        "assistantSlow", "assistantSlowNeedVPN", "assistantSlowChecking",
        "assistantSlowGood", "assistantSlowMedium", "assistantSlowBad",
        "assistantReport", "assistantReportCopied",
        "assistantStepsTitle", "assistantStep1", "assistantStep2", "assistantStep3",
        "assistantHint", "assistantFromProvider", "assistantSubscription",
        "assistantPickSubscription", "assistantAddHelp", "assistantCurrentProvider",
        "assistantChange",
    )

    val assistantMessages = mapOf(
        "en" to listOf(
            "DoDo helper",
            "DoDo on Home: finds a working server and suggests useful actions.",
            "DoDo helper",
            "Hi! I am DoDo. How can I help?",
            "Add a key first: scan a QR code or paste its link.",
            "Find a working server",
            "Which key should I search?",
            "selected now",
            "Checking the servers of “@name”…",
            "Found: @name — @value ms. I have already selected this server.",
            "No server of “@name” answered. Try updating the key or contact support.",
            "Connect",
            "Check current connection",
            "Share the key",
            "This key can be shared — I will show a QR code.",
            "Update the key",
            "Contact support",
            "Renew the key",
            "The key “@name” has ended.",
            "Back",
            "Open DoDo helper",
            "I could not start the check right now. If you are connected with Kill Switch, disconnect and try again.",
            "Could not connect to “@name”. Shall I find another working server?",
            "The server “@name” is not answering now. Shall I find another working server?",
            "The key “@name” ends soon: @value left. Renew it in advance.",
            "Share the connection with another device",
            "Connection sharing is off. Turn it on? Other devices on your Wi-Fi will be able to use the internet through this phone.",
            "Sharing is on. On the other device set a proxy with these values. It works while you are connected; a change applies on the next connection.",
            "Turn sharing on", "Turn sharing off",
            "Why is it slow?",
            "Connect and I will check how fast the server answers.",
            "Checking the connection…",
            "The connection is fine: the answer came in @value ms. If one site or app is slow, the cause is most likely there.",
            "The server answers slowly: @value ms. Shall I find a faster one?",
            "The server hardly answers. Shall I find another working server?",
            "Report a problem",
            "I copied the details: app version, phone model and server name. Paste them into your message to support.",
            "Three steps to connect:",
            "Add a key",
            "Choose a server",
            "Tap “Connect”",
            "Hi! Tap me",
            "Message from @name:",
            "Key: @name",
            "Which key shall I work with?",
            "Hi! I am DoDo. To begin, add your key: scan its QR code or paste its link. The “+” button at the top does the same.",
            "Current service",
            "Change",
        ),
        "ru" to listOf(
            "DoDo-помощник",
            "DoDo на главном экране: найдёт рабочий сервер и подскажет полезные действия.",
            "DoDo-помощник",
            "Привет! Я DoDo. Чем помочь?",
            "Сначала добавьте ключ: отсканируйте QR-код или вставьте ссылку.",
            "Найти рабочий сервер",
            "В каком ключе искать?",
            "сейчас выбрана",
            "Проверяю серверы в «@name»…",
            "Нашёл: @name — @value мс. Я уже выбрал этот сервер.",
            "Ни один сервер в «@name» не ответил. Попробуйте обновить ключ или напишите в поддержку.",
            "Подключить",
            "Проверить текущее подключение",
            "Поделиться ключом",
            "Этим ключом можно делиться — покажу QR-код.",
            "Обновить ключ",
            "Написать в поддержку",
            "Продлить ключ",
            "Срок ключа «@name» закончился.",
            "Назад",
            "Открыть DoDo-помощника",
            "Сейчас проверку запустить не получилось. Если включено соединение с Kill Switch, отключитесь и попробуйте ещё раз.",
            "Не получилось подключиться к «@name». Найти другой рабочий сервер?",
            "Сервер «@name» сейчас не отвечает. Найти другой рабочий сервер?",
            "Срок ключа «@name» скоро закончится: осталось @value. Продлите его заранее.",
            "Раздать соединение другому устройству",
            "Раздача соединения выключена. Включить? Другие устройства в вашей сети Wi-Fi смогут выходить в интернет через этот телефон.",
            "Раздача включена. На другом устройстве укажите прокси с этими данными. Работает, пока вы подключены; изменение применяется при следующем подключении.",
            "Включить раздачу", "Выключить раздачу",
            "Почему медленно?",
            "Подключитесь, и я проверю, как быстро отвечает сервер.",
            "Проверяю подключение…",
            "Подключение в порядке: ответ пришёл за @value мс. Если медленно работает один сайт или одно приложение, дело, скорее всего, в нём.",
            "Сервер отвечает медленно: @value мс. Найти сервер быстрее?",
            "Сервер почти не отвечает. Найти другой рабочий сервер?",
            "Сообщить о проблеме",
            "Я скопировал сведения: версию приложения, модель телефона и название сервера. Вставьте их в сообщение поддержке.",
            "Три шага до подключения:",
            "Добавьте ключ",
            "Выберите сервер",
            "Нажмите «Подключить»",
            "Привет! Нажмите на меня",
            "Сообщение от @name:",
            "Ключ: @name",
            "С каким ключом работаем?",
            "Привет! Я DoDo. Чтобы начать, добавьте ключ: отсканируйте QR-код или вставьте ссылку. Кнопка «+» вверху экрана делает то же самое.",
            "Текущий сервис",
            "Сменить",
        ),
        "fa" to listOf(
            "دستیار DoDo",
            "DoDo در صفحه اصلی: سرور فعال را پیدا می‌کند و کارهای مفید را پیشنهاد می‌دهد.",
            "دستیار DoDo",
            "سلام! من DoDo هستم. چه کمکی می‌توانم بکنم؟",
            "ابتدا یک کلید اضافه کنید: کد QR را اسکن کنید یا پیوند آن را جای‌گذاری کنید.",
            "یافتن سرور فعال",
            "در کدام کلید جست‌وجو کنم؟",
            "اکنون انتخاب شده",
            "در حال بررسی سرورهای «@name»…",
            "پیدا شد: @name — @value میلی‌ثانیه. این سرور را انتخاب کردم.",
            "هیچ سروری در «@name» پاسخ نداد. کلید را به‌روزرسانی کنید یا با پشتیبانی تماس بگیرید.",
            "اتصال",
            "بررسی اتصال فعلی",
            "اشتراک‌گذاری کلید",
            "این کلید را می‌توان به اشتراک گذاشت — کد QR را نشان می‌دهم.",
            "به‌روزرسانی کلید",
            "تماس با پشتیبانی",
            "تمدید کلید",
            "کلید «@name» به پایان رسیده است.",
            "بازگشت",
            "باز کردن دستیار DoDo",
            "اکنون نتوانستم بررسی را شروع کنم. اگر اتصال با Kill Switch روشن است، اتصال را خاموش کنید و دوباره امتحان کنید.",
            "اتصال به «@name» انجام نشد. سرور فعال دیگری پیدا کنم؟",
            "سرور «@name» اکنون پاسخ نمی‌دهد. سرور فعال دیگری پیدا کنم؟",
            "کلید «@name» به‌زودی تمام می‌شود: @value باقی مانده است. زودتر تمدیدش کنید.",
            "اشتراک‌گذاری اتصال با دستگاه دیگر",
            "اشتراک‌گذاری اتصال خاموش است. روشن شود؟ دستگاه‌های دیگر در شبکهٔ Wi-Fi شما می‌توانند از طریق این گوشی به اینترنت وصل شوند.",
            "اشتراک‌گذاری روشن است. در دستگاه دیگر پروکسی را با این مقادیر تنظیم کنید. تا زمانی که اتصال وصل است کار می‌کند؛ تغییر در اتصال بعدی اعمال می‌شود.",
            "روشن کردن اشتراک‌گذاری",
            "خاموش کردن اشتراک‌گذاری",
            "چرا کند است؟",
            "اتصال را روشن کنید تا سرعت پاسخ آن را بررسی کنم.",
            "در حال بررسی اتصال…",
            "اتصال خوب است: پاسخ در @value میلی‌ثانیه رسید. اگر یک سایت یا برنامه کند است، مشکل احتمالاً از همان است.",
            "سرور کند پاسخ می‌دهد: @value میلی‌ثانیه. سرور سریع‌تری پیدا کنم؟",
            "سرور تقریباً پاسخ نمی‌دهد. سرور فعال دیگری پیدا کنم؟",
            "گزارش مشکل",
            "جزئیات را کپی کردم: نسخهٔ برنامه، مدل گوشی و نام سرور. آن را در پیام خود به پشتیبانی جای‌گذاری کنید.",
            "سه گام تا اتصال:",
            "یک کلید اضافه کنید",
            "یک سرور انتخاب کنید",
            "روی «اتصال» بزنید",
            "سلام! روی من بزنید",
            "پیام از @name:",
            "کلید: @name",
            "با کدام کلید کار کنم؟",
            "سلام! من DoDo هستم. برای شروع، کلید خود را اضافه کنید: کد QR را اسکن کنید یا پیوند را جای‌گذاری کنید. دکمهٔ «+» در بالای صفحه همین کار را می‌کند.",
            "سرویس فعلی",
            "تغییر",
        ),
        "zh" to listOf(
            "DoDo 助手",
            "主页上的 DoDo：帮你找到可用的服务器，并提示有用的操作。",
            "DoDo 助手",
            "你好！我是 DoDo。需要什么帮助？",
            "请先添加密钥：扫描二维码或粘贴链接。",
            "查找可用服务器",
            "在哪个密钥中查找？",
            "当前已选",
            "正在检查“@name”的服务器…",
            "找到了：@name — @value 毫秒。我已选择该服务器。",
            "“@name”中没有服务器响应。请尝试更新密钥或联系客服。",
            "连接",
            "检查当前连接",
            "分享密钥",
            "此密钥可以分享 — 我来显示二维码。",
            "更新密钥",
            "联系客服",
            "续订",
            "密钥“@name”已到期。",
            "返回",
            "打开 DoDo 助手",
            "现在无法开始检查。如果已开启带 Kill Switch 的连接，请先关闭连接再试一次。",
            "无法连接到“@name”。要我找另一个可用的服务器吗？",
            "服务器“@name”目前没有响应。要我找另一个可用的服务器吗？",
            "密钥“@name”即将到期：还剩 @value。请提前续订。",
            "把连接分享给其他设备",
            "连接分享已关闭。要开启吗？同一 Wi-Fi 下的其他设备将可以通过这部手机上网。",
            "分享已开启。请在另一台设备上用以下信息设置代理。连接时可用；更改在下次连接时生效。",
            "开启分享",
            "关闭分享",
            "为什么慢？",
            "请先开启连接，我来检查它的响应速度。",
            "正在检查连接…",
            "连接正常：@value 毫秒收到响应。如果只有某个网站或应用慢，原因多半在它那边。",
            "服务器响应较慢：@value 毫秒。要我找更快的吗？",
            "服务器几乎没有响应。要我找另一个可用的服务器吗？",
            "报告问题",
            "我已复制相关信息：应用版本、手机型号和服务器名称。请粘贴到发给客服的消息中。",
            "连接只需三步：",
            "添加密钥",
            "选择服务器",
            "点击“连接”",
            "你好！点我",
            "来自 @name 的消息：",
            "密钥：@name",
            "要使用哪个密钥？",
            "你好！我是 DoDo。请先添加密钥：扫描二维码或粘贴链接。屏幕顶部的“+”按钮也能做到。",
            "当前服务",
            "更换",
        ),
        "ar" to listOf(
            "مساعد DoDo",
            "DoDo في الصفحة الرئيسية: يجد خادماً يعمل ويقترح إجراءات مفيدة.",
            "مساعد DoDo",
            "مرحباً! أنا DoDo. كيف أساعدك؟",
            "أضف مفتاحاً أولاً: امسح رمز QR أو الصق الرابط.",
            "البحث عن خادم يعمل",
            "في أي مفتاح أبحث؟",
            "المحدد الآن",
            "جارٍ فحص خوادم «@name»…",
            "وجدت: @name — @value مللي ثانية. لقد اخترت هذا الخادم.",
            "لم يستجب أي خادم في «@name». جرّب تحديث المفتاح أو تواصل مع الدعم.",
            "اتصال",
            "فحص الاتصال الحالي",
            "مشاركة المفتاح",
            "يمكن مشاركة هذا المفتاح — سأعرض رمز QR.",
            "تحديث المفتاح",
            "التواصل مع الدعم",
            "تجديد المفتاح",
            "انتهى المفتاح «@name».",
            "رجوع",
            "فتح مساعد DoDo",
            "تعذّر بدء الفحص الآن. إذا كان الاتصال يعمل مع Kill Switch، أوقف الاتصال وحاول مرة أخرى.",
            "تعذّر الاتصال بـ «@name». هل أبحث عن خادم آخر يعمل؟",
            "الخادم «@name» لا يستجيب الآن. هل أبحث عن خادم آخر يعمل؟",
            "مفتاح «@name» سينتهي قريباً: المتبقي @value. جدّده مسبقاً.",
            "مشاركة الاتصال مع جهاز آخر",
            "مشاركة الاتصال متوقفة. هل أشغّلها؟ ستتمكن الأجهزة الأخرى على شبكة Wi-Fi من استخدام الإنترنت عبر هذا الهاتف.",
            "المشاركة تعمل. اضبط البروكسي على الجهاز الآخر بهذه القيم. تعمل ما دام الاتصال متصلاً؛ ويُطبَّق التغيير عند الاتصال التالي.",
            "تشغيل المشاركة",
            "إيقاف المشاركة",
            "لماذا الاتصال بطيء؟",
            "شغّل الاتصال وسأفحص سرعة استجابته.",
            "جارٍ فحص الاتصال…",
            "الاتصال جيد: وصلت الاستجابة خلال @value مللي ثانية. إذا كان موقع أو تطبيق واحد بطيئاً فالسبب غالباً فيه.",
            "الخادم يستجيب ببطء: @value مللي ثانية. هل أبحث عن خادم أسرع؟",
            "الخادم يكاد لا يستجيب. هل أبحث عن خادم آخر يعمل؟",
            "الإبلاغ عن مشكلة",
            "نسخت التفاصيل: إصدار التطبيق وطراز الهاتف واسم الخادم. الصقها في رسالتك إلى الدعم.",
            "ثلاث خطوات للاتصال:",
            "أضف مفتاحاً",
            "اختر خادماً",
            "اضغط «اتصال»",
            "مرحباً! اضغط عليّ",
            "رسالة من @name:",
            "المفتاح: @name",
            "مع أي مفتاح أعمل؟",
            "مرحباً! أنا DoDo. للبدء، أضف المفتاح: امسح رمز QR أو الصق الرابط. زر «+» في أعلى الشاشة يفعل الشيء نفسه.",
            "الخدمة الحالية",
            "تغيير",
        ),
        "vi" to listOf(
            "Trợ lý DoDo",
            "DoDo trên Trang chủ: tìm máy chủ đang hoạt động và gợi ý thao tác hữu ích.",
            "Trợ lý DoDo",
            "Xin chào! Mình là DoDo. Mình giúp gì được?",
            "Hãy thêm khóa trước: quét mã QR hoặc dán liên kết.",
            "Tìm máy chủ đang hoạt động",
            "Tìm trong key nào?",
            "đang chọn",
            "Đang kiểm tra máy chủ của “@name”…",
            "Đã tìm thấy: @name — @value ms. Mình đã chọn máy chủ này.",
            "Không máy chủ nào của “@name” phản hồi. Hãy cập nhật khóa hoặc liên hệ hỗ trợ.",
            "Kết nối",
            "Kiểm tra kết nối hiện tại",
            "Chia sẻ khóa",
            "Có thể chia sẻ khóa này — mình sẽ hiện mã QR.",
            "Cập nhật khóa",
            "Liên hệ hỗ trợ",
            "Gia hạn khóa",
            "Khóa “@name” đã hết hạn.",
            "Quay lại",
            "Mở trợ lý DoDo",
            "Hiện chưa thể bắt đầu kiểm tra. Nếu kết nối đang bật cùng Kill Switch, hãy tắt kết nối rồi thử lại.",
            "Không kết nối được tới “@name”. Mình tìm máy chủ khác đang hoạt động nhé?",
            "Máy chủ “@name” hiện không phản hồi. Mình tìm máy chủ khác đang hoạt động nhé?",
            "Khóa “@name” sắp hết hạn: còn @value. Hãy gia hạn trước.",
            "Chia sẻ kết nối cho thiết bị khác",
            "Chia sẻ kết nối đang tắt. Bật lên nhé? Các thiết bị khác trong mạng Wi-Fi của bạn sẽ dùng được internet qua điện thoại này.",
            "Chia sẻ đang bật. Trên thiết bị kia, hãy đặt proxy với các giá trị này. Hoạt động khi đang kết nối; thay đổi áp dụng ở lần kết nối sau.",
            "Bật chia sẻ", "Tắt chia sẻ",
            "Vì sao chậm?",
            "Hãy bật kết nối, mình sẽ kiểm tra tốc độ phản hồi.",
            "Đang kiểm tra kết nối…",
            "Kết nối ổn: phản hồi sau @value ms. Nếu chỉ một trang web hoặc ứng dụng bị chậm thì nhiều khả năng nguyên nhân ở đó.",
            "Máy chủ phản hồi chậm: @value ms. Mình tìm máy chủ nhanh hơn nhé?",
            "Máy chủ gần như không phản hồi. Mình tìm máy chủ khác đang hoạt động nhé?",
            "Báo cáo sự cố",
            "Mình đã sao chép thông tin: phiên bản ứng dụng, mẫu điện thoại và tên máy chủ. Hãy dán vào tin nhắn gửi hỗ trợ.",
            "Ba bước để kết nối:",
            "Thêm khóa",
            "Chọn máy chủ",
            "Nhấn “Kết nối”",
            "Xin chào! Nhấn vào mình",
            "Tin nhắn từ @name:",
            "Key: @name",
            "Mình làm việc với khóa nào?",
            "Xin chào! Mình là DoDo. Để bắt đầu, hãy thêm khóa: quét mã QR hoặc dán liên kết. Nút “+” ở đầu màn hình cũng làm được việc đó.",
            "Dịch vụ hiện tại",
            "Đổi",
        ),
    )

    /**
     * These 25 keys cover the texts about a key that could not be added. They run in this order:
     * an intro line, Kind entries describing what the input looked like, Cause and Advice texts,
     * short action labels, then the device-limit and key-server lines. Their order binds them to
     * troubleMessages by index, just like the assistant group.
     */
    val troubleKeys = listOf(
        "troubleIntro", "troubleKindSubscription", "troubleKindServer",
        "troubleKindJSON", "troubleKindProtected", "troubleKindList",
        "troubleKindUnknown", "troubleCauseKey", "troubleCauseNetwork",
        "troubleCauseProvider", "troubleAdviceLink", "troubleAdviceQR",
        "troubleAdvicePaste", "troubleRetry", "troubleScanAgain",
        "troublePasteAgain", "troubleOpenPage", "troubleCleaned",
        "troubleNoServers", "troubleEmpty", "troubleDeviceLimit", "troubleDeviceLimitAdvice",
        "troubleProviderNote", "troubleProviderSupport", "troubleProviderPage",
    )

    /**
     * Each language list holds 25 strings in troubleKeys order, packed several to a line, so
     * position and not line layout decides the pairing. For example, the fourth English entry, "It
     * is a profile in JSON format.", belongs to troubleKindJSON. None of these texts has a token.
     * troubleProviderNote ends with a colon, so any key-server text shown after it is not inserted
     * by this catalog.
     */
    val troubleMessages = mapOf(
        "en" to listOf(
            "I could not add this key.", "It is a key link.",
            "It is a key for one server.", "It is a profile in JSON format.",
            "It is a protected link.", "It is a list of servers.",
            "It does not look like a key or a key link.",
            "The problem is most likely in the key itself: it is incomplete, has extra characters, or is in a format I do not understand.",
            "The problem is most likely the connection: there is no internet or the key server is not answering. The key itself may be fine — check Wi-Fi or mobile data and try again.",
            "The key server answered, but did not give any data for this key. This can only be fixed on its side — write to support.",
            "Go back to the site or bot where you tapped the button and tap it again. Or copy the link there and paste it here.",
            "Scan the code again: keep all of it in the frame, without glare.",
            "Copy the key again in full, without extra words or spaces, and paste it once more.",
            "Try again", "Scan again", "Paste again", "Open the key page",
            "The key had extra characters — I removed them.",
            "The key has no servers that I can connect to.",
            "The key is empty or too large.",
            "I could not add this key: it has reached its device limit.",
            "To free a place, remove a device you no longer use from this key, or write to support. Then tap “Try again”.",
            "The key server says:", "Write to support", "Open the site or bot",
        ),
        "ru" to listOf(
            "Не получилось добавить ключ.", "Это ссылка ключа.",
            "Это ключ одного сервера.", "Это настройки в формате JSON.",
            "Это защищённая ссылка.", "Это список серверов.",
            "Это не похоже на ключ или его ссылку.",
            "Скорее всего, дело в самом ключе: он неполный, с лишними символами или в формате, который я не понимаю.",
            "Скорее всего, дело в связи: нет интернета или сервер ключа не отвечает. С ключом, возможно, всё в порядке — проверьте Wi‑Fi или мобильный интернет и попробуйте ещё раз.",
            "Сервер ключа ответил, но серверы по этому ключу не выдал. Исправить это можно только на его стороне — напишите в поддержку.",
            "Вернитесь на сайт или в бот, где нажали кнопку, и нажмите её ещё раз. Или скопируйте там ссылку и вставьте здесь.",
            "Отсканируйте код ещё раз: держите его целиком в кадре, без бликов.",
            "Скопируйте ключ ещё раз целиком, без лишних слов и пробелов, и вставьте заново.",
            "Попробовать ещё раз", "Сканировать ещё раз", "Вставить заново",
            "Открыть страницу ключа", "В ключе были лишние символы — я их убрал.",
            "В ключе нет серверов, которые я умею подключать.",
            "Ключ пустой или слишком большой.",
            "Не получилось добавить ключ: у него достигнут лимит устройств.",
            "Чтобы освободить место, удалите из ключа устройство, которым больше не пользуетесь, или напишите в поддержку. Потом нажмите «Попробовать ещё раз».",
            "Сервер ключа сообщает:", "Написать в поддержку",
            "Открыть сайт или бот",
        ),
        "fa" to listOf(
            "نتوانستم این کلید را اضافه کنم.", "این یک پیوند کلید است.",
            "این کلید یک سرور است.", "این یک پروفایل در قالب JSON است.",
            "این یک پیوند محافظت‌شده است.", "این فهرستی از سرورهاست.",
            "این شبیه کلید یا پیوند کلید نیست.",
            "به احتمال زیاد مشکل از خود کلید است: ناقص است، نویسهٔ اضافه دارد یا قالب آن را نمی‌شناسم.",
            "به احتمال زیاد مشکل از اتصال است: اینترنت نیست یا سرور کلید پاسخ نمی‌دهد. شاید خود کلید سالم باشد — Wi‑Fi یا اینترنت همراه را بررسی و دوباره امتحان کنید.",
            "سرور کلید پاسخ داد، اما اطلاعات این کلید را نداد. این فقط در همان سمت درست می‌شود — به پشتیبانی پیام بدهید.",
            "به سایت یا رباتی که دکمه را در آن زدید برگردید و دوباره آن را بزنید. یا پیوند را همان‌جا کپی و این‌جا جای‌گذاری کنید.",
            "کد را دوباره اسکن کنید: همهٔ آن در کادر باشد و نور روی آن نیفتد.",
            "کلید را دوباره کامل و بدون واژه یا فاصلهٔ اضافه کپی و جای‌گذاری کنید.",
            "تلاش دوباره", "اسکن دوباره", "جای‌گذاری دوباره",
            "باز کردن صفحهٔ کلید", "کلید نویسهٔ اضافه داشت — آن‌ها را حذف کردم.",
            "در این کلید سروری که بتوانم به آن وصل شوم نیست.",
            "کلید خالی یا بیش از حد بزرگ است.",
            "نتوانستم این کلید را اضافه کنم: به سقف تعداد دستگاه‌ها رسیده است.",
            "برای باز شدن جا، دستگاهی را که دیگر استفاده نمی‌کنید از کلید حذف کنید یا به پشتیبانی پیام بدهید. سپس «تلاش دوباره» را بزنید.",
            "پیام سرور کلید:", "پیام به پشتیبانی",
            "باز کردن سایت یا ربات",
        ),
        "zh" to listOf(
            "无法添加这个密钥。", "这是一个密钥链接。",
            "这是单个服务器的密钥。", "这是 JSON 格式的配置。",
            "这是一个受保护的链接。", "这是一份服务器列表。",
            "这看起来不像密钥或密钥链接。",
            "问题很可能出在密钥本身：它不完整、带有多余的字符，或者是我不认识的格式。",
            "问题很可能出在网络：没有连接到互联网，或者密钥服务器没有响应。密钥本身可能没问题——请检查 Wi‑Fi 或移动网络后再试一次。",
            "密钥服务器已响应，但没有返回此密钥的数据。只能在服务器一侧解决——请联系客服。",
            "回到你点击按钮的网站或机器人，再点一次。或者在那里复制链接并粘贴到这里。",
            "请重新扫描二维码：让它完整地出现在取景框内，避免反光。",
            "请重新完整复制密钥，不要带多余的文字或空格，然后再粘贴一次。",
            "再试一次", "重新扫描", "重新粘贴", "打开密钥页面",
            "密钥里有多余的字符——我已将其删除。", "密钥里没有我能连接的服务器。",
            "密钥为空或过大。", "无法添加这个密钥：它已达到设备数量上限。",
            "要腾出名额，请从密钥中删除不再使用的设备，或联系客服。然后点“再试一次”。",
            "密钥服务器消息：", "联系客服", "打开网站或机器人",
        ),
        "ar" to listOf(
            "تعذّر عليّ إضافة هذا المفتاح.", "هذا رابط مفتاح.",
            "هذا مفتاح خادم واحد.", "هذا ملف إعدادات بصيغة JSON.",
            "هذا رابط محمي.", "هذه قائمة خوادم.",
            "هذا لا يشبه مفتاحاً أو رابط مفتاح.",
            "المشكلة على الأرجح في المفتاح نفسه: ناقص، أو فيه رموز زائدة، أو بصيغة لا أفهمها.",
            "المشكلة على الأرجح في الاتصال: لا يوجد إنترنت أو خادم المفتاح لا يستجيب. قد يكون المفتاح سليماً — تحقق من Wi‑Fi أو بيانات الجوال وحاول مرة أخرى.",
            "أجاب خادم المفتاح، لكنه لم يعطِ بيانات هذا المفتاح. لا يمكن إصلاح ذلك إلا من جهته — راسل الدعم.",
            "عُد إلى الموقع أو البوت الذي ضغطت فيه الزر واضغطه مرة أخرى. أو انسخ الرابط من هناك والصقه هنا.",
            "امسح الرمز مرة أخرى: اجعله كاملاً داخل الإطار وبلا انعكاس ضوء.",
            "انسخ المفتاح مرة أخرى كاملاً، بلا كلمات أو مسافات زائدة، ثم الصقه من جديد.",
            "حاول مرة أخرى", "امسح مرة أخرى", "الصق من جديد",
            "فتح صفحة المفتاح", "كان في المفتاح رموز زائدة — أزلتها.",
            "لا يحتوي المفتاح على خوادم أستطيع الاتصال بها.",
            "المفتاح فارغ أو كبير جداً.",
            "تعذّر إضافة هذا المفتاح: لقد بلغ الحد الأقصى لعدد الأجهزة.",
            "لإفراغ مكان، احذف من المفتاح جهازًا لم تعد تستخدمه أو راسل الدعم. ثم اضغط «حاول مرة أخرى».",
            "رسالة خادم المفتاح:", "مراسلة الدعم",
            "فتح الموقع أو البوت",
        ),
        "vi" to listOf(
            "Mình chưa thêm được khóa này.", "Đây là liên kết khóa.",
            "Đây là khóa của một máy chủ.", "Đây là cấu hình dạng JSON.",
            "Đây là liên kết được bảo vệ.", "Đây là danh sách máy chủ.",
            "Nội dung này không giống khóa hay liên kết khóa.",
            "Nhiều khả năng lỗi nằm ở chính khóa: bị thiếu, có ký tự thừa hoặc ở định dạng mình không hiểu.",
            "Nhiều khả năng lỗi do kết nối: không có internet hoặc máy chủ khóa không phản hồi. Khóa có thể vẫn ổn — hãy kiểm tra Wi‑Fi hoặc dữ liệu di động rồi thử lại.",
            "Máy chủ khóa đã phản hồi nhưng không trả về dữ liệu của khóa này. Lỗi chỉ sửa được ở phía máy chủ — hãy nhắn cho bộ phận hỗ trợ.",
            "Hãy quay lại trang web hoặc bot nơi bạn đã bấm nút và bấm lại. Hoặc sao chép liên kết ở đó rồi dán vào đây.",
            "Hãy quét lại mã: giữ trọn mã trong khung hình, không bị lóa.",
            "Hãy sao chép lại toàn bộ khóa, không kèm chữ hay khoảng trắng thừa, rồi dán lại.",
            "Thử lại", "Quét lại", "Dán lại", "Mở trang khóa",
            "Khóa có ký tự thừa — mình đã bỏ chúng.",
            "Khóa không có máy chủ nào mình kết nối được.",
            "Khóa trống hoặc quá lớn.",
            "Không thể thêm khóa này: khóa đã đạt giới hạn số thiết bị.",
            "Để có chỗ trống, hãy xóa khỏi khóa thiết bị bạn không còn dùng hoặc nhắn cho bộ phận hỗ trợ. Sau đó nhấn “Thử lại”.",
            "Máy chủ khóa báo:", "Nhắn bộ phận hỗ trợ",
            "Mở trang web hoặc bot",
        ),
    )

    val reminderKeys = listOf(
        "reminderSubscription", "reminderPing", "reminderRefresh",
        "reminderCheck", "reminderWorking", "reminderPinging",
    )

    /**
     * Every language list has exactly six strings. The third and fourth are short labels sharing
     * one line. For example, in Russian "Обновить" is reminderRefresh and "Проверить" is
     * reminderCheck, so swapping them here swaps the button texts.
     */
    val reminderMessages = mapOf(
        "en" to listOf(
            "The server list of “@name” has not been updated for a while. Shall I update it and check the ping?",
            "The ping of “@name” has not been checked for a while. Shall I check it?",
            "Update", "Check",
            "Updating the server list, then I will check the ping…",
            "Checking the ping…",
        ),
        "ru" to listOf(
            "Список серверов «@name» давно не обновлялся. Обновить его и проверить пинг?",
            "Пинг серверов «@name» давно не проверялся. Проверить?",
            "Обновить", "Проверить",
            "Обновляю список серверов, потом проверю пинг…",
            "Проверяю пинг…",
        ),
        "fa" to listOf(
            "فهرست سرورهای «@name» مدتی است به‌روز نشده. آن را به‌روز کنم و پینگ را بررسی کنم؟",
            "پینگ سرورهای «@name» مدتی است بررسی نشده. بررسی کنم؟",
            "به‌روزرسانی", "بررسی",
            "فهرست سرورها را به‌روز می‌کنم، سپس پینگ را بررسی می‌کنم…",
            "در حال بررسی پینگ…",
        ),
        "zh" to listOf(
            "“@name”的服务器列表已有一段时间没有更新。要我更新并检查延迟吗？",
            "“@name”的延迟已有一段时间没有检查。要我检查吗？",
            "更新", "检查",
            "正在更新服务器列表，随后检查延迟…",
            "正在检查延迟…",
        ),
        "ar" to listOf(
            "قائمة خوادم «@name» لم تُحدَّث منذ مدة. هل أحدّثها وأفحص زمن الاستجابة؟",
            "زمن استجابة خوادم «@name» لم يُفحص منذ مدة. هل أفحصه؟",
            "تحديث", "فحص",
            "أحدّث قائمة الخوادم ثم أفحص زمن الاستجابة…",
            "جارٍ فحص زمن الاستجابة…",
        ),
        "vi" to listOf(
            "Danh sách máy chủ của “@name” lâu rồi chưa được cập nhật. Mình cập nhật và kiểm tra ping nhé?",
            "Ping của “@name” lâu rồi chưa được kiểm tra. Mình kiểm tra nhé?",
            "Cập nhật", "Kiểm tra",
            "Đang cập nhật danh sách máy chủ, sau đó mình sẽ kiểm tra ping…",
            "Đang kiểm tra ping…",
        ),
    )

    val subscriptionLabels = mapOf(
        "en" to mapOf(
            "scanQr" to "Scan QR",
            "fromClipboard" to "Paste",
            "botOrSite" to "Buy / Renew",
            "done" to "Done",
            "expiresAt" to "Expires",
            "notLimited" to "Not limited",
            "lastDay" to "Last day",
            "daysRemaining" to "@days d",
            "subscriptionQRHint" to "This QR code contains your key link. Share it only with someone you trust.",
            "subscriptionLink" to "Key link",
            "copySubscriptionLink" to "Copy link",
            "subscriptionLinkCopied" to "Link copied",
        ),
        "ru" to mapOf(
            "scanQr" to "Сканировать QR",
            "fromClipboard" to "Вставить",
            "botOrSite" to "Купить / Продлить",
            "done" to "Готово",
            "expiresAt" to "Закончится",
            "notLimited" to "Без ограничения",
            "lastDay" to "Менее суток",
            "daysRemaining" to "@days дн.",
            "subscriptionQRHint" to "QR-код содержит ссылку на ваш ключ. Делитесь им только с теми, кому доверяете.",
            "subscriptionLink" to "Ссылка ключа",
            "copySubscriptionLink" to "Скопировать ссылку",
            "subscriptionLinkCopied" to "Ссылка скопирована",
        ),
        "fa" to mapOf(
            "scanQr" to "اسکن QR",
            "fromClipboard" to "جای‌گذاری",
            "botOrSite" to "خرید / تمدید",
            "done" to "تمام",
            "expiresAt" to "تاریخ پایان",
            "notLimited" to "بدون محدودیت",
            "lastDay" to "کمتر از یک روز",
            "daysRemaining" to "@days روز",
            "subscriptionQRHint" to "این کد QR حاوی پیوند کلید شماست. آن را فقط با افراد مورد اعتماد به اشتراک بگذارید.",
            "subscriptionLink" to "پیوند کلید",
            "copySubscriptionLink" to "کپی پیوند",
            "subscriptionLinkCopied" to "پیوند کپی شد",
        ),
        "zh" to mapOf(
            "scanQr" to "扫描二维码",
            "fromClipboard" to "粘贴",
            "botOrSite" to "购买 / 续费",
            "done" to "完成",
            "expiresAt" to "到期时间",
            "notLimited" to "不限量",
            "lastDay" to "不足一天",
            "daysRemaining" to "@days 天",
            "subscriptionQRHint" to "此二维码包含您的密钥链接。请仅与您信任的人分享。",
            "subscriptionLink" to "密钥链接",
            "copySubscriptionLink" to "复制链接",
            "subscriptionLinkCopied" to "链接已复制",
        ),
        "ar" to mapOf(
            "scanQr" to "مسح QR",
            "fromClipboard" to "لصق",
            "botOrSite" to "شراء / تجديد",
            "done" to "تم",
            "expiresAt" to "ينتهي في",
            "notLimited" to "غير محدود",
            "lastDay" to "أقل من يوم",
            "daysRemaining" to "@days يوم",
            "subscriptionQRHint" to "يحتوي رمز QR هذا على رابط مفتاحك. لا تشاركه إلا مع من تثق بهم.",
            "subscriptionLink" to "رابط المفتاح",
            "copySubscriptionLink" to "نسخ الرابط",
            "subscriptionLinkCopied" to "تم نسخ الرابط",
        ),
        "vi" to mapOf(
            "scanQr" to "Quét QR",
            "fromClipboard" to "Dán",
            "botOrSite" to "Mua / Gia hạn",
            "done" to "Xong",
            "expiresAt" to "Hết hạn",
            "notLimited" to "Không giới hạn",
            "lastDay" to "Còn dưới một ngày",
            "daysRemaining" to "@days ngày",
            "subscriptionQRHint" to "Mã QR này chứa liên kết khóa của bạn. Chỉ chia sẻ với người bạn tin tưởng.",
            "subscriptionLink" to "Liên kết khóa",
            "copySubscriptionLink" to "Sao chép liên kết",
            "subscriptionLinkCopied" to "Đã sao chép liên kết",
        ),
    )

}
