/*
 * Fills a settings list in an h_2 scope from the lazy package by passing each section, wrapped in
 * e_2 with a fixed integer, to h_2.a in a fixed order from the title down to the closing item. The
 * showExtras, isLocked and isPremium flags decide which optional sections appear.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyListScope
import app.dodo.dalnetro.settings.AdvancedListItems as SettingsListItems
import app.dodo.dalnetro.settings.AdvancedTitleItem as HelpContentLambda

/**
 * Holds the flags, the title and the content functions for each section, so a single invoke can
 * lay out the whole list.
 */
class SettingsListContent(
    val showExtras: Boolean,
    val isLocked: Boolean,
    val isPremium: Boolean,
    val title: String,
    val headerContent: (Any?) -> Unit,
    val primaryContent: (Boolean) -> Unit,
    val secondaryContent: (Boolean) -> Unit,
    val secondaryEnabled: Boolean,
    val footerContent: (Boolean) -> Unit,
    val footerEnabled: Boolean
) : (LazyListScope) -> Unit {

    /**
     * Adds the items to the lazy list scope, one item per section.
     */
    override fun invoke(o: LazyListScope) {
        val scope = o
        val titleItem = HelpContentLambda(title, 8)
        scope.item { titleItem(this) }
        val headerItem = SettingsListItems(2, headerContent);
        scope.item { headerItem(this) }
        val last = SettingsItemContent2(title, primaryContent, showExtras, 1)
        scope.item { last(this) }

        // The secondary section appears only when showExtras is true, and showExtras is also the
        // flag given to the primary section.
        if (showExtras) {
            val extraContent = SettingsItemContent2(title, secondaryContent, secondaryEnabled, 2)
            scope.item { extraContent(this) }
        }

        val key = SettingsListItems(3, headerContent);
        scope.item { key(this) }
        // The legal item is skipped only for a locked user without premium: isLocked true with
        // isPremium false hides it, while isLocked true with isPremium true shows it.
        if (!isLocked || isPremium) {
            val legal_component = SettingsItemContent3(0, headerContent, title);
            scope.item { legal_component(this) }
        }

        // This item needs both conditions: the list is not locked and the user has premium.
        if (!isLocked && isPremium) {
            val off_c = SettingsListItems(4, headerContent);
            scope.item { off_c(this) }
        }

        val corp = SettingsItemContent2(title, isLocked, headerContent, 3);
        scope.item { corp(this) }
        val disp_v = SettingsListItems(5, headerContent);
        scope.item { disp_v(this) }
        val footerItem = SettingsItemContent2(title, footerContent, footerEnabled, 0)
        scope.item { footerItem(this) }
        val closingItem = SettingsListItems(1, headerContent)
        scope.item { closingItem(this) }
    }

}
