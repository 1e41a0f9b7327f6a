package app.dodo.dalnetro

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import app.diagnostics.SharedExecutors
import app.diagnostics.TestLogcat
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import android.os.Looper
import testing.ShadowTunDescriptor
import testing.ShadowVpnBuilder
import testing.VpnServices
import vpn.control.VpnToggle
import vpn.platform.V2RayService

/** The diagnostic-logs page (ordinal 9): logging switched on, the page shows, copies and clears the log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityLogsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() {
        System.clearProperty("dodo.logcat.path")
        V2RayService.getInstance().stopCore()
        V2RayService.getInstance().serviceListener = null
    }

    private fun flush(screen: ScreenTree) {
        SharedExecutors.executor.submit {}.get()
        screen.settle()
    }

    @Test
    fun logsPageShowsCopiesAndClearsTheLog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // the settings list's row opens the page
        screen.click("Settings")
        screen.click("Diagnostic logs")
        assertEquals(HomeRoute.LOGS, activity.currentScreen())
        flush(screen)
        assertTrue(screen.texts().toString(), screen.texts().contains("Logs are empty"))
        // the page's recording switch
        screen.toggle(0)
        flush(screen)
        assertTrue(activity.diagnosticsEnabled.value)
        Log.i("DodoVpn", "connect vless://secret-id@10.0.0.1:443 ok")
        TestLogcat.install(tmp.root)
        Thread.sleep(2200)
        screen.settle()
        flush(screen)
        val shown = screen.texts().joinToString("\n")
        assertTrue(shown, shown.contains("APP LOGS\n["))
        assertTrue(shown, shown.contains("VPN LOGS"))
        assertTrue(shown, shown.contains("DodoVpn: connect"))
        assertFalse(shown, shown.contains("secret-id"))
        screen.click("Copy logs")
        flush(screen)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("APP LOGS\n[") && clip.contains("DodoVpn: connect"))
        screen.click("Clear logs")
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().contains("Clear diagnostic logs?"))
        screen.click("Clear logs")
        flush(screen)
        assertFalse(screen.texts().toString(), screen.texts().contains("Clear diagnostic logs?"))
        assertEquals(null, activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.diagnostic_logs_buffer", null))
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class, ShadowTunDescriptor::class])
    fun connectingWithLoggingOnIsRecorded() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        VpnServices.clear(activity)
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Settings")
        screen.click("Diagnostic logs")
        screen.toggle(0)
        flush(screen)
        // a connect, as the home button makes it
        val link = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4433?type=tcp&security=none#Named"
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", link).commit()
        activity.profile.value = HomeState2("", "", java.util.Collections.emptyList(), link, java.util.Collections.emptySet())
        ShadowVpnService.setPrepareResult(null)
        activity.onConnectToggle()
        val start = shadowOf(activity.application).nextStartedService
        VpnServices.markRunning(activity, V2rayVPNService::class.java)
        Robolectric.buildService(V2rayVPNService::class.java, start).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.CONNECTED, activity.connectionState())
        TestLogcat.install(tmp.root)
        Thread.sleep(2200)
        screen.settle()
        flush(screen)
        val shown = screen.texts().joinToString("\n")
        // the connect's own lines, from the toggle to the core's start
        assertTrue(shown, shown.contains("DoDoVpnToggle: connect_start_dispatch"))
        assertTrue(shown, shown.contains("DodoNewCore: started"))
    }
}
