package actions2

import android.content.Context
import app.dodo.dalnetro.LocalBackend
import app.layout.KeyReplaceSync
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.sha256Hex
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import subscription.SubscriptionInfo

/** A provider's key_replace push runs the key replace job at once (no activity open). */
@RunWith(RobolectricTestRunner::class)
class ProviderKeyReplacePushTest {
    @get:Rule
    val backend = LocalBackend("dodo.provider_content.url")

    private val providerId = "3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"

    @Test
    fun keyReplacePushClaimsAndAppliesTheReplacement() {
        KeyReplaceSync.lastAttemptAtMillis = null
        val context: Context = RuntimeEnvironment.getApplication()
        val base = "http://127.0.0.1:${backend.server.address.port}"
        backend.server.createContext("/api/provider-push/v1/key-replacements") { exchange ->
            val answer = if (exchange.requestURI.path.endsWith("/claim")) {
                """{"schemaVersion":1,"replacements":[{"id":"9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d","providerId":"$providerId",
                "newUrl":"$base/sub/new","expiresAt":"2099-01-01T00:00:00Z"}]}"""
            } else "{}"
            val bytes = answer.toByteArray()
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
            pushClient = object : PushMessagingApi {
                override val isAutoInitEnabled get() = true
                override fun getToken() = "push-token-1"
                override fun deleteToken() {}
                override fun subscribeToTopic(topic: String) {}
                override fun unsubscribeFromTopic(topic: String) {}
                override fun setAutoInitEnabled(enabled: Boolean) {}
            }
            isEnabled = true
            timeoutMs = "authorized"
        }

        deliverPush(context, mapOf("google.message_id" to "kr-1", "kind" to "provider_command", "command" to "key_replace", "providerId" to providerId, "messageId" to "kr-1"))
        ProviderPushHandler.executor.submit {}.get(20, TimeUnit.SECONDS)
        KeyReplaceSync.executor.submit {}.get(20, TimeUnit.SECONDS)
        KeyReplaceSync.executor.submit {}.get(20, TimeUnit.SECONDS)

        assertEquals("$base/sub/new", FlutterPrefs(context, 0).getSubscriptions().single().getString("subscriptionUrl"))
    }
}
