package app.dodo.dalnetro

import android.content.Intent
import app.layout.BlockManager
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import core.AppContainer
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONObject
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
 * DoDo analytics from the start: with the privacy page's consent on, the snapshot of the stored
 * subscriptions (one row for the provider's scope) is signed and posted to the backend (served on
 * 127.0.0.1 through dodo.provider_content.url); turning consent off on the privacy page sends the
 * withdraw for the same installation, and after that nothing more is sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityAnalyticsSnapshotTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private class Request(val path: String, val headers: Map<String, String>, val body: String)

    private fun drain() = BlockManager.executor.submit {}.get(20, TimeUnit.SECONDS)

    @Test
    fun consentPostsTheSignedSnapshotAndTurningItOffWithdrawsIt() {
        val requests = ArrayList<Request>()
        backend.server.createContext("/analytics/app/v1/") { exchange ->
            requests.add(Request(exchange.requestURI.path, exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            val answer = "{}".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        backend.start()
        BlockManager.instance = null
        val context = RuntimeEnvironment.getApplication()
        val url = "https://sub.example.org/s"
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Rider"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url, serviceName = "Nimbus Net",
            supportUrl = "https://t.me/nimbus?start=secret",
            providerLink = DeviceId("p1", "sub.example.org", SubscriptionProfiles.sha256Hex(url), false))
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(profile.toJson()))
            putBool(AppContainer.CONSENT_KEY, true)
        }

        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        drain()
        val snapshot = requests.single()
        assertEquals("/analytics/app/v1/snapshots", snapshot.path)
        val body = JSONObject(snapshot.body)
        val row = body.getJSONArray("projection").getJSONObject(0)
        assertEquals("Nimbus Net", row.getString("title"))
        assertEquals(1, row.getInt("savedConfigurationCount"))
        // The support contact is sanitized (no query)
        assertEquals("https://t.me/nimbus", row.getJSONObject("supportContact").getString("url"))
        assertEquals("p1", row.getJSONObject("scope").getString("providerId"))
        assertEquals("sub.example.org", row.getJSONObject("scope").getString("host"))
        assertEquals("android", body.getJSONObject("metadata").getString("platform"))
        // The signature over path, timestamp, nonce and body checks with the installation's key.
        val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(
            byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + Base64.getUrlDecoder().decode(body.getString("publicKey"))))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(publicKey)
        verifier.update("${snapshot.path}\n${snapshot.headers["x-dodo-analytics-timestamp"]}\n${snapshot.headers["x-dodo-analytics-nonce"]}\n${snapshot.body}".toByteArray())
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(snapshot.headers["x-dodo-analytics-signature"])))

        // Consent off on the privacy page: the withdraw, for the same installation
        screen.click("Privacy policy")
        screen.toggle(0)
        screen.click("Confirm")
        drain()
        assertEquals(2, requests.size)
        assertEquals("/analytics/app/v1/withdraw", requests[1].path)
        assertEquals(body.getString("installationId"), JSONObject(requests[1].body).getString("installationId"))

        // A later pass (an import, the next start) sends nothing more.
        activity.analyticsSnapshot()
        drain()
        assertEquals(2, requests.size)
    }
}
