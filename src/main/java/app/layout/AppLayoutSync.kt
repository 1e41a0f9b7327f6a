/*
 * The app-layout part of the provider content store (the first commit's CacheStore keeps it as
 * layouts, findLayout and scheduleSync; that store is not in this file's part). A subscription
 * bound to a provider (its providerLink: provider id and host) gets the provider's app layout from
 * the backend's /api/provider-content/v1/providers/{id}/hosts/{host}/layout (the URL FeedUrlBuilder
 * kind 1 makes); a document AppLayoutParser accepts is kept per subscription as an AppLayoutRecord
 * in the Flutter preferences, in the list form DataParsers.parseProviders reads back, and parsed
 * again whenever it is shown, so scheduled blocks come and go on time.
 */
package app.layout

import app.directory.BackendDirectory
import app.directory.Directory
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import app.subscription.decodeCachedSubscription
import java.util.Base64

internal object AppLayoutSync {
    /** The stored layouts: a JSON list of {subscriptionID, source, providerId, host, version, data}. */
    const val LAYOUTS_KEY = "dodo.provider-app-layout.v1"

    fun layouts(prefs: FlutterPrefs): Map<String, AppLayoutRecord> = DataParsers.parseProviders(prefs.getString(LAYOUTS_KEY))

    /**
     * The subscription whose provider layout the home shows: the one holding the selected server,
     * or else the first stored one bound to a provider; null when none is bound.
     */
    fun boundSubscription(prefs: FlutterPrefs, selectedLink: String?): SubscriptionProfile? {
        val bound = prefs.getSubscriptions()
            .mapNotNull { runCatching { it.toString().decodeCachedSubscription() }.getOrNull() }
            .filter { it.providerLink != null }
        return bound.firstOrNull { selectedLink != null && selectedLink in it.links } ?: bound.firstOrNull()
    }

    /**
     * The stored layout of the subscription, parsed for now in the given language; null when none
     * is stored or it no longer passes the parser.
     */
    fun findLayout(prefs: FlutterPrefs, subscriptionId: String, language: String): AppLayoutResponse? {
        val record = layouts(prefs)[subscriptionId] ?: return null
        val data = record.data ?: return null
        return runCatching {
            AppLayoutParser.parseLayout(data, record.providerId, LocaleSettings(System.currentTimeMillis(), language))
        }.getOrNull()
    }

    /**
     * Fetches the layout of the subscription's provider, trying each https candidate origin of the
     * backend directory in turn (the system property dodo.provider_content.url, a base such as
     * http://127.0.0.1:8080, receives the request for such an origin instead, as for the block
     * list). A 200 whose body passes AppLayoutParser is stored; a 404 drops the stored layout, since
     * the provider serves none. Returns whether the stored layouts changed.
     */
    fun scheduleSync(prefs: FlutterPrefs, directory: BackendDirectory, subscription: SubscriptionProfile, language: String): Boolean {
        val link = subscription.providerLink ?: return false
        val providerId = link.first
        val host = link.second
        for (origin in directory.candidateOrigins()) {
            if (!origin.startsWith("https://")) continue
            val url = (System.getProperty("dodo.provider_content.url") ?: origin) +
                "/api/provider-content/v1/providers/$providerId/hosts/$host/layout"
            val response = try {
                Cache.fetch(url, ProviderRepository.buildHeaders(null))
            } catch (_: java.io.IOException) {
                directory.reportFailure(origin)
                continue
            }
            if (Directory.isRetryableStatus(response.first)) {
                directory.reportFailure(origin)
                continue
            }
            directory.reportSuccess(origin)
            val body = response.second
            return when {
                response.first == 200 && body != null -> {
                    val parsed = runCatching {
                        AppLayoutParser.parseLayout(body, providerId, LocaleSettings(System.currentTimeMillis(), language))
                    }.getOrNull() ?: return false
                    store(prefs, AppLayoutRecord(subscription.id, subscription.subscriptionUrl, providerId, host, parsed.version, body))
                }
                response.first == 404 -> store(prefs, null, subscription.id)
                else -> false
            }
        }
        return false
    }

    /** Puts the record in place of the subscription's one (or drops it when record is null). */
    private fun store(prefs: FlutterPrefs, record: AppLayoutRecord?, subscriptionId: String = record!!.subscriptionId): Boolean {
        val current = layouts(prefs)
        val next = current.filterKeys { it != subscriptionId } + listOfNotNull(record).associateBy { it.subscriptionId }
        if (next == current) return false
        val list = next.values.sortedBy { it.subscriptionId }.map {
            linkedMapOf<String, Any?>(
                "subscriptionID" to it.subscriptionId, "source" to it.source, "providerId" to it.providerId,
                "host" to it.host, "version" to it.version.toLong(), "data" to Base64.getEncoder().encodeToString(it.data),
            )
        }
        prefs.applyConfig { putString(LAYOUTS_KEY, SubscriptionProfiles.toJsonString(list)) }
        return true
    }
}
