package app.dodo.dalnetro.settings

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The reset's sweep: listed names and prefixes go (case-sensitively), VPN surface, notification and privacy markers stay; the device store loses the theme and language. */
@RunWith(RobolectricTestRunner::class)
class SettingsResetTest {
    @Test
    fun sweepFollowsTheListsAndMarkers() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val keys = listOf("themeMode", "subscriptionDataList", "failover_x", "Failover_x", "vpn_surface_state", "fcm_token", "installation_id_seen", "other")
        val editor = prefs.edit()
        keys.forEach { editor.putString("flutter.$it", "v") }
        editor.commit()
        val store = app.profile.ProfileMigrator(context, 14)
        store.putString("themeMode", "dark")
        assertTrue(SettingsReset.resetAppData(context))
        // the kind 14 store drops the four exact keys too
        assertEquals(null, store.getString("themeMode"))
        // (what the reset writes itself, the provider content's viewed marks saved empty (the next
        // test's) and the VPN stop's surface transition, is not the sweep's)
        val left = prefs.all.keys.map { it.removePrefix("flutter.") }.filter { it in keys }.sorted()
        assertEquals(listOf("Failover_x", "fcm_token", "installation_id_seen", "other", "vpn_surface_state"), left)
    }

    @Test
    fun viewedStoryMarksAreCleared() {
        val context = RuntimeEnvironment.getApplication()
        val store = app.layout.BlockManager.getInstance(context).cacheStore
        synchronized(store.viewedLock) { store.viewedKeys.add("s1\nn1:2") }
        store.saveViewed()
        assertTrue(app.storage.FlutterPrefs(context, 0).getString(app.layout.CacheStore.VIEWED_KEY).orEmpty().contains("n1:2"))
        assertTrue(SettingsReset.resetAppData(context))
        assertTrue(store.viewedKeys.isEmpty())
        assertEquals("[]", app.storage.FlutterPrefs(context, 0).getString(app.layout.CacheStore.VIEWED_KEY))
    }
}
