/*
 * Emits either a flag emoji for a LanguageOption's country code or that same emoji wrapped by
 * SettingsComposables.themedContent, chosen by variant. The wrapping branch builds a fresh
 * FlagEmojiContent with variant 0 and hands it through k_2.d with a fixed key, so both branches
 * render the same string.
 */
package app.dodo.dalnetro.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.dodo.dalnetro.geo.SettingsComposables
import java.util.Locale



// variant 0 draws the flag emoji; any other variant wraps variant 0 in the shared container
class FlagEmojiContent(
    val country: LanguageOption,
    val variant: Int,
) {

    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> {
                // Uppercasing with Locale.ROOT lets "cn" and "CN" pick the same entry. Any code
                // outside the six listed gets the final fallback string.
                val code = country.countryCode.uppercase(Locale.ROOT)
                val flag = when (code) {
                    "CN" -> "\ud83c\udde8\ud83c\uddf3"
                    "IR" -> "\ud83c\uddee\ud83c\uddf7"
                    "RU" -> "\ud83c\uddf7\ud83c\uddfa"
                    "SA" -> "\ud83c\uddf8\ud83c\udde6"
                    "US" -> "\ud83c\uddfa\ud83c\uddf8"
                    "VN" -> "\ud83c\uddfb\ud83c\uddf3"
                    else -> "\ud83c\udf10"
                }
                Text(flag, fontSize = 22.sp)
            }
            else -> {
                SettingsComposables.themedContent { FlagEmojiContent(country, 0)() }
            }
        }
    }
}
