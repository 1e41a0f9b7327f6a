package app.dodo.dalnetro

import android.content.Context
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home screen's jobs from the start: MainActivity, the root, HomeScreenContent and its callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeJobsTest {

    private fun subscription(id: String, vararg servers: ServerItem) = SubscriptionItem(
        id, "Sub $id", null, null, null, null, servers.toList(), false, null, "", null, null, null, null, null,
        emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    private fun start(): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        return activity to screen
    }

    private fun withServers(activity: MainActivity, screen: ScreenTree) {
        activity.profile.value = HomeState2("", "", listOf(
            subscription("s1", ServerItem("vless://a@1.2.3.4:443#Amsterdam", "Amsterdam", null, null, false),
                ServerItem("vless://b@5.6.7.8:443#Berlin", "Berlin", null, null, false)),
        ), null, emptySet())
        screen.settle()
    }

    @Test
    fun connectTapReachesTheVpnToggle() {
        val (activity, screen) = start()
        assertEquals(ConnectionState.DISCONNECTED, activity.currentConnectionState())
        withServers(activity, screen)
        screen.click("Berlin")
        screen.click("Tap to connect")
        // the tap began connecting the selected server (the system's VPN consent comes next)
        assertEquals(ConnectionState.CONNECTING, activity.pendingConnectionState.value)
    }

    @Test
    fun serverListShowsTheStoredSubscriptionAndATapSelectsAServer() {
        val (activity, screen) = start()
        withServers(activity, screen)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Sub s1" in texts && "Amsterdam" in texts && "Berlin" in texts)
        screen.click("Berlin")
        assertEquals("vless://b@5.6.7.8:443#Berlin", activity.currentProfile().selectedLink)
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("vless://b@5.6.7.8:443#Berlin", prefs.getString("flutter.last_server_link", null))
        assertEquals("s1", prefs.getString("flutter.last_server_subscription_id", null))
        // the selected server stands under the connect control
        assertEquals(2, screen.texts().count { it == "Berlin" })
    }

    @Test
    fun aTapOnTheSubscriptionCollapsesAndExpandsItsServers() {
        val (activity, screen) = start()
        withServers(activity, screen)
        screen.click("Sub s1")
        assertEquals(setOf("s1"), activity.currentProfile().collapsed)
        assertFalse(screen.texts().toString(), "Amsterdam" in screen.texts())
        screen.click("Sub s1")
        assertTrue("Amsterdam" in screen.texts())
    }
}
