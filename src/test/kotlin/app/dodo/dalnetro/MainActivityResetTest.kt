package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import testing.VpnServices
import vpn.control.VpnToggle
import vpn.platform.V2RayService

/** The settings list's reset row: confirmed, SettingsReset removes the listed keys and prefixes and keeps the rest, and stops a running tunnel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp", shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class MainActivityResetTest {
    @Test
    fun resetRemovesTheListedSettings() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("flutter.dodo.android.network.settings.v1", "{\"mtu\":1380}")
            .putString("flutter.smart_routing_manual_direct_sites", "example.com")
            .putBoolean("flutter.dodo.remote_notifications.opt_in.v1", true)
            .putString("flutter.hwid_seen", "x").putString("flutter.other", "kept").commit()
        // the network plan's file
        val plan = java.io.File(activity.filesDir, "dodo-network-plan.json").apply { writeText("{}") }
        val screen = ScreenTree(activity)
        // while a reset runs the row says so and asks nothing
        activity.resetInProgress.value = true
        screen.settle()
        screen.click("Resetting…")
        assertFalse(activity.resetDialogVisible.value)
        activity.resetInProgress.value = false
        screen.settle()
        screen.click("Reset settings")
        assertTrue(screen.texts().toString(), "Reset the app?" in screen.texts())
        screen.click("Reset and remove keys")
        activity.ioExecutor.submit {}.get()
        val left = prefs.all.keys
        assertFalse(left.toString(), "flutter.dodo.android.network.settings.v1" in left)
        assertFalse(left.toString(), "flutter.smart_routing_manual_direct_sites" in left)
        // remote-notification, identity markers and unlisted keys stay
        assertTrue(left.toString(), left.containsAll(listOf("flutter.dodo.remote_notifications.opt_in.v1", "flutter.hwid_seen", "flutter.other")))
        assertEquals(false, activity.resetDialogVisible.value)
        assertFalse(plan.exists())
    }

    @Test
    fun resetWhileConnectedStopsTheTunnelAndWaitsForIt() {
        VpnToggle.commandInFlight.set(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val link = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4433?type=tcp&security=none#Rome"
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", link).commit()
        activity.profile.value = HomeState2("", "", emptyList(), link, emptySet())
        ShadowVpnService.setPrepareResult(null)
        activity.onConnectToggle()
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        val service = Robolectric.buildService(V2rayVPNService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val core = V2RayService.getInstance().newCore!!.core
        assertTrue(core.isRunning)

        activity.confirmReset()
        // Android runs the stop the reset asks for while the reset waits for it
        val reset = activity.ioExecutor.submit {}
        val started = System.currentTimeMillis()
        while (!reset.isDone) {
            shadowOf(activity.application).nextStartedService?.let {
                service.withIntent(it).startCommand(0, 2)
                VpnServices.clear(activity)
                service.destroy()
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(System.currentTimeMillis() - started < 10000)
        assertEquals(0L, core.handle)
        // the home the app starts again with after the reset
        assertEquals(ConnectionState.DISCONNECTED, Robolectric.buildActivity(MainActivity::class.java).setup().get().connectionState())
    }
}
