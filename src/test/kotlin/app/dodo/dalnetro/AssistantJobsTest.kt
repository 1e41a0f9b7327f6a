package app.dodo.dalnetro

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The assistant's jobs from the start: MainActivity, the root's home branch and its overlay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h800dp", shadows = [ping2.ShadowBoundNetwork::class])
class AssistantJobsTest {

    private fun subscription(id: String, expiresAt: Instant?, vararg servers: ServerItem) = SubscriptionItem(
        id, "Sub $id", expiresAt, null, null, null, servers.toList(), false, null, "", null, null,
        "https://support.example/help", null, null, emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    /** The ping job's probe service, bound as in MainActivityPingTest. */
    @org.junit.Before
    fun bindTheProbeService() {
        app.dodo.dalnetro.ping.AndroidPingProbeService.sessionRegistry.apply { issuedCount = 0; latestSession = 0; releasingSession = null }
        ping2.bindProbeServiceAsAndroidDoes()
        ping2.PingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun start(): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        // the stored keys load on the I/O executor first
        activity.ioExecutor.submit {}.get(10, TimeUnit.SECONDS)
        screen.settle()
        return activity to screen
    }

    private fun bubble(screen: ScreenTree): SemanticsNode {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(screen.root()).first { "DoDo helper" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    @Test
    fun theAssistantShowsOnHomeAndOpensItsPanel() {
        val (_, screen) = start()
        screen.click("DoDo helper")
        val texts = screen.texts()
        // no key yet: the add-help text with the scan and paste buttons
        assertTrue(texts.toString(), texts.any { it.startsWith("Hi! I am DoDo. To begin, add your key") })
        assertTrue(texts.toString(), "Scan QR" in texts && "Paste" in texts)
        screen.click("Done")
        assertFalse(screen.texts().any { it.startsWith("Hi! I am DoDo. To begin") })
    }

    @Test
    fun aDraggedBubbleKeepsItsPlaceAfterARestart() {
        val (activity, screen) = start()
        val bounds = bubble(screen).boundsInWindow
        val view = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        val x = bounds.center.x
        val y = bounds.center.y
        // drag the bubble from its default place (right edge, 0.86 down) to the left edge, near the top
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, x - (x - 20f) * i / 10, y - (y - 300f) * i / 10, 0))
            screen.settle()
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200L, MotionEvent.ACTION_UP, 20f, 300f, 0))
        screen.settle()
        val stored = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.dodo.android.assistant.anchor.v1", null)
        assertTrue(stored.toString(), stored != null && stored.startsWith("left:"))
        // a new start reads the stored place
        val (again, screen2) = start()
        assertEquals(actions.AnchorEdge.LEFT, again.assistantController().anchor.edge)
        assertTrue(bubble(screen2).boundsInWindow.center.x < bounds.center.x / 2)
    }

    @Test
    fun findTheFastestServerPingsAndSelectsIt() {
        ServerSocket(0).use { listening ->
            val closed = ServerSocket(0).let { val port = it.localPort; it.close(); port }
            val (activity, screen) = start()
            activity.savePingSettings(ping2.PingSettings(ping2.PingMode.TCP, ping2.PingSettings.DEFAULT.testURL, 3))
            val down = ServerItem("vless://a@127.0.0.1:$closed#Down", "Down", null, null, false)
            val up = ServerItem("vless://b@127.0.0.1:${listening.localPort}#Up", "Up", null, null, false)
            activity.profile.value = HomeState2("", "", listOf(subscription("s1", null, down, up)), null, emptySet())
            screen.settle()
            screen.click("DoDo helper")
            screen.click("Find a working server")
            // the home's ping job runs; the search takes at least 1.5 s (of the wall clock)
            var waited = 0
            do { Thread.sleep(50); screen.settle(); waited++ } while (activity.trialAlert().isPinging("s1") && waited < 400)
            Thread.sleep(1_600)
            repeat(2) { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); screen.settle() }
            assertEquals(up.link, activity.currentProfile().selectedLink)
            assertTrue(screen.texts().toString(), screen.texts().any { it.startsWith("Found: Up — ") })
        }
    }

    @Test
    fun anExpiredKeyShowsTheExpiryMessageWithItsButtons() {
        val (activity, screen) = start()
        val server = ServerItem("vless://a@127.0.0.1:1#One", "One", null, null, false)
        activity.profile.value = HomeState2("", "", listOf(subscription("s1", Instant.now().minus(Duration.ofDays(2)), server)), server.link, emptySet())
        screen.settle()
        screen.click("DoDo helper")
        val texts = screen.texts()
        assertTrue(texts.toString(), "The key “Sub s1” has ended." in texts)
        assertTrue(texts.toString(), listOf("Find a working server", "Contact support", "Update the key").all { it in texts })
        screen.click("Contact support")
        assertEquals("https://support.example/help", org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.dataString)
    }

    @Test
    fun theSettingsSwitchHidesTheAssistant() {
        val (activity, screen) = start()
        activity.setAssistantEnabled(false)
        screen.settle()
        assertFalse(activity.assistantController().state.shown)
        assertEquals(false, activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.dodo.android.assistant.enabled.v1", true))
        assertFalse(activity.isAssistantEnabled())
        assertFalse(screen.texts().toString(), "DoDo helper" in screen.texts())
    }
}
