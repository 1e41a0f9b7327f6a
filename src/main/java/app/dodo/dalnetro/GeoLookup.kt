/*
 * Loads a subscription's geo settings by id, yielding null when loading throws.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.geo.GeoDataUtil
import app.dodo.dalnetro.home.SubscriptionItem

internal suspend fun MainActivity.loadSubscriptionGeo(sub: SubscriptionItem): GeoSettings? =
    runCatching { GeoDataUtil.loadSubscriptionSettings(this, sub.id) }.getOrNull()
