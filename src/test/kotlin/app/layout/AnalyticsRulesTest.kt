package app.layout

import app.dodo.dalnetro.LocalBackend
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import core.AppContainer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import subscription.SubscriptionInfo

/**
 * The analytics rules: the metadata and projection checks, no request without consent, one
 * attempt in 12 hours, rows merged by provider scope, a withdraw the server did not acknowledge
 * stays pending and holds back new snapshots, and the client's header checks before any I/O.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private val context = RuntimeEnvironment.getApplication()
    private val paths = ArrayList<String>()
    private var answer = 200

    private fun serve() {
        backend.server.createContext("/analytics/app/v1/") { exchange ->
            paths.add(exchange.requestURI.path)
            exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(answer, -1)
            exchange.close()
        }
        backend.start()
    }

    private fun profile(id: String, title: String?, providerId: String?): String {
        val url = "https://sub.example.org/$id"
        return SubscriptionProfile(id = id, user = SubscriptionInfo(username = ""), links = listOf("vless://u@1.2.3.4:443#A"),
            subscriptionUrl = url, serviceName = title,
            providerLink = providerId?.let { DeviceId(it, "sub.example.org", SubscriptionProfiles.sha256Hex(url), false) }).toJson()
    }

    private fun store(consent: Boolean?, vararg subscriptions: String): ChangeStore {
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", subscriptions.toList())
            if (consent != null) putBool(AppContainer.CONSENT_KEY, consent)
        }
        return ChangeStore(DeviceInfo(context), ContentTransport(PublicContentClient))
    }

    @Test
    fun metadataMustBeTheFiveCheckedEntries() {
        val metadata = DeviceInfo(context).metadata()
        PublicContentClient.validateAnalyticsMetadata(metadata)
        assertThrows(AnalyticsException::class.java) { PublicContentClient.validateAnalyticsMetadata(metadata + ("extra" to "x")) }
        assertThrows(AnalyticsException::class.java) { PublicContentClient.validateAnalyticsMetadata(metadata + ("deviceModel" to " phone")) }
        assertThrows(AnalyticsException::class.java) { PublicContentClient.validateAnalyticsMetadata(metadata + ("version" to "1.0-" + "a".repeat(40))) }
        assertThrows(AnalyticsException::class.java) { PublicContentClient.validateProjection(listOf(mapOf("title" to "A", "supportContact" to null, "savedConfigurationCount" to 10_001L))) }
    }

    @Test
    fun withoutConsentNothingIsSent() {
        serve()
        store(null, profile("s1", "Nimbus", "p1")).sync()
        store(false, profile("s1", "Nimbus", "p1")).sync()
        assertEquals(emptyList<String>(), paths)
        assertNull(FlutterPrefs(context, 0).getString(ChangeStore.INSTALLATION_KEY))
    }

    @Test
    fun oneSnapshotIn12HoursWithRowsMergedByScope() {
        serve()
        val store = store(true, profile("s1", "Nimbus", "p1"), profile("s2", "Nimbus two", "p1"), profile("s3", null, null))
        val rows = store.snapshot()
        // Both keys of provider p1 are one row counting two configurations; the untitled one is left out.
        assertEquals(1, rows.size)
        assertEquals(2L, rows.single()["savedConfigurationCount"])
        var now = 1_800_000_000_000L
        store.clock = { now }
        store.sync()
        now += 11 * 3_600_000L
        store.sync()
        assertEquals(listOf("/analytics/app/v1/snapshots"), paths)
        assertEquals(UploadStatus.waiting, store.status)
        now += 3_600_000L
        store.sync()
        assertEquals(2, paths.size)
    }

    @Test
    fun aSubscriptionWithoutAServiceNameIsLeftOutEvenWithAUsername() {
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Rider"), links = listOf("vless://u@1.2.3.4:443#A"),
            subscriptionUrl = "https://sub.example.org/s1")
        assertEquals(emptyList<Map<String, Any?>>(), store(true, profile.toJson()).snapshot())
    }

    @Test
    fun anUnacknowledgedWithdrawStaysPendingAndHoldsBackSnapshots() {
        serve()
        val store = store(true, profile("s1", "Nimbus", "p1"))
        store.sync()
        answer = 503
        AppContainer.get(context).settings.updateNotificationAnalyticsConsent(false)
        store.sync()
        assertEquals(UploadStatus.pendingDeletion, store.status)
        // Consent back on, a day later: the withdraw is tried again, no snapshot is sent.
        AppContainer.get(context).settings.updateNotificationAnalyticsConsent(true)
        store.clock = { System.currentTimeMillis() + 86_400_000L }
        store.sync()
        assertEquals(listOf("/analytics/app/v1/snapshots", "/analytics/app/v1/withdraw", "/analytics/app/v1/withdraw"), paths)
        answer = 200
        store.sync()
        assertEquals(UploadStatus.off, store.status)
        assertNull(FlutterPrefs(context, 0).getString(ChangeStore.INSTALLATION_KEY))
    }

    @Test
    fun theClientChecksPathAndHeadersBeforeSending() {
        serve()
        val client = AnalyticsClient(PublicContentClient)
        val good = linkedMapOf("timestamp" to "1800000000", "nonce" to "a".repeat(43), "signature" to "b".repeat(86))
        val refused = listOf(
            "/analytics/app/v1/other" to good,
            "/analytics/app/v1/snapshots" to LinkedHashMap(good + ("timestamp" to "0180000000")),
            "/analytics/app/v1/snapshots" to LinkedHashMap(good + ("nonce" to "a".repeat(42))),
        )
        for ((path, headers) in refused) {
            val error = assertThrows(XrayRuntimeException::class.java) { client.sendAnalytics(path, "{}", headers, Listener(), 1000L) }
            assertEquals("analytics_request", error.message)
        }
        assertThrows(XrayRuntimeException::class.java) { client.sendAnalytics("/analytics/app/v1/withdraw", "x".repeat(8193), good, Listener(), 1000L) }
        assertEquals(emptyList<String>(), paths)
        assertEquals(200, client.sendAnalytics("/analytics/app/v1/withdraw", JSONObject().toString(), good, Listener(), 1000L).status)
        assertTrue(paths == listOf("/analytics/app/v1/withdraw"))
    }
}
