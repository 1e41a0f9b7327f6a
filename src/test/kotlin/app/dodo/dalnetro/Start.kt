/*
 * The start command (README): runs MainActivity under Robolectric, follows the steps given in the
 * system property "steps" (separated by ';': click:TEXT, type:TEXT, back, wait:MS, which also moves the main looper's clock) and after the start and
 * each step prints the texts on screen, a toast shown since the last step, and writes a picture to target/start-N.png.
 */
package app.dodo.dalnetro

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Android's part: the device network and the probe service that the pings bind
        ping2.bindProbeServiceAsAndroidDoes()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(screen, 0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step == "back" -> screen.back()
                step.startsWith("wait:") -> repeat(step.removePrefix("wait:").toInt() / 50) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); screen.settle() }
                step.startsWith("click:") -> screen.click(step.removePrefix("click:"))
                step.startsWith("type:") -> screen.type(step.removePrefix("type:"))
                else -> error("unknown step \"$step\" (click:TEXT, type:TEXT, wait:MS or back)")
            }
            show(screen, i + 1, step)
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
