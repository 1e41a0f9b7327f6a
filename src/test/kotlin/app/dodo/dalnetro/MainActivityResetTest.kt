package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings list's reset row: confirmed, SettingsReset removes the listed keys and prefixes and keeps the rest. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityResetTest {
    @Test
    fun resetRemovesTheListedSettings() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("flutter.dodo.android.network.settings.v1", "{\"mtu\":1380}")
            .putString("flutter.smart_routing_manual_direct_sites", "example.com")
            .putBoolean("flutter.dodo.remote_notifications.opt_in.v1", true)
            .putString("flutter.hwid_seen", "x").putString("flutter.other", "kept").commit()
        // the network plan's file
        val plan = java.io.File(activity.filesDir, "dodo-network-plan.json").apply { writeText("{}") }
        val screen = ScreenTree(activity)
        // while a reset runs the row says so and asks nothing
        activity.resetInProgress.value = true
        screen.settle()
        screen.click("Resetting…")
        assertFalse(activity.resetDialogVisible.value)
        activity.resetInProgress.value = false
        screen.settle()
        screen.click("Reset settings")
        assertTrue(screen.texts().toString(), "Reset the app?" in screen.texts())
        screen.click("Reset and remove keys")
        activity.ioExecutor.submit {}.get()
        val left = prefs.all.keys
        assertFalse(left.toString(), "flutter.dodo.android.network.settings.v1" in left)
        assertFalse(left.toString(), "flutter.smart_routing_manual_direct_sites" in left)
        // remote-notification, identity markers and unlisted keys stay
        assertTrue(left.toString(), left.containsAll(listOf("flutter.dodo.remote_notifications.opt_in.v1", "flutter.hwid_seen", "flutter.other")))
        assertEquals(false, activity.resetDialogVisible.value)
        assertFalse(plan.exists())
    }
}
