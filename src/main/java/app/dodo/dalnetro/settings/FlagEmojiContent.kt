/*
 * Emits either a flag emoji for a LanguageOption's country code or that same emoji wrapped by
 * SettingsComposables.themedContent, chosen by variant. The wrapping branch builds a fresh
 * FlagEmojiContent with variant 0 and hands it through k_2.d with a fixed key, so both branches
 * render the same string.
 */
package app.dodo.dalnetro.settings

import androidx.compose.material3.a3_2
import app.dodo.dalnetro.geo.SettingsComposables

import java.util.Locale

// variant 0 draws the flag emoji; any other variant wraps variant 0 in the shared container
class FlagEmojiContent(
    val country: LanguageOption,
    val variant: Int,
) : Function2<androidx.compose.runtime.m_2, Int, Unit> {

    override fun invoke(composer: androidx.compose.runtime.m_2, changedBits: Int) {
        when (variant) {
            0 -> {
                // When the low two bits of changedBits equal 2 and composerImpl.B() is true, only
                // R() runs and nothing else is emitted. Only in that case must the composer be an
                // androidx.compose.runtime.t.
                if ((changedBits and 0x3) == 0x2) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return
                    }
                }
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
                a3_2.b(
                    flag, null, 0L, e3.a_2.D(22), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 3072, 0, 131062,
                )
            }
            else -> {
                if ((changedBits and 0x3) == 0x2) {
                    val composerImpl = composer as androidx.compose.runtime.t
                    if (composerImpl.B()) {
                        composerImpl.R()
                        return
                    }
                }
                SettingsComposables.themedContent(
                    androidx.compose.runtime.internal.k_2.d(86114388, FlagEmojiContent(country, 0), composer),
                    composer,
                    6,
                )
            }
        }
    }
}
