/*
 * The start command (README): runs MainActivity under Robolectric, follows the steps given in the
 * system property "steps" (separated by ';': click:TEXT, hold:TEXT (long press), type:TEXT, back, scroll (the list on screen moves down), allow (the user allows the consent asked for), wait:MS, which also moves the main looper's clock), runs the
 * services the app starts as Android would, and after the start and
 * each step prints the texts on screen, a toast shown since the last step, and writes a picture to target/start-N.png.
 */
package app.dodo.dalnetro

import android.app.Service
import java.io.File
import java.util.concurrent.TimeUnit
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Android's part: the TUN the VPN service establishes
@org.robolectric.annotation.Config(shadows = [testing.ShadowVpnBuilder::class, testing.ShadowTunDescriptor::class])
class Start {
    @Test
    fun start() {
        // Android's part: the device network and the probe service that the pings bind
        ping2.bindProbeServiceAsAndroidDoes()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val screen = ScreenTree(activity)
        screen.settle()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(screen, 0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> screen.back()
                step == "allow" -> {
                    // the user allows what the system asked for (the VPN consent, a permission) in
                    // its window over the activity, which pauses and resumes around it
                    val asked = shadowOf(activity).nextStartedActivityForResult ?: error("nothing asks for consent")
                    org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
                    controller.pause()
                    shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null)
                    controller.resume()
                    screen.settle()
                }
                step.startsWith("wait:") -> repeat(step.removePrefix("wait:").toInt() / 50) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); runStartedServices(screen, activity); screen.settle() }
                step.startsWith("click:") -> screen.click(step.removePrefix("click:"))
                step.startsWith("hold:") -> screen.hold(step.removePrefix("hold:"))
                step.startsWith("type:") -> screen.type(step.removePrefix("type:"))
                step == "scroll" -> scroll(screen)
                else -> error("unknown step \"$step\" (click:TEXT, hold:TEXT, type:TEXT, wait:MS, scroll, allow or back)")
            }
            runStartedServices(screen, activity)
            show(screen, i + 1, step)
        }
    }

    /** Moves the innermost scrollable list on screen down by most of its height, as a swipe up does. */
    private fun scroll(screen: ScreenTree) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val list = all(screen.root()).lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: error("nothing to scroll")
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, list.size.height * 0.8f)
        repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); screen.settle() }
    }

    private val services = HashMap<String, ServiceController<out Service>>()

    /**
     * Android's part: a service the app started gets its onCreate once and onStartCommand per start,
     * and shows as running (ActivityManager) until it stops itself.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices(screen: ScreenTree, activity: MainActivity) {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                testing.VpnServices.markRunning(activity, Class.forName(name))
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, services.size)
            if (shadowOf(service.get()).isStoppedBySelf) {
                service.destroy()
                services.remove(name)
                testing.VpnServices.clear(activity)
            }
            screen.settle()
        }
    }

    private var lastToast: android.widget.Toast? = null

    private fun show(screen: ScreenTree, n: Int, step: String) {
        println("== $n $step")
        screen.texts().forEach { println("   $it") }
        ShadowToast.getLatestToast()?.let { if (it !== lastToast) println("   (toast: ${ShadowToast.getTextOfLatestToast()})"); lastToast = it }
        val file = File("target/start-$n.png")
        if (screen.picture(file)) println("   (picture: ${file.path})")
    }
}
