/*
 * Fills a Compose produced state with provider details, parsing on the default dispatcher only
 * when the subscription's raw JSON is found by id and its show-settings directive is true.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.ProduceStateScope
import app.dodo.dalnetro.home.ProviderDetails
import app.dodo.dalnetro.home.SubscriptionItem
import config.DirectiveValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ProviderDetails?>.updateShowSettings(activity: MainActivity,
    sub: SubscriptionItem,
    lang: String,
) {
    val json = activity.subscriptions.firstOrNull { it.opt("id")?.toString() == sub.id }
    value = if (json != null && DirectiveValues.isTrueValue(sub.directives["show-settings"])) {
        withContext(Dispatchers.Default) { activity.loadConfigMap(sub, json, lang) }
    } else {
        null
    }
}
