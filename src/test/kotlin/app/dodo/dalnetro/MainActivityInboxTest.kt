package app.dodo.dalnetro

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import actions2.deliverPush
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
 * The notification inbox (root ordinal 15): a push delivered to the push receiver is listed, a tap
 * marks it read, disabling opts out and shows the enable card, back returns home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityInboxTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun prefs() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test
    fun inboxListsADeliveredPushAndMarksItRead() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs().edit().putBoolean("flutter.dodo.remote_notifications.opt_in.v1", true).commit()
        deliverPush(context, mapOf("google.message_id" to "m-1", "title" to "Maintenance", "body" to "Tonight 02:00"))

        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "INBOX")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertEquals(HomeRoute.INBOX, activity.currentScreen())
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Notifications", "1", "Maintenance", "Tonight 02:00", "Mark all as read")))

        screen.click("Maintenance")
        assertTrue(activity.notificationInbox().getNotifications().single().isRead)
        assertFalse(screen.texts().contains("Mark all as read"))

        screen.click("Disable push notifications")
        assertFalse(prefs().getBoolean("flutter.dodo.remote_notifications.opt_in.v1", true))
        assertTrue(screen.texts().toString(), screen.texts().contains("Enable"))

        screen.back()
        assertEquals(HomeRoute.HOME, activity.currentScreen())
    }
}
