/*
 * Resolves the app language from saved preferences or the device locale and applies it to a
 * Context. loadSavedOption reads the stored codes once per preferences version and caches the
 * result, and getCurrentOption falls back to the device language. wrapContext builds a Context
 * whose configuration uses the saved locale.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import android.content.res.Configuration
import app.storage.FlutterPrefs
import java.util.Locale

abstract class LanguageSettings {
    companion object {
        // Bumped on each stored language change, so the cached option is read again
        @Volatile
        var version = 0L

        val options = listOf(Option("en", "US", "English"), Option("ru", "RU", "Русский"), Option("fa", "IR", "فارسی"), Option("zh", "CN", "中文"), Option("ar", "SA", "العربية"), Option("vi", "VN", "Tiếng Việt"))
        val supportedLanguages get() = options

        // Saved option, valid only for the preferences version it was read with
        @Volatile
        var cachedOption: Pair<Long, Option?>? = null

        fun getCurrentOption(context: Context): Option {
            val option = loadSavedOption(context)
            if (option != null) {
                return option
            } else {
                // Without a saved choice, the language of the device's first locale is matched, so
                // a device set to German gets the first option, English.
                val language = context.resources.configuration.locales.get(0).language
                return options.firstOrNull { it.languageCode == language } ?: options.first()
            }
        }

        fun loadSavedOption(context: Context): Option? {
            val version = LanguageSettings.version
            // A cached null is also reused while the version is unchanged, so an absent setting is
            // not re-read.
            val cached = cachedOption?.takeIf { it.first == version }
            if (cached != null) return cached.second

            val prefs = FlutterPrefs(context, 0)
            val languageCode = prefs.getString("languageCode")
            val languageOption = if (languageCode == null) {
                null
            } else {
                val countryCode = prefs.getString("countryCode")
                if (countryCode == null) {
                    null
                } else {
                    // Matching uses languageCode alone. A stored "ru"/"KZ" pair yields the listed
                    // Russian option with country RU, while a stored "de"/"DE" pair yields
                    // Option("de", "DE", "de").
                    options.firstOrNull {
                        it.languageCode == languageCode
                    } ?: Option(languageCode, countryCode, languageCode)
                }
            }
            cachedOption = Pair(version, languageOption)
            return languageOption
        }

        /** Stores the chosen language as languageCode/countryCode; the next read sees it. */
        fun saveOption(context: Context, option: Option) {
            FlutterPrefs(context, 0).applyConfig {
                putString("languageCode", option.languageCode)
                putString("countryCode", option.countryCode)
            }
            version++
        }

        fun wrapContext(base: Context): Context {
            // Any exception while loading is swallowed, and the base context is returned
            // unchanged, just as when no choice is saved.
            val value = runCatching { loadSavedOption(base) }.getOrNull() ?: return base
            val locale = Locale(value.languageCode, value.countryCode)
            // This changes the process-wide default locale, not only the returned context.
            Locale.setDefault(locale)
            val configuration = Configuration(base.resources.configuration)
            configuration.setLocale(locale)
            // Layout direction follows the locale, so fa and ar get right-to-left layout.
            configuration.setLayoutDirection(locale)
            return base.createConfigurationContext(configuration)
        }
    }
}
