package app.dodo.dalnetro

import app.layout.CacheStore
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import subscription.SubscriptionInfo

/**
 * From the start with a subscription in a provider's scope, the provider's story feed is fetched
 * from the backend (served on 127.0.0.1 through dodo.provider_content.url), the header shows the
 * story ring, the viewer shows the story, loads its media and stores its viewed mark.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityStoriesTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")
    private val server = backend.server

    @Test
    fun storiesFetchedAtStartShowOnHomeAndAViewedMarkIsStored() {
        val paths = ArrayList<String>()
        serve(paths)
        val context = RuntimeEnvironment.getApplication()
        val url = "https://sub.example.org/s"
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Rider"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url,
            providerLink = DeviceId("p1", "sub.example.org", SubscriptionProfiles.sha256Hex(url), false))
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        app.layout.BlockManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        screen.settle()
        assertTrue(paths.toString(), "/api/provider-content/v1/providers/p1/hosts/sub.example.org/feed" in paths)

        screen.click("Service stories")
        val store = activity.blockManager().cacheStore
        val story = store.patternsFor("s1").single()
        repeat(100) {
            if (!store.isSeen("s1", story)) {
                Thread.sleep(50)
                screen.settle()
            }
        }
        assertTrue(screen.texts().toString(), "Hello riders" in screen.texts() && "1 / 1" in screen.texts())
        assertTrue(paths.toString(), "/api/provider-content/v1/providers/p1/hosts/sub.example.org/stories/n1/revisions/2/media" in paths)
        assertTrue(store.isSeen("s1", story))
        assertTrue(FlutterPrefs(context, 0).getString(CacheStore.VIEWED_KEY).orEmpty().contains("n1:2"))
    }

    private fun serve(paths: MutableList<String>) {
        val now = Instant.now()
        val feed = """{"schemaVersion":"dodo-provider-public-content/v1","mode":"public-domain-v1","providerId":"p1",
            "host":"sub.example.org","branding":{"displayName":"Nimbus Net"},"generatedAt":"$now",
            "expiresAt":"${now.plusSeconds(600)}","stories":[{"id":"n1","revision":2,"title":"Hello riders",
            "caption":"New servers in Paris","publishedAt":"${now.minusSeconds(60)}","expiresAt":"${now.plusSeconds(3600)}",
            "media":{"kind":"video","contentType":"video/mp4","bytes":16,"width":320,"height":568,"durationSeconds":5}}]}""".toByteArray()
        val video = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)
        server.createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            val body = if (exchange.requestURI.path.endsWith("/feed")) feed else video
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()
    }
}
