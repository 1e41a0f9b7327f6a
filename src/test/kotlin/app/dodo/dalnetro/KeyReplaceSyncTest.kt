package app.dodo.dalnetro

import actions2.PushMessagingApi
import actions2.RemoteNotificationManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import app.layout.KeyReplaceSync
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.decodeCachedSubscription
import app.subscription.sha256Hex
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import subscription.SubscriptionInfo

/**
 * From the start with remote notifications on and a subscription bound to a provider, the app
 * claims the provider's key replacement from the backend (served on 127.0.0.1 through
 * dodo.provider_content.url), stores the new link in place of the old one, reports "applied" and
 * tells the user.
 */
@RunWith(RobolectricTestRunner::class)
class KeyReplaceSyncTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private val providerId = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"
    private val replacementId = "9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d"

    private class Push : PushMessagingApi {
        override val isAutoInitEnabled: Boolean get() = true
        override fun getToken(): String = "push-token-1"
        override fun deleteToken() {}
        override fun subscribeToTopic(topic: String) {}
        override fun unsubscribeFromTopic(topic: String) {}
        override fun setAutoInitEnabled(enabled: Boolean) {}
    }

    @Test
    fun theProvidersReplacementUpdatesTheStoredKey() {
        KeyReplaceSync.lastAttemptAtMillis = null
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context as Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val bodies = HashMap<String, JSONObject>()
        val base = "http://127.0.0.1:${backend.server.address.port}"
        backend.server.createContext("/api/provider-push/v1/key-replacements") { exchange ->
            val path = exchange.requestURI.path
            bodies[path] = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val answer = if (path.endsWith("/claim")) {
                """{"schemaVersion":1,"replacements":[{"id":"$replacementId","providerId":"$providerId",
                "newUrl":"$base/sub/new","expiresAt":"2099-01-01T00:00:00Z"}]}"""
            } else "{}"
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        backend.server.createContext("/sub/new") { exchange ->
            val bytes = "vless://u@5.6.7.8:443#Rome\n".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        backend.start()
        val old = "https://sub.provider.example/old"
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Home key"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = old,
            providerLink = DeviceId(providerId, "sub.provider.example", sha256Hex(old), false))
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(profile.toJson()))
            putStringList("dodo.provider-push.topics.v2", listOf("dodo-provider-$providerId"))
            putBool("dodo.remote_notifications.opt_in.v1", true)
        }
        RemoteNotificationManager.getInstance(context).apply {
            pushClient = Push()
            isEnabled = true
            timeoutMs = "authorized"
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The pass, then the refresh it queues
        KeyReplaceSync.executor.submit {}.get(20, TimeUnit.SECONDS)
        KeyReplaceSync.executor.submit {}.get(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()

        val claim = bodies.getValue("/api/provider-push/v1/key-replacements/claim")
        assertEquals("push-token-1", claim.getString("token"))
        assertEquals(providerId, claim.getJSONArray("devices").getJSONObject(0).getString("providerId"))
        val stored = FlutterPrefs(context, 0).getSubscriptions().single().toString().decodeCachedSubscription()
        assertEquals("$base/sub/new", stored.subscriptionUrl)
        assertEquals(providerId, stored.providerLink?.first)
        // the home shows the new key's servers once the refresh has stored them
        assertEquals(listOf("Rome"), activity.profile.value.subscriptions.single().servers.map { it.name })
        val result = bodies.getValue("/api/provider-push/v1/key-replacements/$replacementId/result")
        assertEquals("applied", result.getString("status"))
        assertTrue(KeyReplaceSync.loadLedger(context).entries.single().reported)
        val notices = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
        assertEquals("Your service replaced the key «Home key».", notices.single().notification.extras.getString("android.text"))
    }
}
