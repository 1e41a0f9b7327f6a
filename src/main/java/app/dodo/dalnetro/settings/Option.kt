/*
 * Holds the language and country codes that form a Locale, plus the title displayed for that
 * choice.
 */
package app.dodo.dalnetro.settings

data class Option(
    val languageCode: String,
    val countryCode: String,
    val title: String,
) {
    val tag get() = languageCode
    val label get() = title
}

/** The name the language screens and their callers use for an [Option]. */
typealias LanguageOption = Option
