package actions2

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.notifications.FirebasePushMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Remote notifications from the push entry: DodoPushReceiver gets the raw push broadcast (as
 * Google Play services delivers it), RemoteNotificationManager stores it in the inbox
 * (MainActivity.notificationInbox) and posts it; tapping it brings MainActivity back, which marks
 * it read.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteNotificationsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun permit() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun optIn(value: Boolean) {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.dodo.remote_notifications.opt_in.v1", value).commit()
    }

    private fun deliver(extras: Map<String, Any>) = deliverPush(context, extras)

    private val offer = mapOf(
        "google.message_id" to "offer-1",
        "kind" to "provider_command",
        "command" to "add_subscription",
        "importUrl" to "https://sub.example/key",
        "providerName" to "Prov",
        "title" to "New key",
        "body" to "Prov offers a key",
    )

    @Test
    fun offerMessageShowsInTheInboxAndTappingItMarksItRead() {
        optIn(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        deliver(offer)

        val item = activity.notificationInbox().getNotifications().single()
        assertEquals("offer-1" to "New key", item.id to item.title)
        assertFalse(item.isRead)
        val posted = notifications.activeNotifications.single()
        assertEquals("dodo-inbox:offer-1", posted.tag)
        assertEquals("Prov offers a key", posted.notification.extras.getString("android.text"))
        assertEquals("dodo_remote_push", posted.notification.channelId)

        // The tap reopens MainActivity with the message id.
        val tap = shadowOf(posted.notification.contentIntent).savedIntent
        assertEquals("offer-1", tap.getStringExtra("google.message_id"))
        activity.handleNotificationIntent(tap)
        assertTrue(activity.notificationInbox().getNotifications().single().isRead)
    }

    @Test
    fun messageWithANotificationPayloadIsStoredButNotPostedAgain() {
        optIn(true)
        deliver(mapOf(
            "google.message_id" to "n-1",
            "gcm.n.e" to "1",
            "gcm.n.title" to "Maintenance",
            "gcm.n.body" to "Tonight 02:00",
            "google.sent_time" to 1767225600000L,
        ))
        val item = Robolectric.buildActivity(MainActivity::class.java).setup().get().notificationInbox().getNotifications().single()
        assertEquals("Maintenance" to "Tonight 02:00", item.title to item.body)
        assertEquals(1767225600000L, item.receivedDate!!.toEpochMillis())
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun withoutOptInNothingIsKept() {
        optIn(false)
        deliver(offer)
        assertTrue(RemoteNotificationManager.pushSync.getManager(context).repository.getNotifications().isEmpty())
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun tokenCallsReportThatFirebaseIsNotConfigured() {
        assertThrows(IllegalStateException::class.java) { FirebasePushMessaging().getToken() }
    }
}
