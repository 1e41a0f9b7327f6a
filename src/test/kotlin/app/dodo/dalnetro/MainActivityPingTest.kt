package app.dodo.dalnetro

import android.content.Context
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.ping.AndroidPingProbeService
import app.subscription.JsonValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ping2.PingManager
import ping2.PingMode
import ping2.PingSettings
import ping2.ShadowBoundNetwork
import java.net.InetAddress
import java.net.ServerSocket

/** Pinging from the home: the card's ping button, the server menu's ping and auto-select, through the probe service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowBoundNetwork::class])
class MainActivityPingTest {
    private val open = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val closedPort = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).let { it.close(); it.localPort }
    private val up = ServerItem("vless://0b5d6c1e-3a5b-4f7e-9b7c-2f1e0d9c8b7a@127.0.0.1:${open.localPort}?type=tcp&security=none#Up", "Up", null, null, false)
    private val down = ServerItem("vless://0b5d6c1e-3a5b-4f7e-9b7c-2f1e0d9c8b7a@127.0.0.1:$closedPort?type=tcp&security=none#Down", "Down", null, null, false)
    private val sub = SubscriptionItem(
        "s1", "Sub s1", null, null, null, null, listOf(down, up), false, null, "", null, null, null, null, null,
        emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    @Before
    fun setUp() {
        AndroidPingProbeService.sessionRegistry.apply { issuedCount = 0; latestSession = 0; releasingSession = null }
        ping2.bindProbeServiceAsAndroidDoes()
        PingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = open.close()

    private fun start(mode: PingMode): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.savePingSettings(PingSettings(mode, PingSettings.DEFAULT.testURL, 3))
        activity.profile.value = HomeState2("", "", listOf(sub), null, emptySet())
        return activity to ScreenTree(activity).also { it.settle() }
    }

    private fun waitForPing(activity: MainActivity, screen: ScreenTree) {
        var waited = 0
        do { Thread.sleep(50); screen.settle(); waited++ } while (activity.trialAlert().isPinging("s1") && waited < 400)
    }

    @Test
    fun thePingButtonShowsALatencyBadgeAndNAForAServerThatDoesNotAnswer() {
        val (activity, screen) = start(PingMode.TCP)
        screen.click("Ping")
        waitForPing(activity, screen)
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.any { Regex("\\d+ ms").matches(it) } && "N/A" in texts)
        // saved under the cache key, so a new start shows the badge again
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("flutter.dodo.android.ping.cache.v1", null)!!.contains("rawMs"))
    }

    @Test
    fun smartPingOfOneServerFromItsMenuGoesThroughTheCore() {
        val (activity, screen) = start(PingMode.SMART)
        activity.pingServer(sub, up)
        waitForPing(activity, screen)
        assertTrue(activity.pingBadge(up.link, false).text, activity.pingBadge(up.link, false).text.endsWith(" ms"))
        assertEquals("", activity.pingBadge(down.link, false).text)
    }

    @Test
    fun autoSelectChoosesTheServerThatAnswered() {
        val (activity, screen) = start(PingMode.TCP)
        activity.autoSelect(sub)
        waitForPing(activity, screen)
        assertEquals(up.link, activity.currentProfile().selectedLink)
    }
}
