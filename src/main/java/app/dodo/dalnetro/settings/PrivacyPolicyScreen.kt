/*
 * The privacy page (HomeRoute.PRIVACY): the notification analytics switch (notificationsSettingsPage,
 * as home/PageContentLambda places it over the policy) and the privacy policy text
 * (PrivacyPolicy.policyFor) in the screen's language under the top bar.
 */
package app.dodo.dalnetro.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dodo.dalnetro.geo.SettingsCard
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.geo.SettingsScaffold

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    SettingsScaffold(SettingsComposables.translateText("privacy_policy"), onBack) {
        SettingsCard {
            notificationsSettingsPage(SettingsComposables.currentLanguage())
        }
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            SettingsComposables.subtitleText(PrivacyPolicy.policyFor(SettingsComposables.currentLanguage()))
        }
    }
}
