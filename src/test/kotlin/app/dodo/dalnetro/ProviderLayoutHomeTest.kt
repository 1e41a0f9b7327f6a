package app.dodo.dalnetro

import android.content.Intent
import app.layout.ThemePreset
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import subscription.SubscriptionInfo

/**
 * From the start with a subscription bound to a provider, the provider's app layout is fetched
 * from the backend (served on 127.0.0.1 through dodo.provider_content.url), and the home draws
 * with it: its preset and theme image, its connect caption, its banner, its link button and its renew action, which
 * open their links.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProviderLayoutHomeTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")
    private val server = backend.server

    @Test
    fun theProviderLayoutIsFetchedAndDrawnOnHome() {
        val picture = "ab".repeat(32)
        val themeImage = "cd".repeat(32)
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(32, 16, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val layout = """{"schemaVersion":"dodo-provider-app-layout/v1","providerId":"prov1","version":3,"layout":{
            "schemaVersion":"dodo-provider-app-layout/v1","theme":{"accent":"#ff5500","secondary":"#00aa88","background":"ocean","shape":"round",
            "image":{"id":"$themeImage","width":32,"height":16,"bytes":100000,"dim":40,"blur":false}},
            "tabs":{"servers":false},"links":{"renew":"https://provider.example/renew"},"home":[
            {"type":"connect","style":"round","size":"large","captionConnect":"Press to go"},{"type":"servers"},{"type":"actions","items":["renew"]},
            {"type":"banner","title":"Summer sale","text":"Two months free","picture":{"id":"$picture","width":32,"height":16,"bytes":100000},"icon":"none","shape":"pill","size":"medium","colorFrom":"#ff0000","colorTo":"#0000ff"},
            {"type":"link_button","text":"Support chat","link":"https://help.example/chat","icon":"none","shape":"rounded","style":"filled"}]}}""".toByteArray()
        val paths = ArrayList<String>()
        server.createContext("/api/provider-content/v1/providers/") { exchange ->
            paths.add(exchange.requestURI.path)
            val body = if (exchange.requestURI.path.endsWith("/layout")) layout else png
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()
        val context = RuntimeEnvironment.getApplication()
        val url = "https://sub.provider.example/s"
        val profile = SubscriptionProfile(id = "p1", user = SubscriptionInfo(username = "Bound one"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url,
            providerLink = DeviceId("prov1", "sub.provider.example", sha256Hex(url), false))
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // The layout comes in after its intro (ProviderLayoutIntro): a greeting, then a fetch
        for (i in 0 until 50) { if (activity.layoutState.hovered.value != null) break; Thread.sleep(200); screen.settle() }
        screen.settle()

        val base = "/api/provider-content/v1/providers/prov1/hosts/sub.provider.example"
        // (the provider's story feed is asked for too)
        assertEquals(listOf("$base/layout", "$base/layout-images/$themeImage", "$base/layout-images/$picture"), paths.filter { "/layout" in it })
        assertTrue(java.io.File(context.filesDir, "provider-layout-images/$picture.jpg").isFile)
        assertEquals(ThemePreset.OCEAN, activity.layoutResponse.value.layout.background)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Summer sale" in texts && "Two months free" in texts && "Press to go" in texts)
        screen.click("Support chat")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://help.example/chat", opened.dataString)
        screen.click("Renew")
        assertEquals("https://provider.example/renew", shadowOf(activity).nextStartedActivity.dataString)
    }
}
