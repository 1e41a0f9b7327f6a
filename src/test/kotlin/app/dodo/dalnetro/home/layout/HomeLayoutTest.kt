package app.dodo.dalnetro.home.layout

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HeaderBranding
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.PingBadge
import app.dodo.dalnetro.home.PingRefreshLock
import app.dodo.dalnetro.home.StatusLevel
import app.layout.AppLayout
import app.layout.BackgroundMode
import app.layout.CornerStyle
import app.layout.PatternSpec
import app.layout.ThemePreset
import app.layout.TypefaceStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Renders the home layout on Robolectric and reads it back through the semantics tree. */
@RunWith(RobolectricTestRunner::class)
class HomeLayoutTest {

    private val layout = AppLayout(
        "#0a84ff", "#5e5ce6", null, null, ThemePreset.entries.first(), PatternSpec.DEFAULT,
        BackgroundMode.entries.first(), null, CornerStyle.ROUND, TypefaceStyle.entries.first(),
        false, emptyList(), null, emptyList(),
    )

    /** The 22 positional arguments in the order HomeScreenContent passes them; a first start has no key. */
    private fun firstStartState(home: HomeState2?) = HomeScreenState(
        home,
        ConnectionState.DISCONNECTED,
        { 0L },
        null,
        null,
        { _, _ -> PingBadge("-", StatusLevel.MUTED, null) },
        PingRefreshLock(emptySet(), emptySet(), emptyMap()),
        { "" },
        true,
        false,
        0,
        false,
        false,
        HeaderBranding("Dodo", null, false, false),
        null,
        emptyList(),
        emptySet(),
        null,
        null,
        null,
        { it },
        null,
    )

    private class Recorded {
        var connectToggles = 0
        val added = mutableListOf<AddServerMethod>()
    }

    private fun callbacks(r: Recorded) = HomeCallbacks(
        { r.connectToggles++ }, { _, _ -> }, {}, {}, {}, {}, { _, _ -> }, {},
        { r.added += it }, {}, {}, {}, {}, {}, {}, {}, { _, _ -> },
    )

    private fun render(state: HomeScreenState, callbacks: HomeCallbacks): View {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HomeContent(HomeThemeStyle(layout, false, null), state, callbacks) }
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.decorView
    }

    private fun nodes(root: View): List<SemanticsNode> {
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(root)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun List<SemanticsNode>.withText(text: String): SemanticsNode? = firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    @Test
    fun firstStartShowsTitleStatusAndAddPrompt_connectTapReachesCallback() {
        val recorded = Recorded()
        val root = render(firstStartState(HomeState2("", "", emptyList(), null, emptySet())), callbacks(recorded))
        val all = nodes(root)
        assertNotNull(all.withText("Dodo"))
        assertNotNull(all.withText("Not connected"))
        assertNotNull(all.withText("No keys yet"))

        val connect = all.withText("Tap to connect")!!
        connect.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(1, recorded.connectToggles)

        all.withText("Paste")!!.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf(AddServerMethod.CLIPBOARD), recorded.added)
    }
}
