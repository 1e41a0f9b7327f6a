package app.dodo.dalnetro

import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The assistant's sheet, reminder card and share step, from MainActivity's home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h800dp", shadows = [ping2.ShadowBoundNetwork::class])
class AssistantPanelsTest {

    private fun subscription(shareUrl: String?, vararg servers: ServerItem) = SubscriptionItem(
        "s1", "Sub s1", null, null, null, null, servers.toList(), false, null, "", null, null,
        null, null, shareUrl, emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    @org.junit.Before
    fun bindTheProbeService() {
        app.dodo.dalnetro.ping.AndroidPingProbeService.sessionRegistry.apply { issuedCount = 0; latestSession = 0; releasingSession = null }
        ping2.bindProbeServiceAsAndroidDoes()
        ping2.PingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun start(item: SubscriptionItem): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        activity.ioExecutor.submit {}.get(10, TimeUnit.SECONDS)
        activity.profile.value = HomeState2("", "", listOf(item), null, emptySet())
        screen.settle()
        return activity to screen
    }

    @Test
    fun theReminderCardOffersAPingCheckAndRunsIt() {
        // the hint and the intro have been shown before, so the daily reminder may speak
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.dodo.android.assistant.hint_shown.v1", true)
            .putBoolean("flutter.dodo.android.assistant.intro_shown.v1", true).commit()
        ServerSocket(0).use { listening ->
            val up = ServerItem("vless://b@127.0.0.1:${listening.localPort}#Up", "Up", null, null, false)
            val (activity, screen) = start(subscription(null, up))
            activity.savePingSettings(ping2.PingSettings(ping2.PingMode.TCP, ping2.PingSettings.DEFAULT.testURL, 3))
            val texts = screen.texts()
            assertTrue(texts.toString(), "The ping of “Sub s1” has not been checked for a while. Shall I check it?" in texts)
            screen.click("Check")
            assertNull(activity.assistantController().reminder)
            var waited = 0
            do { Thread.sleep(50); screen.settle(); waited++ } while (activity.pingResults[up.link] == null && waited < 200)
            assertEquals(1, activity.pingResults.size)
            assertFalse(screen.texts().toString(), screen.texts().any { it.startsWith("The ping of “Sub s1”") })
        }
    }

    @Test
    fun theShareStepShowsTheLinkAndCopiesIt() {
        val link = "https://127.0.0.1:9/sub/abc"
        val (activity, screen) = start(subscription(link, ServerItem("vless://a@127.0.0.1:1#One", "One", null, null, false)))
        screen.click("DoDo helper")
        screen.click("Share the key")
        assertTrue(screen.texts().toString(), "Key link: $link" in screen.texts())
        screen.click("Copy link")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(link, clipboard!!.primaryClip?.getItemAt(0)?.text?.toString())
        assertTrue(screen.texts().toString(), "Link copied" in screen.texts())
    }

    @Test
    fun aTapOnTheBackdropClosesThePanel() {
        val (activity, screen) = start(subscription(null, ServerItem("vless://a@127.0.0.1:1#One", "One", null, null, false)))
        screen.click("DoDo helper")
        assertTrue(activity.assistantController().state.searching)
        val view = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40f, 40f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40f, 40f, 0))
        screen.settle()
        assertFalse(activity.assistantController().state.searching)
        assertFalse(screen.texts().toString(), "Find a working server" in screen.texts())
    }
}
