/*
 * Looks up UI text for the smart ping mode from per-language maps keyed by a two-letter code.
 * Lookup degrades in two steps: an unknown language falls back to the English map, and a key
 * missing from the chosen map comes back unchanged, so callers always get a string.
 */
package ping2

import java.util.Locale

/// Localized strings for the ping mode texts
object PingStrings {
    private val supportedLanguages = listOf("en", "ru", "fa", "zh", "ar", "vi")

    private val en = mapOf(
        "pingMode_smart" to "Smart ping (recommended)",
        "pingModeDescription_smart" to "A real check through each server, many servers at once. Shows the round trip over an open connection; servers that do not pass traffic show N/A."
    )

    private val ru = mapOf(
        "pingMode_smart" to "Умный пинг (рекомендуется)",
        "pingModeDescription_smart" to "Настоящая проверка через каждый сервер, сразу для многих. Показывает задержку по уже открытому соединению; серверы, которые не пропускают трафик, показывают N/A."
    )

    private val fa = mapOf(
        "pingMode_smart" to "پینگ هوشمند (توصیه\u200cشده)",
        "pingModeDescription_smart" to "بررسی واقعی از طریق هر سرور، برای چند سرور همزمان. سرورهایی که ترافیک را عبور نمی\u200cدهند N/A نشان می\u200cدهند."
    )

    private val zh = mapOf(
        "pingMode_smart" to "智能延迟（推荐）",
        "pingModeDescription_smart" to "通过每台服务器进行真实检测，同时检测多台。显示已建立连接上的往返时间；无法传输流量的服务器显示 N/A。"
    )

    private val ar = mapOf(
        "pingMode_smart" to "الاستجابة الذكية (موصى بها)",
        "pingModeDescription_smart" to "فحص حقيقي عبر كل خادم لعدة خوادم معاً. الخوادم التي لا تمرر البيانات تعرض N/A."
    )

    private val vi = mapOf(
        "pingMode_smart" to "Ping thông minh (khuyên dùng)",
        "pingModeDescription_smart" to "Kiểm tra thực qua từng máy chủ, nhiều máy chủ cùng lúc. Máy chủ không truyền dữ liệu hiển thị N/A."
    )

    /**
     * Adding a language means a map with both keys and an entry here under its lowercase
     * two-letter code.
     */
    private val localizedStrings = mapOf(
        "en" to en,
        "ru" to ru,
        "fa" to fa,
        "zh" to zh,
        "ar" to ar,
        "vi" to vi
    )

    /// Returns a localized string for the given locale and key.
    /// Uses the first two letters of the locale as the language, falls back to
    /// English if that language is missing, and returns the key itself if the key is missing.
    fun localize(locale: String, key: String): String {
        val normalized = Locale.ROOT.let { l -> locale.lowercase(l) }
        val candidate = normalized.take(2)
        // Examples: ru-RU uses ru; de_DE and an empty locale fall back to en; an unknown key such
        // as pingMode_fast is returned as is.
        return (localizedStrings[candidate] ?: en)[key] ?: key
    }
}
