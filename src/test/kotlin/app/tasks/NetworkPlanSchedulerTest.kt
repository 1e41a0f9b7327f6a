package app.tasks

import android.app.Application
import android.app.NotificationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import app.network.NetworkType
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The plan's ask mode: a few seconds after the change the question is posted with its switch action; the same type is not asked twice. */
@RunWith(RobolectricTestRunner::class)
class NetworkPlanSchedulerTest {
    private val wifi = "a".repeat(32)
    private val mobile = "b".repeat(32)

    @Test
    fun askModeWaitsForTheDelayAndAsksOnce() {
        val app: Application = ApplicationProvider.getApplicationContext()
        File(app.filesDir, "dodo-network-plan.json").writeText(JSONObject()
            .put("schema", 1).put("mode", "ask").put("delayMinutes", 0).put("current", wifi)
            .put("entries", JSONArray().put(JSONObject().put("linkKey", wifi).put("name", "Home").put("kind", "wifi"))
                .put(JSONObject().put("linkKey", mobile).put("name", "LTE").put("kind", "mobile")))
            .put("targets", JSONObject().put("mobile", mobile))
            .put("texts", JSONObject().put("title", "Network").put("switched", JSONObject())
                .put("", JSONObject().put("mobile", "Use @name instead of @old?")).put("askAction", "Switch").put("askLater", "Later"))
            .toString())
        val scheduler = NetworkPlanScheduler(app, wifi, Handler(Looper.getMainLooper()))
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        scheduler.start(NetworkType.WIFI)
        scheduler.onNetworkTypeChanged(NetworkType.MOBILE)
        // never sooner than three seconds after the change
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(notifications.getNotification("dodo.network-switch", 13684967))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        val question = notifications.getNotification("dodo.network-switch", 13684967)
        assertEquals("Use LTE instead of Home?", question.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("Switch", question.actions.single().title)
        // asked once for this network: nothing is scheduled again
        manager.cancelAll()
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        assertNull(notifications.getNotification("dodo.network-switch", 13684967))
        scheduler.stop()
    }
}
