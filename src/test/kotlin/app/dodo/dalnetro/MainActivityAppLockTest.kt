package app.dodo.dalnetro

import app.dodo.dalnetro.home.ConnectionState
import app.layout.BlockRules
import app.layout.ProviderRepository
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import subscription.SubscriptionInfo
import java.util.concurrent.TimeUnit

/**
 * The app lock: once the provider block list (served on 127.0.0.1) blocks the selected server's
 * subscription, the app is locked and auto-connect on launch does not start the VPN.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityAppLockTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    @Test
    fun aBlockedSelectedSubscriptionLocksTheAppAndAutoConnectStaysOff() {
        val digest = BlockRules.digestKey("domain", "blocked.example")
        val rules = """{"schemaVersion":1,"revision":7,"rules":[{"id":"r1","mode":"all","match":{"providerIds":[],
            "domains":[{"digest":"$digest","subdomains":true}]},"messages":{"en":"Not served here"}}]}""".toByteArray()
        backend.server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, rules.size.toLong())
            exchange.responseBody.use { it.write(rules) }
        }
        backend.start()
        val context = RuntimeEnvironment.getApplication()
        val link = "vless://u@1.2.3.4:443#Paris"
        val profile = SubscriptionProfile(id = "b1", user = SubscriptionInfo(username = "Blocked one"),
            links = listOf(link), subscriptionUrl = "https://sub.blocked.example/s")
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(profile.toJson()))
            putString("last_server_link", link)
        }
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.dodo.android.auto_connect_on_launch.v1", true).commit()
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ProviderRepository.executor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        activity.profile.value = activity.profile.value.copy(selectedLink = link)
        assertTrue(activity.isAppLocked())
        activity.autoConnectOnLaunch()
        ShadowLooper.idleMainLooper()
        assertEquals(ConnectionState.DISCONNECTED, activity.connectionState())
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity.application).nextStartedService)
        // another server's subscription leaves it unlocked
        activity.profile.value = activity.profile.value.copy(selectedLink = "vless://u@5.6.7.8:443#Other")
        assertFalse(activity.isAppLocked())
    }
}
