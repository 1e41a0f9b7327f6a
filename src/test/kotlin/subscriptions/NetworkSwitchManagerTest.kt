package subscriptions

import app.dodo.dalnetro.settings.SubscriptionReportToggle
import app.layout.AppEndpoint
import app.layout.BlockManager
import app.layout.ConnectionState
import app.layout.KeyValueStore
import app.storage.FlutterPrefs
import app.subscription.DeviceId
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionProfiles
import subscription.SubscriptionInfo
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of the keys' content settings: a key's own choice wins over the default, and the states. */
@RunWith(RobolectricTestRunner::class)
class NetworkSwitchManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val content = BlockManager.getInstance(context).cacheStore

    private class MapStore : KeyValueStore {
        val map = HashMap<String, String>()
        override fun put(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
        override fun get(key: String): String? = map[key]
    }

    private fun key(id: String, scoped: Boolean) = AppEndpoint(id, id, id, "https://$id.example.org/s", if (scoped) "p1" else null, if (scoped) "$id.example.org" else null)

    // the stored subscriptions the store reads its keys from; "c" has no provider scope
    private fun store(vararg ids: String) {
        val profiles = ids.map { id ->
            val url = "https://$id.example.org/s"
            SubscriptionProfile(id = id, user = SubscriptionInfo(username = id), links = listOf("vless://u@1.2.3.4:443#$id"), subscriptionUrl = url,
                providerLink = if (id == "c") null else DeviceId("p1", "$id.example.org", SubscriptionProfiles.sha256Hex(url), false)).toJson()
        }
        FlutterPrefs(context, 0).applyConfig { putStringList("subscriptionDataList", profiles) }
    }

    @Test
    fun aKeysOwnChoiceWinsOverTheDefault() {
        val prefs = MapStore()
        store("a", "b", "c")
        val manager = NetworkSwitchManager(prefs, content)
        manager.loadEndpoints()
        SubscriptionReportToggle(false, manager, key("a", true)).invoke()
        manager.changeDefault(false)
        SubscriptionReportToggle(true, manager, key("b", true)).invoke()
        BlockManager.executor.submit {}.get(20, TimeUnit.SECONDS)
        assertFalse(NetworkSwitchManager.isShown(prefs, "a"))
        assertTrue(NetworkSwitchManager.isShown(prefs, "b"))
        // no choice of its own: the default, now off
        assertFalse(NetworkSwitchManager.isShown(prefs, "c"))
        assertFalse(manager.autoSelect)
        // a new store reads the same choices back
        val again = NetworkSwitchManager(prefs, content)
        assertFalse(again.showByDefault)
        assertTrue(again.isShown("b") && !again.isShown("a"))
    }

    @Test
    fun statesFollowTheChoiceAndTheProviderScope() {
        store("a", "c")
        content.lastFetchFailed = false
        val manager = NetworkSwitchManager(MapStore(), content)
        manager.loadEndpoints()
        assertEquals(ConnectionState.notConnected, manager.status("a"))
        assertEquals(ConnectionState.unsupported, manager.status("c"))
        // after a failed fetch the content is unavailable
        content.lastFetchFailed = true
        manager.updateState()
        assertEquals(ConnectionState.unavailable, manager.status("a"))
        // a key that cannot be turned on while the service is off is marked disabled
        manager.enabled = false
        SubscriptionReportToggle(true, manager, key("a", true)).invoke()
        assertEquals(ConnectionState.disabled, manager.status("a"))
        manager.enabled = true
        manager.changeDefault(false)
        assertEquals(ConnectionState.disabled, manager.status("c"))
    }
}
