package actions2

import android.content.Context
import android.content.Intent
import app.dodo.dalnetro.ScreenTree
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.MainActivity
import app.layout.WireEvent
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfiles
import checks.CooldownCheck
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import link.ParsedLink
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Provider push: a provider command delivered to the push receiver refreshes the
 * subscriptions that provider has verified, and the open home shows them again; plus the rules
 * the push rests on (which commands parse, whose subscriptions match, the cooldown).
 */
@RunWith(RobolectricTestRunner::class)
class ProviderPushTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private var fetches = 0
    private val provider = "6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f"

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            fetches++
            val bytes = "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#A\ntrojan://secret@b.example:443#B\n".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url() = "http://127.0.0.1:${server.address.port}/sub"

    /** One stored subscription with one server and a provider scope; digestOf names the URL the scope was made for. */
    private fun store(digestOf: String = url(), expiresAt: String? = null) {
        val scope = JSONObject().put("providerId", provider).put("origin", "https://127.0.0.1").put("sourceDigest", SubscriptionProfiles.sha256Hex(digestOf))
        val json = JSONObject().put("id", "sub-1").put("user", JSONObject().put("username", "Prov").put("expiresAt", expiresAt)).put("subscriptionUrl", url())
            .put("links", org.json.JSONArray().put("trojan://old@c.example:443#Old")).put("androidProviderAnalyticsScopeV2", scope)
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(json.toString()))
            putBool("dodo.remote_notifications.opt_in.v1", true)
            putBool("dodo.remote_notifications.prompt_seen.v1", true)
        }
    }

    private fun command(command: String, id: String = "cmd-1") = mapOf("kind" to "provider_command", "command" to command, "providerId" to provider, "messageId" to id)

    private fun deliver(data: Map<String, String>) {
        deliverPush(context, data + ("google.message_id" to data.getValue("messageId")) + ("google.sent_time" to System.currentTimeMillis()))
        ProviderPushHandler.executor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
    }

    private fun storedLinks() = FlutterPrefs(context, 0).getSubscriptions().single().getJSONArray("links").length()

    @Test
    fun refreshCommandRefreshesTheProvidersSubscriptionOnTheOpenHome() {
        store()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, activity.getSubscription().subscriptions.single().servers.size)

        deliver(command("refresh_subscription"))
        ScreenTree(activity).settle()
        assertEquals(1, fetches)
        assertEquals(2, storedLinks())
        assertEquals(2, activity.getSubscription().subscriptions.single().servers.size)
        // the refreshed subscription keeps its provider scope, so later pushes still reach it
        assertTrue(FlutterPrefs(context, 0).getSubscriptions().single().has("androidProviderAnalyticsScopeV2"))
    }

    @Test
    fun tappedOfferFromTheProvidersHostIsShownAndAddsTheKey() {
        store()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tap = Intent().putExtra("google.message_id", "offer-1").putExtra("kind", "provider_command").putExtra("command", "add_subscription")
            .putExtra("providerId", provider).putExtra("messageId", "offer-1").putExtra("importUrl", url() + "?new")
        activity.handleNotificationIntent(tap)
        ProviderPushHandler.executor.submit {}.get(20, TimeUnit.SECONDS)
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().contains("Key offer"))

        screen.click("Add")
        screen.settle()
        assertEquals(2, FlutterPrefs(context, 0).getSubscriptions().size)
        assertFalse(screen.texts().contains("Key offer"))
    }

    @Test
    fun reminderCommandShowsTheExpiryOfTheProvidersKey() {
        store(expiresAt = java.time.LocalDate.now().plusDays(3).toString() + "T12:00:00")
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        deliver(command("expiry_reminder", "rem-1"))
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).allNotifications
            .map { it.extras.getString("android.title") to it.extras.getString("android.text") }
        assertTrue(posted.toString(), posted.contains("Key expiring soon" to "The \u201cProv\u201d key expires in 3 day(s). Renew it to keep access."))
    }

    @Test
    fun aScopeMadeForAnotherUrlIsNoVerifiedProvider() {
        store(digestOf = "https://other.example/sub")
        deliver(command("refresh_subscription"))
        assertEquals(0, fetches)
        assertEquals(1, storedLinks())
    }

    @Test
    fun aProviderRefreshesOnceAMinute() {
        store()
        val prefs = FlutterPrefs(context, 0)
        val now = 1_000_000_000L
        assertTrue(ProviderPushHandler.claimCooldown(prefs, "dodo.provider-push.last-refresh.v2", provider, now, CooldownCheck(now, 3)))
        assertFalse(ProviderPushHandler.claimCooldown(prefs, "dodo.provider-push.last-refresh.v2", provider, now + 59_000, CooldownCheck(now + 59_000, 3)))
        assertTrue(ProviderPushHandler.claimCooldown(prefs, "dodo.provider-push.last-refresh.v2", provider, now + 60_000, CooldownCheck(now + 60_000, 3)))
    }

    @Test
    fun theCooldownHoldsWhenMoreThanThirtyTwoProvidersClaimedOne() {
        val prefs = FlutterPrefs(context, 0)
        val now = 1_000_000_000L
        for (i in 0 until 32) assertTrue(ProviderPushHandler.claimCooldown(prefs, "dodo.provider-push.last-refresh.v2", "other-$i", now + i, CooldownCheck(now + i, 3)))
        assertTrue(ProviderPushHandler.claimCooldown(prefs, "dodo.provider-push.last-refresh.v2", provider, now + 100, CooldownCheck(now + 100, 3)))
        assertFalse(ProviderPushHandler.claimCooldown(prefs, "dodo.provider-push.last-refresh.v2", provider, now + 1_000, CooldownCheck(now + 1_000, 3)))
    }

    @Test
    fun onlyProviderCommandsWithAKnownCommandParse() {
        assertEquals(WireEvent.KEY_REPLACE, ParsedLink.parse(command("key_replace"))!!.event)
        val offer = ParsedLink.parse(command("add_subscription") + ("importUrl" to "https://sub.example/k"))!!
        assertEquals("https://sub.example/k", offer.importUrl)
        assertNull(ParsedLink.parse(command("reboot")))
        assertNull(ParsedLink.parse(command("refresh_subscription") + ("providerId" to "short")))
        assertNull(ParsedLink.parse(command("refresh_subscription") + ("kind" to "news")))
    }
}
