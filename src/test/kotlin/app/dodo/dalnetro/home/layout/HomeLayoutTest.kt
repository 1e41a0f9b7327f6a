package app.dodo.dalnetro.home.layout

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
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
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.StatusLevel
import app.layout.AppLayout
import app.layout.BackgroundMode
import app.layout.CornerStyle
import app.layout.PatternSpec
import app.layout.ThemePreset
import app.layout.TypefaceStyle
import app.subscription.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Renders the home layout on Robolectric and reads it back through the semantics tree. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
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
        { it.getVisibleServers(null) },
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
        val selected = mutableListOf<Pair<String, String>>()
        val collapsed = mutableListOf<String>()
        val pinged = mutableListOf<String>()
        val serverPings = mutableListOf<String>()
        var currentChecks = 0
    }

    private fun callbacks(r: Recorded) = HomeCallbacks(
        { r.connectToggles++ }, { sub, server -> r.selected += sub.id to server.link }, { r.collapsed += it.id },
        {}, { r.pinged += it.id }, {}, { _, server -> r.serverPings += server.link }, { r.currentChecks++ },
        { r.added += it }, {}, {}, {}, {}, {}, {}, {}, { _, _ -> },
    )

    private fun subscription(id: String, vararg servers: ServerItem) = SubscriptionItem(
        id, "Sub $id", null, "10 GB", "50 GB", null, servers.toList(), false, null, "", null, null, null, null, null,
        emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    private fun server(link: String, name: String) = ServerItem(link, name, null, null, false)

    private fun render(state: HomeScreenState, callbacks: HomeCallbacks): View =
        renderContent { HomeContent(HomeThemeStyle(layout, false, null), state, callbacks) }

    private fun renderContent(content: @Composable () -> Unit): View {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.window.decorView
    }

    private fun nodes(root: View, relayout: Boolean = false): List<SemanticsNode> {
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // After a state change the lazy list composes its items again in a layout pass.
        if (relayout) (find(root) as androidx.compose.ui.platform.ViewRootForTest).measureAndLayoutForTest()
        return find(root)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()

    private fun List<SemanticsNode>.withText(text: String): SemanticsNode? = firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    @Test
    fun firstStartShowsTitleStatusAndAddPrompt_connectTapReachesCallback() {
        val recorded = Recorded()
        val root = render(firstStartState(HomeState2("", "", emptyList(), null, emptySet())), callbacks(recorded))
        val all = nodes(root)
        assertNotNull(all.withText("Dodo"))
        // No avatar chosen yet: the astronaut preset from assets/avatars.
        assertNotNull(all.firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("DoDo Astronaut") })
        assertNotNull(all.withText("Disconnected"))
        assertNotNull(all.withText("No keys yet"))

        val connect = all.withText("Tap to connect")!!
        connect.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(1, recorded.connectToggles)

        all.withText("From clipboard")!!.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf(AddServerMethod.CLIPBOARD), recorded.added)
    }

    @Test
    fun serversShowGroupedPerSubscription_tapSelectsAndHeaderActionsReachCallbacks() {
        val recorded = Recorded()
        val home = HomeState2(
            "", "",
            listOf(subscription("a", server("vless://1", "Amsterdam"), server("vless://2", "Berlin")), subscription("b", server("vless://3", "Tokyo"))),
            "vless://2",
            setOf("b"),
        )
        val root = render(firstStartState(home), callbacks(recorded))
        var all = nodes(root)
        assertNull(all.withText("No keys yet"))
        // The tab strip shows the subscription of the selected server first.
        assertNotNull(all.withText("Sub a"))
        assertNotNull(all.withText("Active  ·  10.00 GB / 50.00 GB"))
        assertEquals(2, all.count { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Berlin" } })

        all.withText("Amsterdam")!!.click()
        assertEquals(listOf("a" to "vless://1"), recorded.selected)
        all.first { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Ping") }.click()
        assertEquals(listOf("a"), recorded.pinged)
        // Subscription b's tab: b is collapsed, so its server stays hidden.
        all.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.endsWith(" 2") } }.click()
        shadowOf(Looper.getMainLooper()).idle()
        all = nodes(root, relayout = true)
        assertNull(all.withText("Tokyo"))
        all.withText("Sub b")!!.click()
        assertEquals(listOf("b"), recorded.collapsed)
    }

    @Test
    fun serverMenuPingsTheServerAndOffersTheCheckOnlyWhileConnected() {
        val recorded = Recorded()
        val sub = subscription("a", server("vless://1", "Amsterdam"))
        val open = mutableStateOf(true)
        val disconnected = firstStartState(null)
        var all = nodes(renderContent { Column { ServerPingMenuContent(open, sub.servers[0], sub, callbacks(recorded), disconnected, true) } })
        assertNull(all.withText("Check current connection"))
        all.withText("Check ping")!!.click()
        assertEquals(listOf("vless://1"), recorded.serverPings)
        assertFalse(open.value)

        val connected = HomeScreenState(
            null, ConnectionState.CONNECTED, { 0L }, null, null, disconnected.pingBadge, disconnected.lock, disconnected.orderServers,
            true, false, 0, false, false, disconnected.branding, null, null, null, null, null, null, { it }, null,
        )
        all = nodes(renderContent { Column { ServerPingMenuContent(open, sub.servers[0], sub, callbacks(recorded), connected, true) } })
        all.withText("Check current connection")!!.click()
        assertEquals(1, recorded.currentChecks)
    }
}
