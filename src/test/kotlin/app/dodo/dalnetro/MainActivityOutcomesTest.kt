package app.dodo.dalnetro

import actions2.PushMessagingApi
import actions2.RemoteNotificationManager
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import app.dodo.dalnetro.home.ConnectionState
import app.layout.KeyReplaceSync
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import subscription.SubscriptionInfo

/**
 * What follows on the screen: the push grant subscribes the provider's topic and claims
 * its key replacements at once; a failed refresh of an http key shows its failure; a good rescan
 * ends the assistant's trouble of a bad code; a malformed vmess row and a body the converter
 * refuses end as other bad input does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityOutcomesTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private val providerId = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"

    private fun store(profile: SubscriptionProfile) =
        FlutterPrefs(RuntimeEnvironment.getApplication(), 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun enableAndAllowSubscribeTheProviderTopicAndClaimInTheSameStart() {
        KeyReplaceSync.lastAttemptAtMillis = null
        val claims = ArrayList<String>()
        backend.server.createContext("/api/provider-push/v1/key-replacements") { exchange ->
            claims += exchange.requestURI.path
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        backend.start()
        val url = "https://sub.provider.example/s"
        store(SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Prov"), links = listOf("vless://u@1.2.3.4:443#Paris"),
            subscriptionUrl = url, providerLink = DeviceId(providerId, "sub.provider.example", sha256Hex(url), false)))
        RemoteNotificationManager.getInstance(RuntimeEnvironment.getApplication()).pushClient = object : PushMessagingApi {
            override val isAutoInitEnabled get() = true
            override fun getToken() = "push-token-1"
            override fun deleteToken() {}
            override fun subscribeToTopic(topic: String) {}
            override fun unsubscribeFromTopic(topic: String) {}
            override fun setAutoInitEnabled(enabled: Boolean) {}
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Enable")
        RemoteNotificationManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        // the system's window: allowed
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("topic") { RemoteNotificationManager.getInstance(activity).loadTopics() == setOf("dodo-provider-$providerId") }
        waitFor("claim") { "/api/provider-push/v1/key-replacements/claim" in claims }
    }

    @Test
    fun aFailedRefreshOfAnHttpKeyShowsItsFailure() {
        backend.server.createContext("/sub") { it.sendResponseHeaders(500, -1); it.close() }
        backend.start()
        store(SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Rider"), links = listOf("vless://u@1.2.3.4:443#Paris"),
            subscriptionUrl = System.getProperty("dodo.provider_content.url") + "/sub"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // the assistant offers the rescue over home
        screen.click("Update")
        waitFor("offer") { screen.settle(); "Can't update the key “Rider”. Try through the backup channel?" in screen.texts() }
        // with the assistant off, the error's own text
        screen.click("Not now")
        activity.setAssistantEnabled(false)
        screen.click("Update")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The key could not be loaded safely. Check your connection and try again. Previous data was kept.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGoodRescanAfterABadCodeLeavesNoTrouble() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        fun scan(text: String) {
            val scanner = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            activity.ioExecutor.submit {}.get(20, TimeUnit.SECONDS)
            screen.settle()
        }
        screen.click("Scan QR code")
        scan("hello-not-a-key")
        assertTrue(screen.texts().toString(), "Scan again" in screen.texts())
        screen.click("Scan again")
        scan("vless://u@1.2.3.4:443#Paris")
        assertNull(activity.assistantController().trouble)
        assertTrue(screen.texts().toString(), screen.texts().none { it.startsWith("I could not add this key") })
    }

    @Test
    fun connectingToAMalformedVmessRowShowsTheConnectError() {
        store(SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Bad"), links = listOf("vmess://garbage"), subscriptionUrl = ""))
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("garbage")
        screen.click("Tap to connect")
        assertEquals("Could not connect to the server. Try another server or try again later.", ShadowToast.getTextOfLatestToast())
        assertEquals(ConnectionState.DISCONNECTED, activity.currentConnectionState())
    }

    @Test
    fun aWireGuardSubscriptionBodyIsUnsupported() {
        backend.server.createContext("/wg") { exchange ->
            val body = "[Interface]\nPrivateKey = aGVsbG8=\n\n[Peer]\nEndpoint = 127.0.0.1:51820\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Enter manually")
        screen.type(System.getProperty("dodo.provider_content.url") + "/wg")
        screen.click("Save")
        waitFor("message") { screen.settle(); screen.texts().any { "The configuration is unsupported or invalid." in it } }
    }
}
