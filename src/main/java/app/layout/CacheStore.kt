/*
 * The provider public content of each subscription (its story feed), written from its callers:
 * the story viewer (entryFor, patternsFor, slideIds, hideSlide, subscriptionFor, isSeen, the
 * fetch status and the count listener), its media loader (fetchStoryMedia), the viewed marks
 * (storiesFor, viewedKeys under viewedLock, saveViewed) and the refresh actions (putEntry,
 * findCached). A feed is fetched for the subscription's provider scope (provider id and host of
 * its providerLink) from the backend origins, checked by PublicContentClient.parseContent and
 * kept in memory until it expires. Viewed marks are kept in the preferences.
 */
package app.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import java.io.File
import subscriptions.NetworkSwitchManager
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class CacheStore(
    val preferences: KeyValueStore,
    val client: PublicContentClient,
    val origins: () -> List<String>,
    val reportSuccess: (String) -> Unit,
    val reportFailure: (String) -> Unit,
    val subscriptions: () -> List<SubscriptionProfile>,
    val mediaDir: () -> File,
    // The provider's app layout of a subscription fetched and stored again (AppLayoutSync.scheduleSync);
    // true when the stored layout changed
    val layoutSync: (SubscriptionProfile) -> Boolean = { false },
) {
    val lock = Any()
    val activeFetches = LinkedHashSet<String>()
    private val entries = HashMap<String, CacheEntry>()
    private val hidden = HashMap<String, MutableSet<String>>()

    @Volatile
    var lastFetchFailed = false

    // Bumped on every change of the stored feeds, so readers keyed on it read them again.
    @Volatile
    var count = 0
        private set
    private val countListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    fun addCountListener(listener: (Int) -> Unit) {
        countListeners.add(listener)
    }

    fun removeCountListener(listener: (Int) -> Unit) {
        countListeners.remove(listener)
    }

    private fun changed() {
        val value = synchronized(lock) { ++count }
        countListeners.forEach { it(value) }
    }

    val viewedLock = Any()
    val viewedKeys: MutableSet<String> by lazy {
        LinkedHashSet<String>().apply {
            val stored = runCatching { SubscriptionProfiles.parseJsonValue(preferences.get(VIEWED_KEY) ?: "[]") }.getOrNull()
            (stored as? List<*>)?.forEach { if (it is String) add(it) }
        }
    }

    fun saveViewed() {
        val list = synchronized(viewedLock) { viewedKeys.toList() }
        preferences.put(VIEWED_KEY, SubscriptionProfiles.toJsonString(list))
        changed()
    }

    fun isSeen(subscriptionId: String, story: PatternState): Boolean =
        synchronized(viewedLock) { viewedKeys.contains("$subscriptionId\n${story.key}") }

    /** The stored feed of the subscription while it has not expired. */
    fun entryFor(subscriptionId: String?): CacheEntry? {
        // A key whose branding and stories are turned off (the provider content settings) shows none
        if (subscriptionId != null && !NetworkSwitchManager.isShown(preferences, subscriptionId)) return null
        val entry = synchronized(lock) { entries[subscriptionId] } ?: return null
        return entry.takeIf { it.expiresAt.millis > System.currentTimeMillis() }
    }

    fun findCached(subscriptionId: String): CacheEntry? = entryFor(subscriptionId)

    /** The live stories of the subscription's feed, without the ones hidden in the viewer. */
    fun patternsFor(subscriptionId: String?): List<PatternState> {
        val entry = entryFor(subscriptionId) ?: return emptyList()
        val hiddenIds = synchronized(lock) { hidden[subscriptionId]?.toSet().orEmpty() }
        return entry.stories.map { PatternState.of(it) }.filter { it.id !in hiddenIds }
    }

    fun storiesFor(subscriptionId: String): List<PatternState> = patternsFor(subscriptionId)

    fun slideIds(subscriptionId: String?): Set<String> = patternsFor(subscriptionId).mapTo(LinkedHashSet()) { it.id }

    fun hideSlide(subscriptionId: String?, slideId: String) {
        synchronized(lock) { hidden.getOrPut(subscriptionId ?: return) { HashSet() }.add(slideId) }
        changed()
    }

    /** ACTIVE while the story is in the live feed, ENDED once it is not; null without a feed. */
    fun subscriptionFor(subscriptionId: String?, storyId: String): SubscriptionState? {
        if (entryFor(subscriptionId) == null) return null
        return if (slideIds(subscriptionId).contains(storyId)) SubscriptionState.ACTIVE else SubscriptionState.ENDED
    }

    /** True when at least one live story of the subscription has no viewed mark. */
    /** Whether a feed of the provider is stored for one of its subscriptions (the layout intro). */
    fun hasEntry(providerId: String): Boolean = synchronized(lock) { entries.values.any { it.providerId == providerId } }

    /** A subscription whose feed is being fetched, if any (the layout intro). */
    val pending: String? get() = synchronized(lock) { activeFetches.firstOrNull() }

    /** Fetches the feeds of the provider's subscriptions again, on the BlockManager's executor. */
    fun fetch(providerId: String) {
        val ids = subscriptions().filter { it.providerLink?.first == providerId }.map { it.id }
        BlockManager.executor.execute { ids.forEach { putEntry(it, force = true) } }
    }

    fun hasUnseen(subscriptionId: String): Boolean = patternsFor(subscriptionId).any { !isSeen(subscriptionId, it) }

    /**
     * Fetches the subscription's feed unless a stored one is still valid (or [force]); every
     * origin is tried in turn, a failing one is reported and the next one tried.
     */
    fun putEntry(subscriptionId: String, notBefore: Long = 0L, force: Boolean = false): CacheEntry? {
        if (!NetworkSwitchManager.isShown(preferences, subscriptionId)) return null
        if (!force && notBefore == 0L) entryFor(subscriptionId)?.let { return it }
        val profile = subscriptions().firstOrNull { it.id == subscriptionId } ?: return null
        val scope = profile.providerLink ?: return null
        val providerId = scope.first ?: return null
        val host = scope.second ?: return null
        synchronized(lock) { if (!activeFetches.add(subscriptionId)) return null }
        try {
            val all = origins()
            for (origin in all) {
                if (!origin.startsWith("https://")) continue
                try {
                    val url = PublicContentClient.buildContentUrl(providerId, host, null, null, origin, all)
                    val response = client.fetchResource(url, "application/json", 65536, 10000, Listener())
                    if (response.status != 200) {
                        reportFailure(origin)
                        continue
                    }
                    val entry = PublicContentClient.parseContent(response.body, providerId, host, System.currentTimeMillis())
                    reportSuccess(origin)
                    synchronized(lock) { entries[subscriptionId] = entry }
                    lastFetchFailed = false
                    // Readers are told only of a stored feed, so a failing fetch is not asked
                    // for again by a redraw.
                    changed()
                    return entry
                } catch (e: IOException) {
                    reportFailure(origin)
                }
            }
            lastFetchFailed = true
            return null
        } catch (e: PublicContentException) {
            lastFetchFailed = true
            return null
        } finally {
            synchronized(lock) { activeFetches.remove(subscriptionId) }
        }
    }

    /**
     * Downloads the story's media (its revision's media URL), checks it against the size and kind
     * the feed declared and keeps it in the media folder; an image comes back decoded, a video as
     * its file.
     */
    fun fetchStoryMedia(subscriptionId: String, story: PatternState): Pair<Bitmap?, File?> {
        val entry = entryFor(subscriptionId) ?: throw PublicContentException(null, "not_found")
        val all = origins()
        var failure: Exception = PublicContentException(null, "unavailable")
        for (origin in all) {
            if (!origin.startsWith("https://")) continue
            try {
                val url = PublicContentClient.buildContentUrl(entry.providerId, entry.host, story.id, story.revision, origin, all)
                val response = client.fetchResource(url, story.media.contentType, story.media.byteCount, 15000, Listener())
                if (response.status != 200) {
                    failure = PublicContentException(response.status, "http_status")
                    continue
                }
                if (!DataParsers.isValidMediaBytes(response.body, story.media)) throw PublicContentException(null, "invalid_media")
                val dir = mediaDir().apply { mkdirs() }
                val file = File(dir, "${story.id}-${story.revision}." + if (story.media.kind == "video") "mp4" else "jpg")
                file.writeBytes(response.body)
                if (story.media.kind != "image") return null to file
                val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: throw PublicContentException(null, "invalid_media")
                return bitmap to null
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure
    }

    // The layout sync a provider's layout push asks for (ProviderPushHandler, under lock): on
    // while a home that shows the provider layout listens for it.
    private val layoutListeners = CopyOnWriteArrayList<(String) -> Unit>()
    val layoutSyncEnabled: Boolean get() = layoutListeners.isNotEmpty()

    fun addLayoutListener(listener: (String) -> Unit) {
        synchronized(lock) { layoutListeners.add(listener) }
    }

    fun removeLayoutListener(listener: (String) -> Unit) {
        synchronized(lock) { layoutListeners.remove(listener) }
    }

    /**
     * Fetches the layout of the subscription's provider again on the BlockManager's executor,
     * after [delayMs]; the listeners hear of the subscription when its stored layout changed.
     */
    fun scheduleSync(subscriptionId: String, delayMs: Long) {
        BlockManager.executor.execute {
            if (delayMs > 0L) Thread.sleep(delayMs)
            val profile = subscriptions().firstOrNull { it.id == subscriptionId } ?: return@execute
            if (runCatching { layoutSync(profile) }.getOrDefault(false)) layoutListeners.forEach { it(subscriptionId) }
        }
    }

    companion object {
        const val VIEWED_KEY = "dodo.android.provider-content.viewed.v1"
    }
}
