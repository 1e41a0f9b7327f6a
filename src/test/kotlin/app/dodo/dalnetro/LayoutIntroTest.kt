package app.dodo.dalnetro

import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import subscription.SubscriptionInfo

/**
 * From the start with a subscription bound to a provider that serves a layout: the home first
 * stays the app's own, the intro greets with the subscription's name, the provider's content is
 * fetched, and then the provider's layout comes in on the home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class LayoutIntroTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    @Test
    fun theProviderLayoutComesInAfterItsIntro() = comesInAfterItsIntro(assistant = false)

    /** With the assistant on, it says the intro (MainActivityCallback kind 0) in place of the toast. */
    @Test
    fun theAssistantSaysTheIntro() = comesInAfterItsIntro(assistant = true)

    private fun comesInAfterItsIntro(assistant: Boolean) {
        val layout = """{"schemaVersion":"dodo-provider-app-layout/v1","providerId":"prov1","version":1,"layout":{
            "schemaVersion":"dodo-provider-app-layout/v1","theme":{"accent":"#ff5500","secondary":"#00aa88","background":"ocean","shape":"round"},
            "tabs":{"servers":false},"links":{"renew":"https://provider.example/renew"},"home":[{"type":"connect","style":"round","size":"large","captionConnect":"Press to go"},{"type":"servers"}]}}""".toByteArray()
        val paths = ArrayList<String>()
        backend.server.createContext("/api/provider-content/v1/providers/") { exchange ->
            paths.add(exchange.requestURI.path)
            val ok = exchange.requestURI.path.endsWith("/layout")
            exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) layout.size.toLong() else -1L)
            exchange.responseBody.use { if (ok) it.write(layout) }
        }
        backend.start()
        val context = RuntimeEnvironment.getApplication()
        val url = "https://sub.provider.example/s"
        val profile = SubscriptionProfile(id = "p1", user = SubscriptionInfo(username = "Ocean VPN"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url,
            providerLink = DeviceId("prov1", "sub.provider.example", sha256Hex(url), false))
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.dodo.android.assistant.enabled.v1", assistant).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertEquals("prov1", activity.layoutResponse.value.providerId)
        assertFalse(screen.texts().toString(), "Press to go" in screen.texts())
        val feeds = paths.count { it.endsWith("/feed") }

        for (i in 0 until 50) { if (activity.layoutState.hovered.value != null) break; Thread.sleep(200); screen.settle() }
        screen.settle()

        if (assistant) {
            assertTrue(screen.texts().toString(), screen.texts().any { it.startsWith("\u201cOcean VPN\u201d") })
            assertEquals(null, ShadowToast.getLatestToast())
        } else {
            assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().startsWith("\u201cOcean VPN\u201d"))
        }
        assertTrue(paths.toString(), paths.count { it.endsWith("/feed") } > feeds)
        assertEquals(activity.layoutResponse.value, activity.layoutState.hovered.value)
        assertTrue(screen.texts().toString(), "Press to go" in screen.texts())
    }
}
