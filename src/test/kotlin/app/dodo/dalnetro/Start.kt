/*
 * The start command (README): runs MainActivity under Robolectric, follows the steps given in the
 * system property "steps" (separated by ';': click:TEXT, hold:TEXT (long press), type:TEXT, back, scroll (the list on screen moves down), allow (the user allows the consent asked for), wait:MS, which also moves the main looper's clock,
 * toggle:N (flips the N-th switch on screen, from 0), scan:TEXT (the scanner the app opened reads TEXT), drag:TEXT>X,Y (drags the node showing or described by TEXT to X,Y),
 * restart (the activity is closed and launched again), pref:KEY (prints the stored Flutter preference KEY)), launched with the system property "intent" (a URI, ACTION_VIEW) as
 * its data when set, runs the services the app starts as Android would, and after the start and
 * each step prints the texts on screen, a toast shown since the last step, and writes a picture to target/start-N.png.
 */
package app.dodo.dalnetro

import android.app.Service
import android.content.Intent
import android.net.Uri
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
        // Firebase's part: the push token Google's services hand the device (system property "push.token")
        System.getProperty("push.token")?.takeIf { it.isNotEmpty() }?.let { token ->
            actions2.RemoteNotificationManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).pushClient = object : actions2.PushMessagingApi {
                override val isAutoInitEnabled get() = true
                override fun getToken() = token
                override fun deleteToken() {}
                override fun subscribeToTopic(topic: String) {}
                override fun unsubscribeFromTopic(topic: String) {}
                override fun setAutoInitEnabled(enabled: Boolean) {}
            }
        }
        val launch = System.getProperty("intent")?.takeIf { it.isNotEmpty() }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        var controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        var activity = controller.get()
        var screen = ScreenTree(activity)
        screen.settle()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(screen, 0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> screen.back()
                step == "allow" && shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS" -> {
                    // the user allows the permission the app asked for in the system's window
                    val asked = shadowOf(activity).nextStartedActivityForResult
                    val names: Array<String> = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") ?: emptyArray()
                    shadowOf(activity.application).grantPermissions(*names)
                    activity.onRequestPermissionsResult(asked.requestCode, names, IntArray(names.size))
                    screen.settle()
                }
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
                step == "restart" -> {
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    activity = controller.get()
                    screen = ScreenTree(activity)
                    screen.settle()
                }
                step.startsWith("toggle:") -> screen.toggle(step.removePrefix("toggle:").toInt())
                step.startsWith("scan:") -> {
                    // the scanner's window reads the code and hands it back as zxing-android-embedded does
                    val asked = shadowOf(activity).nextStartedActivityForResult ?: error("no scanner was opened")
                    shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", step.removePrefix("scan:")))
                    screen.settle()
                }
                step.startsWith("drag:") -> {
                    val (text, to) = step.removePrefix("drag:").split('>')
                    val (x, y) = to.split(',').map { it.trim().toFloat() }
                    screen.drag(text, x, y)
                }
                step.startsWith("wait:") -> repeat(step.removePrefix("wait:").toInt() / 50) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); runStartedServices(screen, activity); screen.settle() }
                step.startsWith("click:") -> screen.click(step.removePrefix("click:"))
                step.startsWith("hold:") -> screen.hold(step.removePrefix("hold:"))
                step.startsWith("type:") -> screen.type(step.removePrefix("type:"))
                step == "scroll" -> scroll(screen)
                step.startsWith("pref:") -> app.storage.FlutterPrefs(activity, 0).let { println("   (${step.removePrefix("pref:")}: ${it.getStringList(step.removePrefix("pref:")) ?: it.getRaw(step.removePrefix("pref:"))})") }
                else -> error("unknown step \"$step\" (click:TEXT, hold:TEXT, type:TEXT, wait:MS, scroll, toggle:N, scan:TEXT, drag:TEXT>X,Y, allow, restart, pref:KEY or back)")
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
