/*
 * Supplies user-facing texts about connection-restricted servers and a missing connection in six
 * languages. Each language maps to a list whose positions line up with networkTextKeys, so getText
 * turns a key into an index and reads that position from the chosen language's list. Any language
 * not in the map falls back to English. The @old and @name placeholders are returned unchanged,
 * and the caller must fill them in.
 */
package app.network

import java.util.Locale

/**
 * Localized texts about Wi-Fi-only / mobile-only servers and a missing network
 * connection: a fixed key set per language, with English as the fallback.
 * Placeholders: `@old`, `@name`.
 */
object NetworkMessages {
    /**
     * The position of a key in this list is its index into every translation list. Adding,
     * removing or reordering a key needs the same change at the same position in every language. A
     * language list shorter than this one makes getText throw for the trailing keys.
     */
    private val networkTextKeys = listOf(
        "networkOnlyWifi",
        "networkOnlyMobile",
        // The selected server cannot be used over the current connection.
        "networkUnsuitableWifi",
        "networkUnsuitableMobile",
        // Server was switched, @name = the newly selected server's title.
        "networkSwitchedOnWifi",
        "networkSwitchedOnMobile",
        // Switch offers, @old = previous server's title.
        "networkAskOnWifi",
        "networkAskOnMobile",
        "networkAskAction",
        "networkAskLater",
        // The device has no network at all.
        "noNetwork",
    )

    // Texts per language, in the order of networkTextKeys.
    private val translationsByLanguage: Map<String, List<String>> = mapOf(
        "en" to listOf(
            "Wi-Fi only",
            "Mobile network only",
            "This server works only over Wi-Fi.",
            "This server works only over the mobile network.",
            "Server changed to “@name”: the previous one works only over the mobile network.",
            "Server changed to “@name”: the previous one works only over Wi-Fi.",
            "The server “@old” works only over the mobile network. Change to “@name”?",
            "The server “@old” works only over Wi-Fi. Change to “@name”?",
            "Change",
            "Not now",
            "No internet connection. Turn on Wi-Fi or mobile data and try again.",
        ),
        "ru" to listOf(
            "Только Wi-Fi",
            "Только мобильная сеть",
            "Этот сервер работает только через Wi-Fi.",
            "Этот сервер работает только через мобильную сеть.",
            "Сервер сменён на «@name»: прежний работает только через мобильную сеть.",
            "Сервер сменён на «@name»: прежний работает только через Wi-Fi.",
            "Сервер «@old» работает только через мобильную сеть. Сменить на «@name»?",
            "Сервер «@old» работает только через Wi-Fi. Сменить на «@name»?",
            "Сменить",
            "Не сейчас",
            "Нет подключения к интернету. Включите Wi-Fi или мобильный интернет и попробуйте ещё раз.",
        ),
        "fa" to listOf(
            "فقط Wi-Fi",
            "فقط شبکهٔ همراه",
            "این سرور فقط با Wi-Fi کار می‌کند.",
            "این سرور فقط با شبکهٔ همراه کار می‌کند.",
            "سرور به «@name» تغییر کرد: سرور قبلی فقط با شبکهٔ همراه کار می‌کند.",
            "سرور به «@name» تغییر کرد: سرور قبلی فقط با Wi-Fi کار می‌کند.",
            "سرور «@old» فقط با شبکهٔ همراه کار می‌کند. به «@name» تغییر کند؟",
            "سرور «@old» فقط با Wi-Fi کار می‌کند. به «@name» تغییر کند؟",
            "تغییر",
            "الان نه",
            "اتصال اینترنت برقرار نیست. Wi-Fi یا داده تلفن همراه را روشن کنید و دوباره امتحان کنید.",
        ),
        "zh" to listOf(
            "仅限 Wi-Fi",
            "仅限移动网络",
            "此服务器仅能通过 Wi-Fi 使用。",
            "此服务器仅能通过移动网络使用。",
            "服务器已切换为“@name”：之前的服务器仅能通过移动网络使用。",
            "服务器已切换为“@name”：之前的服务器仅能通过 Wi-Fi 使用。",
            "服务器“@old”仅能通过移动网络使用。要切换到“@name”吗？",
            "服务器“@old”仅能通过 Wi-Fi 使用。要切换到“@name”吗？",
            "切换",
            "暂不",
            "没有网络连接。请打开 Wi-Fi 或蜂窝数据，然后重试。",
        ),
        "ar" to listOf(
            "Wi-Fi فقط",
            "شبكة الجوال فقط",
            "يعمل هذا الخادم عبر Wi-Fi فقط.",
            "يعمل هذا الخادم عبر شبكة الجوال فقط.",
            "تم تغيير الخادم إلى «@name»: الخادم السابق يعمل عبر شبكة الجوال فقط.",
            "تم تغيير الخادم إلى «@name»: الخادم السابق يعمل عبر Wi-Fi فقط.",
            "الخادم «@old» يعمل عبر شبكة الجوال فقط. هل أغيّره إلى «@name»؟",
            "الخادم «@old» يعمل عبر Wi-Fi فقط. هل أغيّره إلى «@name»؟",
            "تغيير",
            "ليس الآن",
            "لا يوجد اتصال بالإنترنت. شغّل Wi-Fi أو بيانات الجوال ثم حاول مرة أخرى.",
        ),
        "vi" to listOf(
            "Chỉ Wi-Fi",
            "Chỉ mạng di động",
            "Máy chủ này chỉ hoạt động qua Wi-Fi.",
            "Máy chủ này chỉ hoạt động qua mạng di động.",
            "Đã đổi máy chủ sang “@name”: máy chủ trước chỉ hoạt động qua mạng di động.",
            "Đã đổi máy chủ sang “@name”: máy chủ trước chỉ hoạt động qua Wi-Fi.",
            "Máy chủ “@old” chỉ hoạt động qua mạng di động. Đổi sang “@name” nhé?",
            "Máy chủ “@old” chỉ hoạt động qua Wi-Fi. Đổi sang “@name” nhé?",
            "Đổi",
            "Để sau",
            "Không có kết nối internet. Hãy bật Wi-Fi hoặc dữ liệu di động rồi thử lại.",
        ),
    )

    /**
     * Returns the text for key in the language given by the first two letters of languageCode.
     * Throws IllegalArgumentException for a key not in networkTextKeys.
     */
    fun getText(languageCode: String, key: String): String {
        // Matching is exact and case-sensitive, and indexOf gives -1 for any key not listed.
        val index = networkTextKeys.indexOf(key)
        require(index >= 0) { "unknown network text $key" }

        // Lowercasing with Locale.ROOT keeps the result the same whatever the device locale is.
        // Only two characters are kept, so "ZH-Hant" becomes "zh" and "ru_RU" becomes "ru". A
        // three-letter code such as "fil" becomes "fi", and an empty code stays empty.
        val languageTag = languageCode.lowercase(Locale.ROOT).take(2)
        // A tag missing from the map, such as "pt" from "pt-BR" or the empty tag, falls back to
        // English. getValue cannot fail here because the map literal always contains "en".
        val translations = translationsByLanguage[languageTag] ?: translationsByLanguage.getValue("en")
        // Assumes every list has one entry per key. With eleven keys, index 10 (noNetwork) is the
        // last valid position.
        return translations[index]
    }
}
