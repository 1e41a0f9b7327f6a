/*
 * Fills a LazyListScope with the settings screen as a fixed sequence of items: a header built from
 * the title, subtitle and two callbacks, then static items from SettingsListItems alternating with
 * row content objects. The class is itself a (LazyListScope) -> Unit, so a caller can pass it
 * straight to a lazy list builder, and invoke runs each time that builder runs. The callbacks and
 * current values given to the constructor flow unchanged into the row objects. Most rows share
 * onSettingsEvent, so one handler receives events from every section.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.lazy.LazyListScope
import app.dodo.dalnetro.SheetContentLambda
import app.dodo.dalnetro.settings.SettingsSectionRows as HomeSheetContent
import app.dodo.dalnetro.home.HomeSheetContent2

/**
 * Builds the settings list; the connection and assistant sections are hidden when
 * [showOnlyEssentials] is set, the language section unless [showSettingsAction] overrides it.
 */
class SettingsListContent2(
    val showOnlyEssentials: Boolean,
    val showSettingsAction: Boolean,
    val title: String,
    val subtitle: String,
    val onContentAction: () -> Unit,
    val onHeaderAction: () -> Unit,
    val autoConnectEnabled: Boolean,
    val onAutoConnectToggle: (Boolean) -> Unit,
    val onSettingsEvent: (Any?) -> Unit,
    val language: String,
    val connectionEnabled: Boolean,
    val connectionAvailable: Boolean,
    val onConnectionToggle: (Boolean) -> Unit,
    val assistantEnabled: Boolean,
    val onAssistantToggle: (Boolean) -> Unit,
    val debugLoggingEnabled: Boolean,
) : (LazyListScope) -> Unit {
    /**
     * Each row object is built outside its item lambda and captured there, so the lambda only
     * forwards the LazyItemScope it gets as this. The items carry no keys, so their identity is
     * their position, and hiding a conditional section shifts every later item.
     */
    override fun invoke(parentContent: LazyListScope) {
        // The header receives the same showOnlyEssentials flag that hides sections further down.
        val header = SheetContentLambda(title, subtitle, onContentAction, onHeaderAction, showOnlyEssentials)
        parentContent.item { header(this) }
        parentContent.item(content = SettingsListItems.headerSpacer)
        parentContent.item(content = SettingsListItems.generalHeader)
        // The auto-connect row gets its own toggle callback and enabled state rather than the
        // shared onSettingsEvent.
        val autoConnectContent = HomeSheetContent2(2, onAutoConnectToggle, autoConnectEnabled)
        parentContent.item { autoConnectContent(this) }
        parentContent.item(content = SettingsListItems.generalDivider)
        val generalContent = HomeSheetContent(8, onSettingsEvent)
        parentContent.item { generalContent(this) }
        parentContent.item(content = SettingsListItems.networkSpacer)
        parentContent.item(content = SettingsListItems.networkHeader)
        val networkContent = HomeSheetContent(9, onSettingsEvent)
        parentContent.item { networkContent(this) }
        parentContent.item(content = SettingsListItems.networkDivider)
        val networkExtraContent = HomeSheetContent(10, onSettingsEvent)
        parentContent.item { networkExtraContent(this) }
        parentContent.item(content = SettingsListItems.privacySpacer)
        parentContent.item(content = SettingsListItems.privacyHeader)
        val privacyContent = HomeSheetContent(11, onSettingsEvent)
        parentContent.item { privacyContent(this) }
        // The connection and assistant sections sit in separate blocks under the same condition,
        // so they always appear or vanish together, with connection first.
        if (!showOnlyEssentials) {
            parentContent.item(content = SettingsListItems.connectionHeader)
            val connectionContent = ConnectionOptionsContent(
                onConnectionToggle,
                language,
                connectionEnabled,
                connectionAvailable,
            )
            parentContent.item { connectionContent(this) }
        }
        if (!showOnlyEssentials) {
            parentContent.item(content = SettingsListItems.assistantHeader)
            // This uses the secondary constructor, which takes checked before the callback;
            // variant 4 falls to the else branch there.
            val assistantContent = SettingsItemContent2(language, assistantEnabled, onAssistantToggle, 4)
            parentContent.item { assistantContent(this) }
        }
        parentContent.item(content = SettingsListItems.aboutHeader)
        val aboutContent = HomeSheetContent(12, onSettingsEvent)
        parentContent.item { aboutContent(this) }
        parentContent.item(content = SettingsListItems.aboutDivider)
        val aboutExtraContent = HomeSheetContent(6, onSettingsEvent)
        parentContent.item { aboutExtraContent(this) }
        parentContent.item(content = SettingsListItems.supportDivider)
        val supportContent = HomeSheetContent(7, onSettingsEvent)
        parentContent.item { supportContent(this) }
        // With showOnlyEssentials true and showSettingsAction false this is skipped. With both
        // true it is shown. Whenever showOnlyEssentials is false it is shown whatever
        // showSettingsAction holds.
        if (!showOnlyEssentials || showSettingsAction) {
            parentContent.item(content = SettingsListItems.languageHeader)
            val languageContent = SettingsItemContent3(1, onSettingsEvent, language)
            parentContent.item { languageContent(this) }
        }
        // The debug section is unconditional and always last, reading debugLoggingEnabled and
        // reporting through onSettingsEvent.
        parentContent.item(content = SettingsListItems.debugHeader)
        val debugContent = HomeSheetContent2(1, onSettingsEvent, debugLoggingEnabled)
        parentContent.item { debugContent(this) }
    }
}
