package actions2

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.layout.InboxMessage
import app.subscription.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inbox screen's rules on the manager: pushes are on only with opt-in and permission; mark all read. */
@RunWith(RobolectricTestRunner::class)
class InboxRulesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun enablingStoresTheOptInButNeedsThePermission() {
        val manager = RemoteNotificationManager.getInstance(context)
        manager.updateNotificationsEnabled(true)
        assertTrue(context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.dodo.remote_notifications.opt_in.v1", false))
        assertFalse(manager.notificationsEnabled())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(manager.notificationsEnabled())
    }

    @Test
    fun markAllReadClearsTheUnreadCount() {
        val manager = RemoteNotificationManager.getInstance(context)
        for (id in listOf("a", "b")) {
            manager.repository.savePending(InboxMessage(id, "T", "", DateTimeUtil.parseIsoDateTime("2026-01-02T03:04:05Z")!!, false, "received"))
        }
        assertEquals(2, manager.cachedNotificationItems.size)
        assertEquals(2, manager.unreadNotificationCount())
        manager.markAllNotificationsRead()
        assertEquals(0, manager.unreadNotificationCount())
        assertTrue(manager.repository.getNotifications().all { it.isRead })
    }
}
