package app.layout

import actions2.PushMessagingApi
import actions2.RemoteNotificationManager
import app.dodo.dalnetro.LocalBackend
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import subscription.SubscriptionInfo

/**
 * The rules a key replacement pass rests on: which stored subscription a replacement may target,
 * what is reported back, the throttle of unforced passes and the ledger's checks.
 */
@RunWith(RobolectricTestRunner::class)
class KeyReplaceRulesTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private val context get() = RuntimeEnvironment.getApplication()
    private val providerId = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"
    private val replacementId = "9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d"
    private val posts = ArrayList<Pair<String, JSONObject>>()
    private var oldUrlHash: String? = null
    // The new link is on this machine: an applied replacement fetches it again
    private val newUrl get() = "http://127.0.0.1:${backend.server.address.port}/sub/new"

    private object Push : PushMessagingApi {
        override val isAutoInitEnabled: Boolean get() = true
        override fun getToken(): String = "push-token-1"
        override fun deleteToken() {}
        override fun subscribeToTopic(topic: String) {}
        override fun unsubscribeFromTopic(topic: String) {}
        override fun setAutoInitEnabled(enabled: Boolean) {}
    }

    @Before
    fun serve() {
        KeyReplaceSync.lastAttemptAtMillis = null
        backend.server.createContext("/api/provider-push/v1/key-replacements") { exchange ->
            val path = exchange.requestURI.path
            posts += path to JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val hash = oldUrlHash?.let { "\"$it\"" } ?: "null"
            val answer = if (path.endsWith("/claim")) {
                """{"schemaVersion":1,"replacements":[{"id":"$replacementId","providerId":"$providerId",
                "newUrl":"$newUrl","expiresAt":"2099-01-01T00:00:00Z","oldUrlHash":$hash}]}"""
            } else "{}"
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        backend.start()
        RemoteNotificationManager.getInstance(context).apply {
            pushClient = Push
            isEnabled = true
            timeoutMs = "authorized"
        }
    }

    private fun store(vararg urls: String) {
        val profiles = urls.mapIndexed { i, url ->
            SubscriptionProfile(id = "s$i", user = SubscriptionInfo(username = "Key $i"), links = listOf("vless://u@1.2.3.$i:443#S$i"),
                subscriptionUrl = url, providerLink = DeviceId(providerId, "sub.provider.example", sha256Hex(url), false)).toJson()
        }
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", profiles)
            putStringList("dodo.provider-push.topics.v2", listOf("dodo-provider-$providerId"))
            putBool("dodo.remote_notifications.opt_in.v1", true)
        }
    }

    private fun urls() = SubscriptionRepository.get(context).subscriptions().map { it.subscriptionUrl }

    @Test
    fun twoKeysOfTheProviderWithoutTheOldLinkAreLeftAndReportedAsFailed() {
        store("https://a.example/1", "https://a.example/2")
        KeyReplaceSync.syncKeyReplacements(context, true)

        assertEquals(listOf("https://a.example/1", "https://a.example/2"), urls())
        val result = posts.single { it.first.endsWith("/$replacementId/result") }.second
        assertEquals("failed" to "several_keys_need_old_link", result.getString("status") to result.getString("code"))
        assertTrue(KeyReplaceSync.loadLedger(context).entries.single().reported)
    }

    @Test
    fun theOldLinksHashPicksTheKeyToReplace() {
        store("https://a.example/1", "https://a.example/2")
        oldUrlHash = sha256Hex("https://a.example/2")
        KeyReplaceSync.syncKeyReplacements(context, true)

        assertEquals(listOf("https://a.example/1", newUrl), urls())
        assertEquals("applied", posts.single { it.first.endsWith("/result") }.second.getString("status"))
    }

    @Test
    fun anUnforcedPassWithinAMinuteIsSkippedAndAHandledIdIsNotAppliedTwice() {
        store("https://a.example/1")
        KeyReplaceSync.syncKeyReplacements(context, false)
        KeyReplaceSync.syncKeyReplacements(context, false)
        assertEquals(1, posts.count { it.first.endsWith("/claim") })

        // A forced pass claims again, but the ledger already holds the id
        store("https://a.example/1")
        KeyReplaceSync.syncKeyReplacements(context, true)
        assertEquals(2, posts.count { it.first.endsWith("/claim") })
        assertEquals(listOf("https://a.example/1"), urls())
    }

    @Test
    fun aStoredLedgerWithAnUnknownCodeIsDiscardedAndOldEntriesAreCompacted() {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", 0)
        prefs.edit().putString("flutter.dodo.provider-key-replace.ledger.v1",
            """[{"id":"$replacementId","providerId":"$providerId","code":"teapot","finishedAt":1,"expiresAt":2,"reported":false}]""").commit()
        assertTrue(KeyReplaceSync.loadLedger(context).entries.isEmpty())

        val now = 10 * 86_400_000L
        val batch = CacheBatch()
        batch.markAccepted(Replacement(replacementId, providerId, "https://n.example", null, now + 1), now - 4 * 86_400_000L)
        batch.markFailed(Replacement("1a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d", providerId, "https://n.example", null, now + 1), KeyMatchResult.INVALID, now)
        batch.compact(now)
        assertEquals(listOf("invalid"), batch.entries.map { it.code })
        assertNull(KeyMatchResult.findLevelByValue(null))
    }
}
