/*
 * Looks up UI text in a JSON object keyed first by language code and then by string key. The asset
 * is parsed once per process, while the language is read on every call, so switching languages
 * needs no cache reset.
 */
package app.dodo.dalnetro.ui

import android.content.Context
import app.dodo.dalnetro.settings.LanguageSettings
import org.json.JSONObject

// Reads flutter_strings.json from assets, returns localized string for given key.
// Thread-safe cache, falls back to "en" then returns key itself.

object LocalStrings {
    @JvmField
    @Volatile
    var stringCache: JSONObject? = null

    /**
     * Get localized string for the given key using the current app language.
     */
    @JvmStatic
    fun getLocalizedString(context: Context, key: String): String {
        val langCode = LanguageSettings.getCurrentOption(context).languageCode

        // Load from assets with synchronized caching
        val data = stringCache ?: synchronized(this) {
            stringCache ?: try {
                val json = context.applicationContext.assets
                    .open("flutter_strings.json")
                    .bufferedReader()
                    .use { it.readText() }
                JSONObject(json).also { stringCache = it }
            } catch (_: Throwable) {
                JSONObject().also { stringCache = it }
            }
        }

        // Try current language
        val languageData = data.optJSONObject(langCode)
        if (languageData != null) {
            // A missing key yields "" and an empty stored value is treated the same way, so a key
            // absent under "de" but present under "en" returns the English text.
            val value = languageData.optString(key, "")
            if (value.isNotEmpty()) return value
        }

        // Fallback to English
        val englishData = data.optJSONObject("en")
        if (englishData != null) {
            val value = englishData.optString(key, "")
            if (value.isNotEmpty()) return value
        }

        // Last resort: return the key itself
        return key
    }
}
