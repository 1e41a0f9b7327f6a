package app.dodo.dalnetro

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import subscription.SubscriptionInfo
import subscriptions.NetworkSwitchManager

/**
 * The settings list's "Branding and stories" page: a key's content is turned off and on there, the
 * choice is stored and shown again when the page reopens, and the content store follows it (no
 * feed for a key turned off; turning it on fetches the feed from 127.0.0.1).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MainActivityProviderContentTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private fun toggles(screen: ScreenTree): List<ToggleableState> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(screen.root()).mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }
    }

    private fun drain(screen: ScreenTree) {
        repeat(2) {
            app.layout.BlockManager.executor.submit {}.get(20, TimeUnit.SECONDS)
            screen.settle()
        }
    }

    @Test
    fun aKeysContentIsTurnedOffAndOnAndReadBack() {
        val paths = ArrayList<String>()
        serve(paths)
        val context = RuntimeEnvironment.getApplication()
        val url = "https://sub.example.org/s"
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Rider"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url,
            providerLink = DeviceId("p1", "sub.example.org", SubscriptionProfiles.sha256Hex(url), false))
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Branding and stories")
        assertEquals(HomeRoute.BRANDING, activity.currentScreen())
        drain(screen)
        // the page reads the keys on Dispatchers.IO, not on the BlockManager's executor
        repeat(100) { if ("Rider" !in screen.texts()) { Thread.sleep(50); screen.settle() } }
        // the first key is chosen, shown by default
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Show by default", "Rider")))
        assertEquals(listOf(ToggleableState.On, ToggleableState.On), toggles(screen))

        // the key's own switch off: stored, and the content store keeps no feed for it
        screen.toggle(1)
        drain(screen)
        assertTrue(screen.texts().toString(), "Content is disabled" in screen.texts())
        val stored = JSONObject(FlutterPrefs(context, 0).getString(NetworkSwitchManager.KEY)!!)
        assertEquals(false, stored.getJSONArray("records").getJSONObject(0).getBoolean("enabled"))
        paths.clear()
        assertNull(activity.blockManager().cacheStore.entryFor("s1"))
        assertNull(activity.blockManager().cacheStore.putEntry("s1", force = true))
        assertFalse(paths.toString(), paths.any { it.endsWith("/feed") })

        // reopened, the page shows the stored choice
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        screen.click("Branding and stories")
        drain(screen)
        repeat(100) { if ("Rider" !in screen.texts()) { Thread.sleep(50); screen.settle() } }
        assertEquals(listOf(ToggleableState.On, ToggleableState.Off), toggles(screen))

        // turned on again, the key's feed is fetched and its stories offered
        screen.toggle(1)
        drain(screen)
        assertTrue(paths.toString(), "/api/provider-content/v1/providers/p1/hosts/sub.example.org/feed" in paths)
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Branding and stories are available", "Refresh branding and stories", "Service stories")))
        screen.click("Service stories")
        assertEquals("s1", activity.storiesSubscriptionId.value)
    }

    private fun serve(paths: MutableList<String>) {
        val now = Instant.now()
        val feed = """{"schemaVersion":"dodo-provider-public-content/v1","mode":"public-domain-v1","providerId":"p1",
            "host":"sub.example.org","branding":{"displayName":"Nimbus Net"},"generatedAt":"$now",
            "expiresAt":"${now.plusSeconds(600)}","stories":[{"id":"n1","revision":2,"title":"Hello riders",
            "caption":"New servers in Paris","publishedAt":"${now.minusSeconds(60)}","expiresAt":"${now.plusSeconds(3600)}",
            "media":{"kind":"video","contentType":"video/mp4","bytes":16,"width":320,"height":568,"durationSeconds":5}}]}""".toByteArray()
        backend.server.createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            val body = if (exchange.requestURI.path.endsWith("/feed")) feed else ByteArray(0)
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) } else exchange.close()
        }
        backend.start()
    }
}
