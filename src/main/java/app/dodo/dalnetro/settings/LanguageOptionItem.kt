/*
 * Composes one language row in a lazy list by mapping localeTag to a triple of display names. It
 * passes the title, a subtitle, both flags and onClick to a switch row.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.ui.ComposeComponents
import app.layout.BrandingStrings
import java.util.Locale

class LanguageOptionItem(
    private val onClick: Function1<*, *>,
    private val localeTag: String,
    private val useLocalName: Boolean,
    private val selected: Boolean,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val icon = SettingsComposables.languageIcon()
            val names = BrandingStrings.notifications
            val lowerCase = localeTag.lowercase(Locale.ROOT)
            // Only the first two letters of the lowercased tag are used, so "zh-TW" and "zh-CN"
            // both look up "zh". An unknown prefix falls back to the "en" entry, which must exist
            // or getValue throws.
            val localeNames = names[lowerCase.take(2)] ?: names.getValue("en")
            val title = localeNames.first
            val lowerCase2 = localeTag.lowercase(Locale.ROOT)
            val localeNames2 = names[lowerCase2.take(2)] ?: names.getValue("en")
            // When useLocalName is true the second name is used, otherwise the third.
            val subtitle = if (useLocalName) localeNames2.second else localeNames2.third
            ComposeComponents.SwitchRow(icon, title, subtitle, selected, useLocalName, onClick, composer, 0, 0)
        }
    }
}
