/*
 * Supplies the on-screen text for the settings section that shares this phone's connection as a
 * proxy for other devices on the same network, in English, Russian, Persian, Chinese, Arabic and
 * Vietnamese. The private translations map is keyed first by a two-letter language code and then
 * by a string key. All six inner maps hold the same sixteen keys, so every known key resolves in
 * every language. translate is the only way to read the map. It reduces the caller's language code
 * to a lowercase two-letter prefix, chooses that language's table or the English one, and returns
 * the text for the key or the key itself. The texts only describe the proxy settings and their
 * limits, such as the port range 1024 to 65535 in the invalid-port message; no setting is read,
 * checked or stored here.
 */
package app.dodo.dalnetro.settings

// Поддерживаемые языки. RTL: fa, ar. LTR: ru, en, zh, vi.
private val languages = listOf("en", "ru", "fa", "zh", "ar", "vi")

/**
 * Локализованные строки для раздела «Раздача соединения по локальной сети»:
 * язык -> карта "ключ -> текст".
 */
private val translations: Map<String, Map<String, String>> = mapOf(
    "en" to mapOf(
        "lanSharingTitle" to "Share the connection on the local network",
        "lanSharingSub" to "Other devices go online through this phone.",
        "lanSharingSwitch" to "Share the connection",
        "lanSharingIntro" to "While you are connected, this phone works as a proxy for devices on the same Wi-Fi: a TV, a console, a computer. Enter the address and the port below in their proxy settings.",
        "lanSharingAddress" to "Address",
        "lanSharingPort" to "Port",
        "lanSharingType" to "Proxy type",
        "lanSharingTypeValue" to "SOCKS5 or HTTP",
        "lanSharingPassword" to "Require a password",
        "lanSharingPasswordSub" to "Without a password any device on this network can connect. Turn it on in public networks.",
        "lanSharingLogin" to "Login",
        "lanSharingPass" to "Password",
        "lanSharingNoWiFi" to "No Wi-Fi connection",
        "lanSharingNote" to "Changes apply the next time you connect.",
        "lanSharingPortInvalid" to "Enter a port from 1024 to 65535.",
        "networkSettingsSaved" to "Saved. Applies to the next connection.",
    ),
    "ru" to mapOf(
        "lanSharingTitle" to "Раздача соединения по локальной сети",
        "lanSharingSub" to "Другие устройства выходят в интернет через этот телефон.",
        "lanSharingSwitch" to "Раздавать соединение",
        "lanSharingIntro" to "Пока соединение включено, телефон работает как прокси для устройств в той же сети Wi-Fi: телевизора, приставки, компьютера. Укажите на них адрес и порт ниже в настройках прокси.",
        "lanSharingAddress" to "Адрес",
        "lanSharingPort" to "Порт",
        "lanSharingType" to "Тип прокси",
        "lanSharingTypeValue" to "SOCKS5 или HTTP",
        "lanSharingPassword" to "Вход по паролю",
        "lanSharingPasswordSub" to "Без пароля подключиться сможет любое устройство в этой сети. В общественных сетях включайте пароль.",
        "lanSharingLogin" to "Логин",
        "lanSharingPass" to "Пароль",
        "lanSharingNoWiFi" to "Нет подключения к Wi-Fi",
        "lanSharingNote" to "Изменения применяются при следующем подключении.",
        "lanSharingPortInvalid" to "Введите порт от 1024 до 65535.",
        "networkSettingsSaved" to "Сохранено. Применится при следующем подключении.",
    ),
    "fa" to mapOf(
        "lanSharingTitle" to "اشتراک\u200cگذاری اتصال در شبکه محلی",
        "lanSharingSub" to "دستگاه\u200cهای دیگر از راه اتصال این گوشی به اینترنت وصل می\u200cشوند.",
        "lanSharingSwitch" to "اشتراک\u200cگذاری اتصال",
        "lanSharingIntro" to "تا وقتی اتصال روشن است، این گوشی برای دستگاه\u200cهای همان Wi-Fi مثل تلویزیون، کنسول و رایانه پراکسی است. نشانی و درگاه زیر را در تنظیمات پراکسی آن\u200cها وارد کنید.",
        "lanSharingAddress" to "نشانی",
        "lanSharingPort" to "درگاه",
        "lanSharingType" to "نوع پراکسی",
        "lanSharingTypeValue" to "SOCKS5 یا HTTP",
        "lanSharingPassword" to "ورود با گذرواژه",
        "lanSharingPasswordSub" to "بدون گذرواژه هر دستگاهی در این شبکه می\u200cتواند وصل شود. در شبکه\u200cهای عمومی آن را روشن کنید.",
        "lanSharingLogin" to "نام کاربری",
        "lanSharingPass" to "گذرواژه",
        "lanSharingNoWiFi" to "اتصال Wi-Fi برقرار نیست",
        "lanSharingNote" to "تغییرات در اتصال بعدی اعمال می\u200cشود.",
        "lanSharingPortInvalid" to "درگاهی بین ۱۰۲۴ تا ۶۵۵۳۵ وارد کنید.",
        "networkSettingsSaved" to "ذخیره شد. در اتصال بعدی اعمال می\u200cشود.",
    ),
    "zh" to mapOf(
        "lanSharingTitle" to "在局域网共享连接",
        "lanSharingSub" to "其他设备通过这部手机的连接上网。",
        "lanSharingSwitch" to "共享连接",
        "lanSharingIntro" to "连接开启时，这部手机可作为同一 Wi-Fi 下设备（电视、游戏机、电脑）的代理。请在这些设备的代理设置中填写下面的地址和端口。",
        "lanSharingAddress" to "地址",
        "lanSharingPort" to "端口",
        "lanSharingType" to "代理类型",
        "lanSharingTypeValue" to "SOCKS5 或 HTTP",
        "lanSharingPassword" to "需要密码",
        "lanSharingPasswordSub" to "不设密码时，此网络中的任何设备都能连接。在公共网络中请开启密码。",
        "lanSharingLogin" to "用户名",
        "lanSharingPass" to "密码",
        "lanSharingNoWiFi" to "未连接 Wi-Fi",
        "lanSharingNote" to "更改将在下次连接时生效。",
        "lanSharingPortInvalid" to "请输入 1024 到 65535 之间的端口。",
        "networkSettingsSaved" to "已保存，将在下次连接时应用。",
    ),
    "ar" to mapOf(
        "lanSharingTitle" to "مشاركة الاتصال على الشبكة المحلية",
        "lanSharingSub" to "تتصل الأجهزة الأخرى بالإنترنت عبر اتصال هذا الهاتف.",
        "lanSharingSwitch" to "مشاركة الاتصال",
        "lanSharingIntro" to "ما دام الاتصال يعمل، يصبح هذا الهاتف وسيطًا للأجهزة على شبكة Wi-Fi نفسها: التلفاز، منصة الألعاب، الحاسوب. أدخل العنوان والمنفذ أدناه في إعدادات الوسيط لديها.",
        "lanSharingAddress" to "العنوان",
        "lanSharingPort" to "المنفذ",
        "lanSharingType" to "نوع الوسيط",
        "lanSharingTypeValue" to "SOCKS5 أو HTTP",
        "lanSharingPassword" to "طلب كلمة مرور",
        "lanSharingPasswordSub" to "من دون كلمة مرور يستطيع أي جهاز على هذه الشبكة الاتصال. فعّلها في الشبكات العامة.",
        "lanSharingLogin" to "اسم المستخدم",
        "lanSharingPass" to "كلمة المرور",
        "lanSharingNoWiFi" to "لا يوجد اتصال Wi-Fi",
        "lanSharingNote" to "تُطبَّق التغييرات عند الاتصال التالي.",
        "lanSharingPortInvalid" to "أدخل منفذًا بين 1024 و65535.",
        "networkSettingsSaved" to "تم الحفظ. يُطبّق عند الاتصال التالي.",
    ),
    "vi" to mapOf(
        "lanSharingTitle" to "Chia sẻ kết nối trong mạng nội bộ",
        "lanSharingSub" to "Thiết bị khác truy cập internet qua kết nối của điện thoại này.",
        "lanSharingSwitch" to "Chia sẻ kết nối",
        "lanSharingIntro" to "Khi kết nối đang bật, điện thoại này là proxy cho các thiết bị cùng Wi-Fi: TV, máy chơi game, máy tính. Nhập địa chỉ và cổng bên dưới vào phần cài đặt proxy của chúng.",
        "lanSharingAddress" to "Địa chỉ",
        "lanSharingPort" to "Cổng",
        "lanSharingType" to "Loại proxy",
        "lanSharingTypeValue" to "SOCKS5 hoặc HTTP",
        "lanSharingPassword" to "Yêu cầu mật khẩu",
        "lanSharingPasswordSub" to "Không có mật khẩu thì mọi thiết bị trong mạng này đều kết nối được. Hãy bật khi dùng mạng công cộng.",
        "lanSharingLogin" to "Tên đăng nhập",
        "lanSharingPass" to "Mật khẩu",
        "lanSharingNoWiFi" to "Chưa kết nối Wi-Fi",
        "lanSharingNote" to "Thay đổi áp dụng ở lần kết nối tiếp theo.",
        "lanSharingPortInvalid" to "Nhập cổng từ 1024 đến 65535.",
        "networkSettingsSaved" to "Đã lưu. Áp dụng ở lần kết nối tiếp theo.",
    ),
)

