package actions2

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.notifications.NotificationAlarmReceiver
import app.storage.FlutterPrefs
import app.subscription.Resolved
import app.subscription.SubscriptionClient
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneId
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Expiry reminders: a subscription stored by SubscriptionClient (from a local server on 127.0.0.1
 * whose subscription-userinfo says it expires in two days) gets its alarms; the alarm's broadcast
 * to NotificationAlarmReceiver posts the reminder; boot sets the alarms again.
 */
@RunWith(RobolectricTestRunner::class)
class ExpiryRemindersTest {
    private lateinit var server: HttpServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private var expireSeconds = 0L

    @Before
    fun start() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("profile-title", "Local")
            exchange.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=1000; expire=$expireSeconds")
            val bytes = Base64.getEncoder().encode("vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#A\n".toByteArray())
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun storeSubscriptionExpiringIn(millis: Long): String {
        expireSeconds = (System.currentTimeMillis() + millis) / 1000L
        val result = SubscriptionClient(context).addLink("http://127.0.0.1:${server.address.port}/sub", true, null)
        return (result as Resolved).entries.single() as String
    }

    @Test
    fun subscriptionExpiringInTwoDaysSchedulesRemindersAndTheAlarmShowsOne() {
        val id = storeSubscriptionExpiringIn(2 * DAY + 10 * MINUTE)
        ExpiryNotificationScheduler.getInstance(context).scheduleAllExpiries()

        // 2d, 1d, 6h and 1h before, and at the expiry; the 3d one is already past.
        val scheduled = alarms.scheduledAlarms
        assertEquals(5, scheduled.size)
        val first = scheduled.minByOrNull { it.triggerAtMs }!!
        assertEquals(expireSeconds * 1000L - 2 * DAY, first.triggerAtMs)

        val fired = shadowOf(first.operation).savedIntent
        assertEquals(ExpiryNotificationScheduler.ACTION_EXPIRY_REMINDER, fired.action)
        NotificationAlarmReceiver().onReceive(context, fired)

        val posted = notifications.allNotifications.single()
        assertEquals("Key expiring soon", posted.extras.getString("android.title"))
        assertEquals("The \u201cLocal\u201d key expires in 2 day(s). Renew it to keep access.", posted.extras.getString("android.text"))
        assertEquals("dodo_app_updates", posted.channelId)

        // Removing the subscription (UrlActionTask kind 0) cancels its alarms.
        ExpiryNotificationScheduler.getInstance(context).cancelForSubscription(id)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun mainActivityStartSetsTheReminders() {
        storeSubscriptionExpiringIn(2 * DAY + 10 * MINUTE)
        val activity = org.robolectric.Robolectric.buildActivity(app.dodo.dalnetro.MainActivity::class.java).setup().get()
        activity.startNotifications()
        val deadline = System.currentTimeMillis() + 5000
        while (alarms.scheduledAlarms.size < 5 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(5, alarms.scheduledAlarms.size)
    }

    @Test
    fun bootCompletedSetsTheRemindersAgain() {
        storeSubscriptionExpiringIn(5 * HOUR)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        ShadowLooper.idleMainLooper()
        val deadline = System.currentTimeMillis() + 5000
        // The receiver sets the alarms one by one on its own thread: wait for both before counting.
        while (alarms.scheduledAlarms.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(200)
        // Only the 1h reminder and the one at the expiry are still ahead.
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test
    fun tappedReminderIsHandledAndOtherIntentsAreNot() {
        val scheduler = ExpiryNotificationScheduler.getInstance(context)
        val reminder = ExpiryNotificationScheduler.planReminders(
            ExpiryNotificationScheduler.Expiry("s1", "Key", System.currentTimeMillis() + 2 * HOUR),
            System.currentTimeMillis(), "en", ZoneId.systemDefault(),
        ).first()
        val tap = Intent().putExtra("payload", reminder.payload).putExtra("notificationId", reminder.id)
        assertTrue(scheduler.handleIntent(tap))
        assertFalse(scheduler.handleIntent(Intent().putExtra("payload", "{\"inboxId\":\"x\"}")))
        assertFalse(scheduler.handleIntent(Intent()))
    }

    @Test
    fun planSkipsPastTimesAndCountsCalendarDays() {
        val zone = ZoneId.of("UTC")
        val expiry = 1_800_000_000_000L // 2027-01-15T08:00:00Z
        val plan = ExpiryNotificationScheduler.planReminders(
            ExpiryNotificationScheduler.Expiry("s1", "Key", expiry), expiry - 3 * DAY, "en", zone,
        )
        // The 3d reminder falls exactly on now and is skipped.
        assertEquals(listOf(2 * DAY, DAY, 6 * HOUR, HOUR, 0L), plan.map { expiry - it.triggerAtMillis })
        assertEquals("The \u201cKey\u201d key expires in 2 day(s). Renew it to keep access.", plan[0].body)
        assertEquals("The \u201cKey\u201d key expires today. Renew it to keep access.", plan[2].body)
        assertEquals("The \u201cKey\u201d key has expired. Renew it to restore access.", plan[4].body)
        assertEquals(plan.size, plan.map { it.id }.toSet().size)
        assertTrue(ExpiryNotificationScheduler.planReminders(
            ExpiryNotificationScheduler.Expiry("s1", "Key", expiry), expiry, "en", zone,
        ).isEmpty())
    }

    @Test
    fun subscriptionsWithoutExpiryAreNotLoaded() {
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(
                "{\"id\":\"a\",\"user\":{\"username\":\"A\",\"expiresAt\":null}}",
                "{\"id\":\"b\",\"user\":{\"username\":\"\",\"expiresAt\":\"0\"}}",
                "{\"id\":\"c\",\"serviceName\":\"Svc\",\"user\":{\"username\":\" \",\"expiresAt\":\"2030-01-01T00:00:00Z\"}}",
            ))
        }
        val loaded = ExpiryNotificationScheduler.loadExpiries(context)
        assertEquals(listOf("c"), loaded.map { it.subscriptionId })
        assertEquals("Svc", loaded.single().name)
    }

    @Test
    fun aNullUserNameFallsBackToTheServiceName() {
        FlutterPrefs(context, 0).applyConfig {
            putStringList("subscriptionDataList", listOf(
                "{\"id\":\"d\",\"serviceName\":\"Svc\",\"user\":{\"username\":null,\"expiresAt\":\"2030-01-01T00:00:00Z\"}}",
            ))
        }
        assertEquals("Svc", ExpiryNotificationScheduler.loadExpiries(context).single().name)
    }

    companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
