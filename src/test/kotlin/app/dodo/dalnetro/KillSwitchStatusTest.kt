package app.dodo.dalnetro

import android.content.Intent
import app.dodo.dalnetro.home.ConnectionState
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV kill switch page polls the always-on and lockdown state while the VPN is connected. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2400dp")
class KillSwitchStatusTest {
    @Test
    fun connectedTvShowsTheAlwaysOnStateAndDisconnectedAsksForTheVpn() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature("android.software.leanback", true)
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "VPN")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        activity.connectionState.value = ConnectionState.CONNECTED
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().contains("Always-on VPN"))
        assertTrue(screen.texts().toString(), screen.texts().contains("Off"))
        // Disconnected: the poll stops and the rows give way to the needs-VPN note
        activity.connectionState.value = ConnectionState.DISCONNECTED
        screen.settle()
        assertTrue(screen.texts().toString(), !screen.texts().contains("Always-on VPN"))
    }
}
