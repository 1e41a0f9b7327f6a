/*
 * Sets a Compose produced state to the subscription's geo settings, loaded on the IO dispatcher,
 * null on failure.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.ProduceStateScope
import app.dodo.dalnetro.home.SubscriptionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<GeoSettings?>.updateGeoLookup(activity: MainActivity, sub: SubscriptionItem) {
    value = withContext(Dispatchers.IO) { activity.loadSubscriptionGeo(sub) }
}
