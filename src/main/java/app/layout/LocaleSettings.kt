/*
 * Holds a creation time and a language code, which becomes en when the given code is not in the
 * supported set.
 */
package app.layout

class LocaleSettings(val createdAt: Long, language: String) {

    var lastUsed: Long? = null
    val language: String = if (!supportedLanguages.contains(language)) "en" else language

    companion object{
        val supportedLanguages = setOf("ru", "en", "fa", "zh", "ar", "vi")
    }
}
