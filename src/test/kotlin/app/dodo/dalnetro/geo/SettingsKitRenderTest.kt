package app.dodo.dalnetro.geo

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A settings page built from the kit renders its texts in the screen's language and its switch toggles. */
@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsKitRenderTest {

    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun texts(n: SemanticsNode, out: MutableList<String> = mutableListOf()): List<String> {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { texts(it, out) }
        return out
    }

    private fun toggleable(n: SemanticsNode): SemanticsNode? {
        if (n.config.getOrNull(SemanticsProperties.ToggleableState) != null) return n
        n.children.forEach { c -> toggleable(c)?.let { return it } }
        return null
    }

    private fun show(): ViewRootForTest {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            var enabled by remember { mutableStateOf(false) }
            settingsScaffold(title = translateText("smart_routing_title"), onBack = {}) {
                SettingsComposables.switchPreference(
                    title = translateText("smart_routing_cn_direct"),
                    subtitle = localizedText("Только выбранное", "Rules only"),
                    checked = enabled,
                    onCheckedChange = { enabled = it },
                )
                SettingsComposables.settingsRow(label = translateText("status_connected"), value = if (enabled) "1" else "0")
            }
        }
        ShadowLooper.idleMainLooper()
        return root(activity.window.decorView)!!
    }

    @Test
    @Config(qualifiers = "ru")
    fun russianScreenShowsRussianTextsAndTheSwitchToggles() {
        val view = show()
        val shown = texts(view.semanticsOwner.unmergedRootSemanticsNode)
        assertTrue(shown.toString(), "Умная маршрутизация" in shown)
        assertTrue(shown.toString(), "Китайские сайты напрямую" in shown)
        assertTrue(shown.toString(), "Только выбранное" in shown)
        assertTrue(shown.toString(), "0" in shown)

        val switch = toggleable(view.semanticsOwner.unmergedRootSemanticsNode)!!
        assertEquals(ToggleableState.Off, switch.config[SemanticsProperties.ToggleableState])
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
        view.measureAndLayoutForTest()
        val after = texts(view.semanticsOwner.unmergedRootSemanticsNode)
        assertTrue(after.toString(), "1" in after)
    }

    @Test
    fun englishScreenShowsEnglishTexts() {
        val shown = texts(show().semanticsOwner.unmergedRootSemanticsNode)
        assertTrue(shown.toString(), "Smart routing" in shown)
        assertTrue(shown.toString(), "Rules only" in shown)
        assertTrue(shown.toString(), "Connected" in shown)
    }
}
