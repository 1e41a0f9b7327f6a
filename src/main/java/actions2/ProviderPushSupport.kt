/*
 * What ProviderPushHandler reads that its neighbours do not have, written from its calls:
 * PushWorker.executor (the push executor), the verified provider list of the stored
 * subscriptions (CacheStore.providerList: each provider id with the subscriptions whose stored
 * provider scope was made for their own URL, and that scope's host), the provider entries the
 * match runs over (the stored profiles), AppUiHelpers.singletonOrEmpty and the preferences of a
 * FlutterPrefs under the name the handler uses.
 */
package actions2

import app.dodo.dalnetro.geo.AppUiHelpers
import app.layout.BlockManager
import app.layout.CacheStore
import app.layout.Provider
import app.layout.ProviderList
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import java.util.concurrent.ExecutorService

internal object PushWorker {
    val executor: ExecutorService get() = RemoteNotificationManager.executor
}

/** A stored subscription matched to a provider, with the provider's verified host. */
internal class HostMatch(val subscriptionId: String, val host: String)

internal fun CacheStore.providerList(): ProviderList = verifiedProviders(subscriptions())

internal fun verifiedProviders(subscriptions: List<SubscriptionProfile>): ProviderList {
    val verified = LinkedHashMap<String, LinkedHashMap<String, String>>()
    for (profile in subscriptions) {
        val scope = profile.providerLink ?: continue
        val providerId = scope.first ?: continue
        val host = scope.second ?: continue
        // Only a scope made for this subscription URL counts (as SubscriptionProfile.toJson keeps it)
        if (scope.third != SubscriptionProfiles.sha256Hex(profile.subscriptionUrl)) continue
        verified.getOrPut(providerId) { LinkedHashMap() }[profile.id] = host
    }
    return ProviderList(verified.map { (id, subs) -> Provider(id, subs, 0.0) })
}

internal fun BlockManager.Companion.toProviderEntries(subscriptions: List<SubscriptionProfile>): List<SubscriptionProfile> = subscriptions

internal fun AppUiHelpers.singletonOrEmpty(value: String?): Set<String> = if (value == null) emptySet() else setOf(value)

internal val FlutterPrefs.sharedPreferences get() = prefs
