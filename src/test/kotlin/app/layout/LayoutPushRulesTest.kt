package app.layout

import app.subscription.SubscriptionProfile
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import subscription.SubscriptionInfo

/**
 * The rules a provider's layout push rests on (CacheStore.scheduleSync): the sync is on only while
 * a home listens, it runs for stored subscriptions only, and the home hears of a layout only when
 * the stored one changed.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutPushRulesTest {
    private val synced = ArrayList<String>()
    private var changes = true

    private val store = CacheStore(
        object : KeyValueStore {
            override fun put(str: String, str2: String) {}
            override fun get(str: String): String? = null
        },
        PublicContentClient, { emptyList() }, {}, {},
        { listOf(SubscriptionProfile(id = "p1", user = SubscriptionInfo(username = "A"), links = emptyList(), subscriptionUrl = "https://a.example/s")) },
        { File("unused") },
        { synced.add(it.id); changes },
    )

    private fun drain() = BlockManager.executor.submit {}.get(10, TimeUnit.SECONDS)

    @Test
    fun onlyAChangedLayoutOfAStoredSubscriptionReachesTheListeningHome() {
        assertFalse(store.layoutSyncEnabled)
        val heard = ArrayList<String>()
        val listener: (String) -> Unit = { heard.add(it) }
        store.addLayoutListener(listener)
        assertTrue(store.layoutSyncEnabled)

        store.scheduleSync("p1", 0L)
        store.scheduleSync("gone", 0L)
        drain()
        assertEquals(listOf("p1"), synced)
        assertEquals(listOf("p1"), heard)

        changes = false
        store.scheduleSync("p1", 0L)
        drain()
        assertEquals(2, synced.size)
        assertEquals(1, heard.size)

        store.removeLayoutListener(listener)
        assertFalse(store.layoutSyncEnabled)
    }
}
