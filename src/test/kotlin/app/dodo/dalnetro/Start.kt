/*
 * The start command (README): runs MainActivity under Robolectric, follows the steps given in the
 * system property "steps" (separated by ';': click:TEXT, type:TEXT, back, wait:MS) and after the start and
 * each step prints the texts on screen and writes a picture to target/start-N.png.
 */
package app.dodo.dalnetro

import android.content.ComponentName
import android.content.Intent
import app.dodo.dalnetro.ping.AndroidPingProbeService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Android's part: the probe service that PingProbeManager binds is created and bound (in its process)
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        // and the device's network reaches the internet outside any VPN
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        cm.allNetworks.forEach { org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(it, caps) }
        val probes = Robolectric.setupService(AndroidPingProbeService::class.java)
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AndroidPingProbeService::class.java),
            ping2.ParcelingBinder(probes.onBind(Intent(app, AndroidPingProbeService::class.java))))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(screen, 0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> screen.back()
                step.startsWith("wait:") -> repeat(step.removePrefix("wait:").toInt() / 50) { Thread.sleep(50); screen.settle() }
                step.startsWith("click:") -> screen.click(step.removePrefix("click:"))
                step.startsWith("type:") -> screen.type(step.removePrefix("type:"))
                else -> error("unknown step \"$step\" (click:TEXT, type:TEXT, wait:MS or back)")
            }
            show(screen, i + 1, step)
        }
    }

    private fun show(screen: ScreenTree, n: Int, step: String) {
        println("== $n $step")
        screen.texts().forEach { println("   $it") }
        val file = File("target/start-$n.png")
        if (screen.picture(file)) println("   (picture: ${file.path})")
    }
}
