/*
 * The app-layout part of the provider content store (the first commit's CacheStore keeps it as
 * layouts, findLayout and scheduleSync; that store is not in this file's part). A subscription
 * bound to a provider (its providerLink: provider id and host) gets the provider's app layout from
 * the backend's /api/provider-content/v1/providers/{id}/hosts/{host}/layout (FeedUrlBuilder kind 1
 * over PublicContentClient.buildContentUrl); a document AppLayoutParser accepts is kept per subscription as an AppLayoutRecord
 * in the Flutter preferences, in the list form DataParsers.parseProviders reads back, and parsed
 * again whenever it is shown, so scheduled blocks come and go on time.
 */
package app.layout

import app.directory.BackendDirectory
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import app.subscription.decodeCachedSubscription
import java.io.File
import java.util.Base64

internal object AppLayoutSync {
    /** The stored layouts: a JSON list of {subscriptionID, source, providerId, host, version, data}. */
    const val LAYOUTS_KEY = "dodo.provider-app-layout.v1"

    /** The folder under filesDir that holds the layout's pictures as {id}.jpg. */
    const val IMAGES_DIR = "provider-layout-images"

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
     * backend directory in turn (buildContentUrl hands out the URL on the base the system property
     * dodo.provider_content.url names, such as http://127.0.0.1:8080, for local runs and tests). A 200 whose body passes AppLayoutParser is stored; a 404 drops the stored layout, since
     * the provider serves none. Returns whether the stored layouts changed.
     */
    fun scheduleSync(prefs: FlutterPrefs, directory: BackendDirectory, subscription: SubscriptionProfile, language: String, imagesDir: File? = null): Boolean {
        val link = subscription.providerLink ?: return false
        val providerId = link.first
        val host = link.second
        val all = directory.candidateOrigins()
        for (origin in all) {
            if (!origin.startsWith("https://")) continue
            val url = try {
                FeedUrlBuilder(providerId, host, 1, 0).invoke(origin, all) as String
            } catch (_: PublicContentException) {
                continue
            }
            val base = url.removeSuffix("/layout")
            val response = Cache.fetchFromOrigin(directory, origin, url) ?: continue
            val body = response.second
            return when {
                response.first == 200 && body != null -> {
                    val parsed = runCatching {
                        AppLayoutParser.parseLayout(body, providerId, LocaleSettings(System.currentTimeMillis(), language))
                    }.getOrNull() ?: return false
                    imagesDir?.let { fetchImages(base, body, it) }
                    store(prefs, AppLayoutRecord(subscription.id, subscription.subscriptionUrl, providerId, host, parsed.version, body))
                }
                response.first == 404 -> store(prefs, null, subscription.id)
                else -> false
            }
        }
        return false
    }

    /**
     * Downloads the layout's pictures (its theme image and banner pictures) that are not on disk
     * yet from {base}/layout-images/{id} (the URL CompositionLambda kind 1 makes) into
     * imagesDir/{id}.jpg; a picture larger than its declared size is not kept.
     */
    fun fetchImages(base: String, body: ByteArray, imagesDir: File) {
        for (item in AppLayoutParser.extractBannerImages(body)) {
            val file = File(imagesDir, item.id + ".jpg")
            if (file.isFile) continue
            val bytes = runCatching { Cache.fetch("$base/layout-images/${item.id}", ProviderRepository.buildHeaders(null)) }
                .getOrNull()?.takeIf { it.first == 200 }?.second ?: continue
            if (bytes.size > item.size) continue
            imagesDir.mkdirs()
            file.writeBytes(bytes)
        }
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
