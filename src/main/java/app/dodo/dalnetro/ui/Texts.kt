/*
 * Interface texts by language and key for the root's dialogs (reset app, cancel). The table is
 * LocalizedStrings2, with its fallback to English and then to the key.
 */
package app.dodo.dalnetro.ui

object Texts {
    @JvmStatic
    fun get(languageCode: String, key: String): String = LocalizedStrings2.translate(languageCode, key)
}

/** The same table for the snackbar messages (ping updated / failed). */
object UiText {
    @JvmStatic
    fun get(languageCode: String, key: String): String = LocalizedStrings2.translate(languageCode, key)
}

/** The same table for the home options sheet (reset app item). */
object Translations {
    @JvmStatic
    fun translate(languageCode: String, key: String): String = LocalizedStrings2.translate(languageCode, key)
}

/** Texts of the geodata and key pages by language and key: the LocalizedStrings2 table. */
fun translate(languageCode: String, key: String): String = LocalizedStrings2.translate(languageCode, key)
