package app.dodo.dalnetro.settings

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ping2.PingMode
import ping2.PingSettings

/** The ping settings page shows the stored URL and timeout, and apply saves an edited, valid URL. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class PingSettingsScreenTest {

    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode, out: MutableList<SemanticsNode> = mutableListOf()): List<SemanticsNode> {
        out += n
        n.children.forEach { all(it, out) }
        return out
    }

    private fun texts(v: ViewRootForTest) = all(v.semanticsOwner.unmergedRootSemanticsNode).flatMap {
        (it.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { t -> t.text } +
            listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    private fun fields(v: ViewRootForTest) =
        all(v.semanticsOwner.unmergedRootSemanticsNode).filter { it.config.getOrNull(SemanticsProperties.EditableText) != null }

    private fun click(v: ViewRootForTest, label: String) {
        val node = all(v.semanticsOwner.unmergedRootSemanticsNode).first {
            it.config.getOrNull(SemanticsActions.OnClick) != null && label in texts(it)
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    private fun texts(n: SemanticsNode): List<String> = all(n).flatMap { (it.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { t -> t.text } }

    private fun show(settings: PingSettings, saved: MutableList<PingSettings>): ViewRootForTest {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { pingSettingsScreen(settings, { saved += it }, {}, false, null) }
        ShadowLooper.idleMainLooper()
        return root(activity.window.decorView)!!
    }

    @Test
    fun showsStoredValuesAndApplySavesTheEditedUrl() {
        val saved = mutableListOf<PingSettings>()
        val view = show(PingSettings(PingMode.SMART, "https://probe.test/generate_204", 7), saved)
        val shown = texts(view)
        assertTrue(shown.toString(), "https://probe.test/generate_204" in shown)
        assertTrue(shown.toString(), "7" in shown)
        assertTrue(shown.toString(), "Cloudflare" in shown)

        val url = fields(view).first()
        url.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("  https://127.0.0.1/ok  "))
        ShadowLooper.idleMainLooper()
        click(view, "Apply")
        assertEquals(listOf(PingSettings(PingMode.SMART, "https://127.0.0.1/ok", 7)), saved)
    }

    @Test
    fun applyRejectsAnUrlWithCredentialsAndSavesNothing() {
        val saved = mutableListOf<PingSettings>()
        val view = show(PingSettings.DEFAULT, saved)
        fields(view).first().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("https://user:pw@127.0.0.1/"))
        ShadowLooper.idleMainLooper()
        click(view, "Apply")
        assertTrue(saved.isEmpty())
        assertTrue(texts(view).toString(), "Use an HTTPS URL without credentials or a fragment." in texts(view))
    }

    @Test
    fun httpsRule() {
        assertTrue("https://127.0.0.1/generate_204".isHttpsUrl())
        assertFalse("http://127.0.0.1/".isHttpsUrl())
        assertFalse("https://127.0.0.1/#frag".isHttpsUrl())
        assertFalse("https://u@127.0.0.1/".isHttpsUrl())
        assertFalse("not a url".isHttpsUrl())
        assertNull(null)
    }
}
