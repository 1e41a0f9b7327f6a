package app.layout

import android.content.Context
import app.dodo.dalnetro.MainActivity
import app.subscription.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationInboxTest {
    private fun message(id: String, at: String, source: String = "received", read: Boolean = false) =
        InboxMessage(id, "T $id", "B $id", DateTimeUtil.parseIsoDateTime(at)!!, read, source)

    @Test
    fun activityInboxKeepsPendingMessagesUntilWrittenBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val inbox = activity.notificationInbox()
        inbox.savePending(message("a", "2026-01-02T03:04:05Z"))
        inbox.savePending(message("b", "2026-01-03T03:04:05Z"))
        assertEquals(listOf("b", "a"), inbox.getNotifications().map { it.id })

        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals(2, prefs.all.keys.count { it.startsWith("flutter.dodo.remote_notifications.pending.v1.") })
        // Marking one read writes the merged list and drops the pending entries
        inbox.updateInbox { list -> list.map { if (it.id == "a") it.copy(isRead = true) else it } }
        assertEquals(0, prefs.all.keys.count { it.startsWith("flutter.dodo.remote_notifications.pending.v1.") })
        val stored = prefs.getString("flutter.dodo.remote_notifications.inbox.v1", null)!!
        assertTrue(stored, stored.contains("\"isRead\":true"))
        // The stored list loads newest first
        assertEquals(listOf("b" to false, "a" to true), activity.notificationInbox().getNotifications().map { it.id to it.isRead })
    }

    @Test
    fun parseMessageCutsTextsAndNeedsADate() {
        val parsed = DataParsers.parseMessage(mapOf("id" to "x", "title" to "", "body" to "b".repeat(2100), "receivedAt" to "2026-05-01T00:00:00Z", "timeSource" to "other"))!!
        assertEquals(2000, parsed.body.length)
        assertEquals("legacy_sent_time", parsed.timeSource)
        assertFalse(parsed.title.isEmpty())
        assertNull(DataParsers.parseMessage(mapOf("id" to "x", "title" to "t", "receivedAt" to "not a date")))
        assertNull(DataParsers.parseMessage(mapOf("id" to "", "title" to "t", "receivedAt" to "2026-05-01T00:00:00Z")))
        assertNull(DataParsers.parseMessage(mapOf("id" to "x", "title" to "t", "receivedAt" to listOf(1))))
    }

    @Test
    fun mergeKeepsReadMarksAndPostTimesWin() {
        val stored = message("a", "2026-01-01T00:00:00Z", source = "received", read = true)
        // A later copy from the same source keeps the stored time and the read mark
        val merged = DataParsers.mergeMessages(listOf(stored), message("a", "2026-02-01T00:00:00Z"))
        assertEquals(stored.receivedDate, merged.single().receivedDate)
        assertTrue(merged.single().isRead)
        // The system's post time replaces it
        val posted = DataParsers.mergeMessages(listOf(stored), message("a", "2026-02-01T00:00:00Z", source = "android_post_time"))
        assertEquals("android_post_time", posted.single().timeSource)
        assertEquals(DateTimeUtil.parseIsoDateTime("2026-02-01T00:00:00Z"), posted.single().receivedDate)
    }

    @Test
    fun aNewMessageMergedIntoAFullInboxIsKept() {
        val full = (1..100).map { message("m$it", "2026-01-01T00:%02d:%02dZ".format(it / 60, it % 60)) }
        val merged = DataParsers.mergeMessages(full, message("new", "2026-02-01T00:00:00Z"))
        assertEquals(100, merged.size)
        assertEquals("new", merged.first().id)
    }

    @Test
    fun importTakesSystemNotificationsAndSkipsRemoteOnes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val inbox = activity.notificationInbox()
        inbox.importNotifications(listOf(
            mapOf("id" to "android-system:1", "title" to "Local", "postTime" to 1_700_000_000_000L),
            mapOf("id" to "r1", "title" to "Remote", "postTime" to 1_700_000_100_000L, "remote" to true),
            mapOf("id" to "nopost", "title" to "No time"),
        ), false)
        val list = inbox.getNotifications()
        assertEquals(listOf("android-system:1"), list.map { it.id })
        assertEquals("android_post_time", list.single().timeSource)
    }
}
