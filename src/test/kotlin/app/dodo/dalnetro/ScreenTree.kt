/*
 * Test helpers that read what MainActivity shows through the Compose semantics tree under
 * Robolectric: the texts on screen, clicking a text, typing into a field, pressing back, and a
 * picture of the window. Start and the tests share them.
 */
package app.dodo.dalnetro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileOutputStream
import org.robolectric.shadows.ShadowLooper

/** [whileBusy] runs while settle waits for the I/O executor, as the host's main thread would (Start runs services there). */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
class ScreenTree(private val activity: MainActivity, private val whileBusy: (() -> Unit)? = null) {

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The Compose roots of the activity's window and of the dialogs over it, the topmost last. */
    fun roots(): List<ViewRootForTest> {
        val views = runCatching {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            val field = global.getDeclaredField("mViews").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            (field.get(instance) as List<View>).toList()
        }.getOrNull().orEmpty()
        val main = activity.window.decorView
        return (listOf(main) + views.filter { it !== main && it.isAttachedToWindow }).mapNotNull { findRoot(it) }
    }

    /** Lets pending work run and lays the composition out again. */
    fun settle() {
        // work queued on the activity's I/O executor (imports, refreshes) ends before the screen is read
        val queued = activity.ioExecutor.submit {}
        while (whileBusy != null && !queued.isDone) { whileBusy.invoke(); Thread.sleep(20) }
        queued.get(30, java.util.concurrent.TimeUnit.SECONDS)
        repeat(3) {
            idle()
            roots().forEach { it.measureAndLayoutForTest() }
        }
        idle()
    }

    /**
     * Runs the main looper's tasks that are due. An open popup (a dropdown or long-press menu) asks for
     * frames that Robolectric's paused looper never finishes idling (robolectric#7323), so at most
     * [max] tasks run.
     */
    fun idle(max: Int = 300) {
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        repeat(max) { if (looper.isIdle) return; looper.runOneTask() }
    }

    fun root(): SemanticsNode =
        (findRoot(activity.window.decorView) ?: error("no Compose view in the window")).semanticsOwner.rootSemanticsNode

    private fun nodes(n: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += n
        n.children.forEach { nodes(it, out) }
        return out
    }

    /** The nodes of every root, the topmost window's first. */
    private fun nodes(): List<SemanticsNode> = roots().reversed().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }

    private fun textsOf(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { textsOf(it) }.filter { it.isNotEmpty() }

    /**
     * Clicks the node showing [text] (or an icon described so) that can be clicked: of the nodes
     * showing it, the one nearest to a clickable node (itself or around it), which it clicks; a
     * disabled one is refused.
     */
    fun click(text: String) {
        val shown = nodes().filter { text in textsOf(it) }.ifEmpty { null }
            ?: nodes().filter { n -> textsOf(n).any { it.contains(text) } }.ifEmpty { null }
            ?: nodes().filter { n -> text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.ifEmpty { null }
            ?: error("no text \"$text\" on screen: ${texts()}")
        val clickable = shown.map { n -> generateSequence(n) { it.parent }.takeWhile { it.config.getOrNull(SemanticsActions.OnClick) == null }.count() to n }
        val (steps, node) = clickable.minBy { it.first }
        val target = generateSequence(node) { it.parent }.drop(steps).firstOrNull()
        val action = target?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("\"$text\" is not clickable")
        if (SemanticsProperties.Disabled in target.config) error("\"$text\" is disabled")
        action.invoke()
        settle()
    }

    /**
     * Long-presses the first node showing [text] that has a long-press action (itself or around it).
     * What opens is often a popup menu, whose frames Robolectric's paused looper never finishes
     * idling (robolectric#7323), so the looper runs a bounded number of tasks instead of settling.
     */
    fun hold(text: String) {
        val action = nodes().filter { n -> textsOf(n).any { it == text } }.firstNotNullOfOrNull { n ->
            generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnLongClick)?.action }
        } ?: error("no long-press on \"$text\": ${texts()}")
        action.invoke()
        repeat(50) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask() }
    }

    /** Flips the [n]-th switch or checkbox on screen. */
    fun toggle(n: Int) {
        val node = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[n]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [text] into the focused text field, or into the first one on screen. */
    fun type(text: String) {
        val editable = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val node = editable.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: editable.firstOrNull() ?: error("no text field on screen: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Drags the node showing [text] (or described so) by a finger from its centre to [x],[y] of the window, in ten moves. */
    fun drag(text: String, x: Float, y: Float) {
        val node = nodes().firstOrNull { n -> text in textsOf(n) || text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            ?: error("no text \"$text\" on screen: ${texts()}")
        val from = node.boundsInWindow.center
        val view = activity.window.decorView
        val t = android.os.SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0))
        for (i in 1..10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, from.x + (x - from.x) * i / 10, from.y + (y - from.y) * i / 10, 0))
            settle()
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200L, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Presses the system back button: the window on top (a sheet, dialog or menu over the activity) takes it first. */
    fun back() {
        val top = roots().last().view
        if (top.rootView === activity.window.decorView) activity.onBackPressedDispatcher.onBackPressed()
        else for (action in listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP)) {
            top.rootView.dispatchKeyEvent(android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK))
        }
        settle()
    }

    /** Draws the window into [file] as a PNG; false where Robolectric cannot draw. */
    fun picture(file: File): Boolean = runCatching {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.isSuccess
}
