package app.layout

import app.dodo.dalnetro.LocalBackend
import app.directory.BackendDirectory
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import subscription.SubscriptionInfo

/** The rules of the layout store: what a fetch keeps, drops or refuses, and whose layout is shown. */
@RunWith(RobolectricTestRunner::class)
class AppLayoutSyncTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")
    private val server = backend.server
    private var status = 200
    private var body = ByteArray(0)

    private fun bound(id: String, provider: String, link: String): SubscriptionProfile {
        val url = "https://$provider.example/s"
        return SubscriptionProfile(id = id, user = SubscriptionInfo(username = id), links = listOf(link), subscriptionUrl = url,
            providerLink = DeviceId(provider, "$provider.example", sha256Hex(url), false))
    }

    private fun layout(provider: String) = """{"schemaVersion":"dodo-provider-app-layout/v1","providerId":"$provider","version":1,"layout":{
        "schemaVersion":"dodo-provider-app-layout/v1","theme":{"accent":"#ff5500","secondary":"#00aa88","background":"night","shape":"square"},
        "tabs":{"servers":true,"serversBlocks":[{"type":"servers"}]},"links":{},"home":[{"type":"connect","style":"round","size":"small"}]}}""".toByteArray()

    @Test
    fun aRefusedLayoutKeepsTheStoredOneAndA404DropsIt() {
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        backend.start()
        val context = RuntimeEnvironment.getApplication()
        val prefs = FlutterPrefs(context, 0)
        val directory = BackendDirectory.getInstance(context)
        val sub = bound("s1", "prov1", "vless://a@1.1.1.1:443#A")

        body = layout("prov1")
        assertTrue(AppLayoutSync.scheduleSync(prefs, directory, sub, "en"))
        assertEquals(ThemePreset.NIGHT, AppLayoutSync.findLayout(prefs, "s1", "en")?.layout?.background)
        // Another provider's document is refused by the parser and changes nothing.
        body = layout("other")
        assertFalse(AppLayoutSync.scheduleSync(prefs, directory, sub, "en"))
        assertEquals(1, AppLayoutSync.findLayout(prefs, "s1", "en")?.version)
        status = 404
        body = ByteArray(0)
        assertTrue(AppLayoutSync.scheduleSync(prefs, directory, sub, "en"))
        assertNull(AppLayoutSync.findLayout(prefs, "s1", "en"))
    }

    @Test
    fun theSubscriptionOfTheSelectedServerIsChosenElseTheFirstBoundOne() {
        val prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        val plain = SubscriptionProfile(id = "s0", user = SubscriptionInfo(username = "plain"), links = listOf("vless://p@9.9.9.9:443#P"), subscriptionUrl = "https://plain.example/s")
        prefs.applyConfig {
            putStringList("subscriptionDataList", listOf(plain.toJson(), bound("s1", "prov1", "vless://a@1.1.1.1:443#A").toJson(), bound("s2", "prov2", "vless://b@2.2.2.2:443#B").toJson()))
        }
        assertEquals("s2", AppLayoutSync.boundSubscription(prefs, "vless://b@2.2.2.2:443#B")?.id)
        assertEquals("s1", AppLayoutSync.boundSubscription(prefs, "vless://p@9.9.9.9:443#P")?.id)
    }
}
