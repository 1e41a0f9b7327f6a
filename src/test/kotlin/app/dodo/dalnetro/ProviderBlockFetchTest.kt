package app.dodo.dalnetro

import app.layout.BlockManager
import app.layout.BlockRules
import app.layout.CacheStore
import app.layout.KeyReplaceSync
import app.layout.ProviderRepository
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import subscription.SubscriptionInfo

/**
 * From the start with a stored subscription, the provider block list is fetched from the backend
 * (served on 127.0.0.1 through dodo.provider_content.url), stored, and the matching card shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProviderBlockFetchTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")
    private val server = backend.server

    @Test
    fun theBlockListIsFetchedAtStartAndShownOnTheCard() {
        val digest = BlockRules.digestKey("domain", "blocked.example")
        val rules = """{"schemaVersion":1,"revision":7,"rules":[{"id":"r1","mode":"all","match":{"providerIds":[],
            "domains":[{"digest":"$digest","subdomains":true}]},"messages":{"en":"Not served here"}}]}""".toByteArray()
        val paths = ArrayList<String>()
        server.createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            exchange.responseHeaders.add("ETag", "\"v7\"")
            exchange.sendResponseHeaders(200, rules.size.toLong())
            exchange.responseBody.use { it.write(rules) }
        }
        backend.start()
        val context = RuntimeEnvironment.getApplication()
        val profile = SubscriptionProfile(id = "b1", user = SubscriptionInfo(username = "Blocked one"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = "https://sub.blocked.example/s")
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ProviderRepository.executor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        val screen = ScreenTree(activity)
        screen.settle()

        assertEquals(listOf("/api/provider-content/v1/blocks"), paths.filter { it.startsWith("/api/") })
        assertTrue(File(context.filesDir, "provider-blocks-v1.json").readText().contains("\"etag\":\"\\\"v7\\\"\""))
        assertEquals("Not served here", activity.profile.value.subscriptions.single().notice?.text)
        assertTrue(screen.texts().toString(), "Not served here" in screen.texts())
    }

    @Test
    fun aDestroyedActivityLeavesNoListenerOnTheAppWideStores() {
        val context = RuntimeEnvironment.getApplication()
        val countListeners = CacheStore::class.java.getDeclaredField("countListeners").apply { isAccessible = true }
        fun listeners() = listOf(ProviderRepository.getCache(context).listeners.size, KeyReplaceSync.replacementListeners.size,
            (countListeners.get(BlockManager.getInstance(context).cacheStore) as List<*>).size)
        val before = listeners()

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().blockManager()
        assertEquals(before.map { it + 1 }, listeners())
        controller.pause().stop().destroy()

        assertEquals(before, listeners())
    }
}
