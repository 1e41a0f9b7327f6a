package app.dodo.dalnetro

import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vpn.control.NorroFenStore

/** Auto-connect on launch in the fastest mode pings the servers, selects the one that answers and starts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityAutoConnectFastestTest {
    private fun server(name: String, port: Int) = ServerItem("vless://$name@127.0.0.1:$port#$name", name, null, null, false)

    @Test
    fun fastestModeSelectsTheServerThatAnswersThenStarts() {
        ping2.bindProbeServiceAsAndroidDoes()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.dodo.android.auto_connect_on_launch.v1", true)
            .putBoolean("flutter.dodo.android.auto_connect_fastest.v1", true).commit()
        ServerSocket(0).use { listening ->
            val closedPort = ServerSocket(0).use { it.localPort }
            val up = server("up", listening.localPort)
            val down = server("down", closedPort)
            val subscription = SubscriptionItem("s1", "S", null, null, null, null, listOf(down, up), false, null, "", null, null, null, null, null,
                emptyMap(), null, null, JsonValue.PROVIDER, false, emptySet(), null, null, null)
            activity.profile.value = HomeState2("", "", listOf(subscription), null, emptySet())
            ShadowVpnService.setPrepareResult(null)
            activity.autoConnectOnLaunch()
            assertEquals("Looking for the fastest server…", ShadowToast.getTextOfLatestToast())
            var waited = 0
            do { Thread.sleep(50); ShadowLooper.idleMainLooper(); waited++ } while (activity.profile.value.selectedLink != up.link && waited < 200)
            assertEquals(up.link, activity.profile.value.selectedLink)
            assertEquals(true, NorroFenStore.readTransition(activity, null)?.desiredRunning)
        }
    }
}
