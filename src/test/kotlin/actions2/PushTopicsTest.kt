package actions2

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The topic and opt-in rules of RemoteNotificationManager against a push client that records its
 * calls (in place of Firebase, the outside service).
 */
@RunWith(RobolectricTestRunner::class)
class PushTopicsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private class Recording(var failing: Set<String> = emptySet()) : PushMessagingApi {
        val calls = ArrayList<String>()
        var autoInit = true
        override val isAutoInitEnabled: Boolean get() = autoInit
        override fun getToken(): String = " token "
        override fun deleteToken() { calls += "delete" }
        override fun subscribeToTopic(topic: String) { if (topic in failing) error("offline"); calls += "+$topic" }
        override fun unsubscribeFromTopic(topic: String) { if (topic in failing) error("offline"); calls += "-$topic" }
        override fun setAutoInitEnabled(enabled: Boolean) { calls += "auto=$enabled" }
    }

    private val a = "dodo-provider-11111111-2222-4333-8444-555555555555"
    private val b = "dodo-provider-21111111-2222-4333-9444-555555555555"
    private val c = "dodo-provider-31111111-2222-4333-a444-555555555555"

    private fun manager(client: Recording, optIn: Boolean): RemoteNotificationManager {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.dodo.remote_notifications.opt_in.v1", optIn).commit()
        return RemoteNotificationManager.pushSync.getManager(context).also { it.pushClient = client }
    }

    @Test
    fun syncSubscribesTheNewAndDropsTheOldAndKeepsOnlySuccesses() {
        val client = Recording(failing = setOf(a))
        val manager = manager(client, true)
        manager.value.prefs.edit().putString(
            "flutter.dodo.provider-push.topics.v2",
            "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu![\"$b\",\"$c\"]",
        ).commit()
        manager.listener = setOf(a, b, "not-a-topic")
        manager.syncTopics()
        // Removals first; the failing subscribe of a is not saved, so the next sync tries it again.
        assertEquals(listOf("-$c"), client.calls)
        assertEquals(setOf(b), manager.loadTopics())
        client.failing = emptySet()
        manager.syncTopics()
        assertEquals(listOf("-$c", "+$a"), client.calls)
        assertEquals(setOf(a, b), manager.loadTopics())
    }

    @Test
    fun optedInWithPermissionIsAuthorizedAndOptOutTearsDown() {
        val client = Recording()
        val manager = manager(client, true)
        manager.ensureInitialized()
        assertTrue(manager.isAuthorized())
        assertEquals("token", RemoteNotificationManager.getTokenIfAllowed(manager))
        assertTrue(client.calls.containsAll(listOf("auto=true", "+android_all")))

        manager.optOut()
        assertFalse(manager.isAuthorized())
        assertEquals(null, RemoteNotificationManager.getTokenIfAllowed(manager))
        assertTrue(client.calls.containsAll(listOf("auto=false", "-android_all", "delete")))
        assertEquals(false, manager.value.getBool("dodo.remote_notifications.opt_in.v1"))
    }
}
