package app.storage

import android.provider.Settings
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.ScreenTree
import app.profile.ProfileMigrator
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The device id: made at start from ANDROID_ID and kept in both stores; a stored id wins. */
@RunWith(RobolectricTestRunner::class)
class DeviceIdentifierTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun forget() {
        DeviceIdentifier.cachedId = null
    }

    @Test
    fun startMakesTheIdFromAndroidIdAndStoresItInBothStores() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenTree(activity).settle()
        assertEquals("android-abc123", activity.hwidState.value)
        assertEquals("android-abc123", FlutterPrefs(context, 0).getString("device_hwid"))
        assertEquals("android-abc123", ProfileMigrator(context, 14).getString("local_hwid"))
    }

    @Test
    fun storedIdsWinAndAreMirrored() {
        ProfileMigrator(context, 14).putString("local_hwid", "MIRROR-1")
        assertEquals("MIRROR-1", DeviceIdentifier.getOrCreateId(context))
        assertEquals("MIRROR-1", FlutterPrefs(context, 0).getString("device_hwid"))

        DeviceIdentifier.cachedId = null
        val editor = FlutterPrefs(context, 0).prefs.edit()
        PrefsEditor(editor).putString("device_hwid", "PREFS-2")
        editor.commit()
        assertEquals("PREFS-2", DeviceIdentifier.getOrCreateId(context))
        assertEquals("PREFS-2", ProfileMigrator(context, 14).getString("local_hwid"))
    }

    @Test
    fun withoutAndroidIdARandomGroupedHexIdIsMade() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "")
        val id = DeviceIdentifier.getOrCreateId(context)
        assert(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){3}").matches(id)) { id }
    }
}
