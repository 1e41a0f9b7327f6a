/*
 * The privacy page (HomeRoute.PRIVACY): the privacy policy text (PrivacyPolicy.policyFor) in the
 * screen's language under the top bar.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.Composable
import app.dodo.dalnetro.geo.SettingsCard
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsScaffold

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    SettingsScaffold(SettingsComposables.translateText("privacy_policy"), onBack) {
        SettingsCard {
            SettingsComposables.subtitleText(PrivacyPolicy.policyFor(SettingsComposables.currentLanguage()))
        }
    }
}
