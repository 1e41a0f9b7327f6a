package actions2

import app.dodo.dalnetro.LocalBackend
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.ScreenTree
import app.layout.BlockManager
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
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
import subscription.SubscriptionInfo

/**
 * Provider layout push: a layout_changed command delivered to the push receiver makes
 * the open home fetch its provider's layout again and draw the new one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProviderLayoutPushTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    @Volatile
    private var banner = "Summer sale"
    private var layoutFetches = 0

    private fun layout(version: Int) = """{"schemaVersion":"dodo-provider-app-layout/v1","providerId":"$provider","version":$version,"layout":{
        "schemaVersion":"dodo-provider-app-layout/v1","theme":{"accent":"#ff5500","secondary":"#00aa88","background":"ocean","shape":"round"},
        "tabs":{"servers":false},"links":{},"home":[{"type":"connect","style":"round","size":"large"},{"type":"servers"},
        {"type":"banner","title":"$banner","text":"For you","icon":"none","shape":"pill","size":"medium","colorFrom":"#ff0000","colorTo":"#0000ff"}]}}""".toByteArray()

    private val provider = "6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f"

    @Test
    fun aLayoutPushRedrawsTheHomeWithTheProvidersNewLayout() {
        backend.server.createContext("/api/provider-content/v1/providers/") { exchange ->
            val layout = exchange.requestURI.path.endsWith("/layout")
            if (layout) layoutFetches++
            val body = if (layout) layout(layoutFetches) else ByteArray(0)
            exchange.sendResponseHeaders(if (layout) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()
        val context = RuntimeEnvironment.getApplication()
        val url = "https://sub.provider.example/s"
        val profile = SubscriptionProfile(id = "p1", user = SubscriptionInfo(username = "Bound one"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url,
            providerLink = DeviceId(provider, "sub.provider.example", sha256Hex(url), false))
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(profile.toJson()))
            putBool("dodo.remote_notifications.opt_in.v1", true)
            putBool("dodo.remote_notifications.prompt_seen.v1", true)
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        for (i in 0 until 50) { if (activity.layoutState.hovered.value != null) break; Thread.sleep(200); screen.settle() }
        assertTrue(screen.texts().toString(), "Summer sale" in screen.texts())

        banner = "Winter sale"
        deliverPush(context, mapOf("google.message_id" to "lay-1", "kind" to "provider_command", "command" to "layout_changed", "providerId" to provider, "messageId" to "lay-1"))
        ProviderPushHandler.executor.submit {}.get(20, TimeUnit.SECONDS)
        BlockManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        // the new layout comes in after its intro, faded in over the old one
        for (i in 0 until 60) { screen.settle(); if ("Summer sale" !in screen.texts()) break; Thread.sleep(200) }

        assertEquals(2, layoutFetches)
        assertEquals(2, activity.layoutResponse.value.version)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Winter sale" in texts && "Summer sale" !in texts)
    }
}
