package app.dodo.dalnetro

import app.layout.BlockRules
import app.layout.Cache
import app.storage.FlutterPrefs
import app.subscription.ResourceError
import app.subscription.SubscriptionError
import app.subscription.SubscriptionProfile
import com.sun.net.httpserver.HttpServer
import control.ImportSource
import java.net.InetSocketAddress
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import subscription.SubscriptionInfo

/**
 * A provider block rule (the stored block list, filesDir/provider-blocks-v1.json) shows on the
 * subscription's card from the start, and an import of a blocked service reports the rule.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProviderBlockCardTest {

    // One list for both tests (the block list cache is one per process): blocked.example and its
    // subdomains, and the local server's address
    private fun storeRules() {
        val rules = """{"schemaVersion":1,"revision":3,"rules":[{"id":"r1","mode":"all","match":{"providerIds":[],
            "domains":[{"digest":"${BlockRules.digestKey("domain", "blocked.example")}","subdomains":true},
            {"digest":"${BlockRules.digestKey("domain", "127.0.0.1")}","subdomains":false}]},"messages":{"en":"Blocked by the rule"}}]}"""
        File(RuntimeEnvironment.getApplication().filesDir, "provider-blocks-v1.json").writeText(Cache.serialize(System.currentTimeMillis(), rules, null))
    }

    @Test
    fun anImportOfABlockedServiceIsReportedWithTheRulesMessage() {
        storeRules()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = "vless://u@1.2.3.4:443#Paris\n".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val result = activity.importNow("http://127.0.0.1:${server.address.port}/sub", ImportSource.LINK) as SubscriptionError
            ShadowLooper.idleMainLooper()
            assertTrue(result.error is ResourceError)
            assertEquals("Blocked by the rule", ShadowToast.getTextOfLatestToast())
            assertEquals("Blocked by the rule", activity.profile.value.subscriptions.single().notice?.text)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aMatchingBlockRuleShowsItsMessageOnTheCard() {
        val context = RuntimeEnvironment.getApplication()
        storeRules()
        val blocked = SubscriptionProfile(id = "b1", user = SubscriptionInfo(username = "Blocked one"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = "https://sub.blocked.example/s")
        val free = SubscriptionProfile(id = "f1", user = SubscriptionInfo(username = "Free one"),
            links = listOf("vless://u@5.6.7.8:443#Rome"), subscriptionUrl = "https://notblocked.example/s")
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(blocked.toJson(), free.toJson())) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val subs = activity.profile.value.subscriptions.associateBy { it.id }
        assertTrue(subs.getValue("b1").blocked)
        assertEquals("Blocked by the rule", subs.getValue("b1").notice?.text)
        assertEquals(null, subs.getValue("f1").notice)
        assertTrue(screen.texts().toString(), "Blocked by the rule" in screen.texts())
    }
}
