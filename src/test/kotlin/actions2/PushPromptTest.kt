package actions2

import android.Manifest
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.ScreenTree
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfiles
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The push opt-in prompt over the home: asked once a stored subscription has a
 * verified provider; Enable opts in and asks the system permission, Not now opts out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class PushPromptTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val message = "Allow notifications to receive important updates from DoDo APP."

    private fun storeProviderSubscription(verified: Boolean = true) {
        val url = "https://127.0.0.1/sub"
        val scope = JSONObject().put("providerId", "6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f").put("origin", "https://127.0.0.1")
            .put("sourceDigest", SubscriptionProfiles.sha256Hex(if (verified) url else "https://other.example/"))
        val json = JSONObject().put("id", "sub-1").put("user", JSONObject().put("username", "Prov")).put("subscriptionUrl", url)
            .put("links", org.json.JSONArray().put("trojan://old@c.example:443#Old")).put("androidProviderAnalyticsScopeV2", scope)
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", listOf(json.toString())) }
    }

    private fun flag(key: String) = FlutterPrefs(context, 0).getBool(key)

    @Test
    fun enableOptsInAndAsksTheSystemPermission() {
        storeProviderSubscription()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().contains(message))

        screen.click("Enable")
        RemoteNotificationManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        screen.settle()
        assertEquals(true, flag("dodo.remote_notifications.opt_in.v1"))
        assertEquals(true, flag("dodo.remote_notifications.prompt_seen.v1"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single())
        assertFalse(screen.texts().toString() + activity.pushPromptPending.value + activity.currentScreen(), screen.texts().contains(message))
    }

    /** A push client that records its topic calls (the Firebase one is not configured here). */
    private class RecordingClient : PushMessagingApi {
        val subscribed = ArrayList<String>()
        override val isAutoInitEnabled get() = true
        override fun getToken(): String? = "token"
        override fun deleteToken() {}
        override fun subscribeToTopic(topic: String) { subscribed += topic }
        override fun unsubscribeFromTopic(topic: String) {}
        override fun setAutoInitEnabled(enabled: Boolean) {}
    }

    @Test
    fun enablingSubscribesTheVerifiedProvidersTopic() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        storeProviderSubscription()
        // answered before, so no prompt window stays open after this test
        FlutterPrefs(context, 0).applyConfig { putBool("dodo.remote_notifications.prompt_seen.v1", true) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val client = RecordingClient()
        RemoteNotificationManager.getInstance(context).pushClient = client
        activity.acceptPushPrompt()
        RemoteNotificationManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        assertEquals(listOf("android_all", "dodo-provider-6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f"), client.subscribed.distinct())
        assertEquals(setOf("dodo-provider-6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f"), RemoteNotificationManager.getInstance(context).loadTopics())
    }

    @Test
    fun notNowOptsOutAndIsNotAskedAgain() {
        storeProviderSubscription()
        val screen = ScreenTree(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.settle()
        screen.click("Not now")
        RemoteNotificationManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        assertEquals(false, flag("dodo.remote_notifications.opt_in.v1"))
        val again = ScreenTree(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        again.settle()
        assertFalse(again.texts().contains(message))
    }

    @Test
    fun noPromptWithoutAVerifiedProvider() {
        storeProviderSubscription(verified = false)
        assertFalse(PushSyncManager.shouldAskOptIn(context))
        storeProviderSubscription()
        assertTrue(PushSyncManager.shouldAskOptIn(context))
    }
}