/** Текст на нужном языке; если языка нет — английский, если нет ключа — сам ключ. */
fun translate(languageCode: String, key: String): String {
    // Normalizes the code so that region or script variants share one table: "pt-BR" becomes "pt",
    // "zh-Hant" becomes "zh" and "EN" becomes "en". Kotlin's lowercase() uses the invariant
    // locale, so the result does not depend on the device language. take(2) returns shorter input
    // whole, so "e" stays "e" and an empty code stays empty. Neither matches any table, so both
    // reach the English fallback on the next line.
    val lang = languageCode.lowercase().take(2)
    // Any code without its own table falls back to English, for example "de", "pt", or a
    // one-letter or empty code. getValue would throw if "en" were absent, but the map above always
    // contains "en", so this lookup cannot fail. The fallback happens once for the whole table,
    // before any key is looked up.
    val table = translations[lang] ?: translations.getValue("en")
    // A key missing from the chosen table returns the key string itself, for example
    // "lanSharingFoo" yields "lanSharingFoo". The caller therefore always gets a non-null string,
    // and the screen shows the raw key instead of failing. A key missing from a non-English table
    // is not looked up again in English. It comes back as the raw key, so any key added to one
    // language must be added to all six tables to keep the screens translated.
    return table[key] ?: key
}
