/*
 * Renders one of two localized settings rows for the provider analytics choice: variant 0 shows
 * the "providerAnalyticsYes" label, and any other variant shows the "providerAnalyticsNo" label.
 * Each row's click handler is a SelectionAction that wraps onSelect. The handler is passed, with
 * the label, to SettingsWidgets.settingsRow.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.Composer
import app.dodo.dalnetro.geo.SettingsWidgets
import app.dodo.dalnetro.home.SelectionAction
import app.dodo.dalnetro.ui.LocalizedStrings2

class ProviderAnalyticsOption(
    private val variant: Int,
    private val onSelect: (Boolean) -> Unit,
    private val language: String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val c = composer as androidx.compose.runtime.t
        // The skip path is taken only when the low two bits of changed equal 2 and c.B() returns
        // true. For example, changed = 2 can skip, while changed = 0 or 3 always renders.
        if (changed and 3 == 2 && c.B()) {
            c.R()
        } else {
            when (variant) {
                0 -> {
                    val labelVal = LocalizedStrings2.translate(language, "providerAnalyticsYes")
                    c.W(-2014009037)
                    val k = c.g(onSelect)
                    var ret = c.L()
                    // A new SelectionAction is created and handed to c.g0 only when the check on
                    // onSelect returns true or the slot still holds Composer.Companion.Empty.
                    // Otherwise the earlier instance is reused.
                    if (k or (ret == Composer.Companion.Empty)) {
                        ret = SelectionAction(9, onSelect)
                        c.g0(ret)
                    }
                    @Suppress("UNCHECKED_CAST") val point = ret as () -> Unit
                    c.p(false)
                    SettingsWidgets.settingsRow(labelVal, point, false, 0L, c, 0, 12)
                }
                else -> {
                    val labelVal = LocalizedStrings2.translate(language, "providerAnalyticsNo")
                    c.W(-2014011980)
                    val k = c.g(onSelect)
                    var ret = c.L()
                    if (k or (ret == Composer.Companion.Empty)) {
                        ret = SelectionAction(10, onSelect)
                        c.g0(ret)
                    }
                    @Suppress("UNCHECKED_CAST") val point = ret as () -> Unit
                    c.p(false)
                    SettingsWidgets.settingsRow(labelVal, point, false, 0L, c, 0, 12)
                }
            }
        }
    }
}
