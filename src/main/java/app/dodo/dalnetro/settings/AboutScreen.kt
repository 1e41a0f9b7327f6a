/*
 * The about page (HomeRoute.ABOUT, opened by SettingsSection.ABOUT): the app's title and intro, its
 * version and the developer, as the about body of home.PageContentLambda (kind 4: a version String
 * and a language String) lays them out; that multi-page file is left out, so its about
 * body stands here as a composable.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsScaffold
import app.dodo.dalnetro.ui.LocalizedStrings2

@Composable
fun AboutScreen(version: String, language: String, onBack: () -> Unit) {
    SettingsScaffold(LocalizedStrings2.translate(language, "aboutAppTitle"), onBack) {
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth())) {
            SettingsComposables.styledText(LocalizedStrings2.translate(language, "homeTitle"), 18, FontWeight.Bold)
            SettingsComposables.styledText(LocalizedStrings2.translate(language, "aboutSub"), 14)
        }
        Column(SettingsComposables.cardModifier(Modifier.fillMaxWidth())) {
            AppUiHelpers.LabeledRow(LocalizedStrings2.translate(language, "versionLabel"), version)
            AppUiHelpers.SectionSpacer()
            AppUiHelpers.LabeledRow(LocalizedStrings2.translate(language, "developerLabel"), LocalizedStrings2.translate(language, "developerValue"))
        }
    }
}
