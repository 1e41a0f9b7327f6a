/*
 * Fills a settings list in an h_2 scope from the lazy package by passing each section, wrapped in
 * e_2 with a fixed integer, to h_2.a in a fixed order from the title down to the closing item. The
 * showExtras, isLocked and isPremium flags decide which optional sections appear.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.h_2
import androidx.compose.runtime.internal.e_2
import app.dodo.dalnetro.home.HelpContentLambda
import app.dodo.dalnetro.home.SettingsListItems
import functions.Function1

/**
 * Holds the flags, the title and the content functions for each section, so a single invoke can
 * lay out the whole list.
 */
class SettingsListContent(
    val showExtras: Boolean,
    val isLocked: Boolean,
    val isPremium: Boolean,
    val title: String,
    val headerContent: Function1,
    val primaryContent: Function1,
    val secondaryContent: Function1,
    val secondaryEnabled: Boolean,
    val footerContent: Function1,
    val footerEnabled: Boolean
) : Function1 {

    /**
     * Casts the argument to h_2, which throws for any other type, and always returns Unit.
     */
    override fun invoke(o: Any?): Any {
        val scope = o as h_2
        val titleItem = HelpContentLambda(title, 8);
        h_2.a(scope, e_2(titleItem, true, 1295913016), 3)
        val headerItem = SettingsListItems(2, headerContent);
        h_2.a(scope, e_2(headerItem, true, -261127263), 3);
        val last = SettingsItemContent2(title, primaryContent, showExtras, 1)
        h_2.a(scope, e_2(last, true, 940014080), 3);

        // The secondary section appears only when showExtras is true, and showExtras is also the
        // flag given to the primary section.
        if (showExtras) {
            val extraContent = SettingsItemContent2(title, secondaryContent, secondaryEnabled, 2)
            h_2.a(scope, e_2(extraContent, true, -1939816707), 3)
        }

        val key = SettingsListItems(3, headerContent);
        h_2.a(scope, e_2(key, true, 2141155423), 3)
        // The legal item is skipped only for a locked user without premium: isLocked true with
        // isPremium false hides it, while isLocked true with isPremium true shows it.
        if (!isLocked || isPremium) {
            val legal_component = SettingsItemContent3(0, headerContent, title);
            h_2.a(scope, e_2(legal_component, true, -241068762), 3)
        }

        // This item needs both conditions: the list is not locked and the user has premium.
        if (!isLocked && isPremium) {
            val off_c = SettingsListItems(4, headerContent);
            h_2.a(scope, e_2(off_c, true, 960072581), 3)
        }

        val corp = SettingsItemContent2(title, isLocked, headerContent, 3);
        h_2.a(scope, e_2(corp, true, -952670530), 3);
        val disp_v = SettingsListItems(5, headerContent);
        h_2.a(scope, e_2(disp_v, true, 248470813), 3);
        val footerItem = SettingsItemContent2(title, footerContent, footerEnabled, 0)
        h_2.a(scope, e_2(footerItem, true, 1449612156), 3)
        val closingItem = SettingsListItems(1, headerContent)
        h_2.a(scope, e_2(closingItem, true, -1644213797), 3)
        return Unit
    }

}
