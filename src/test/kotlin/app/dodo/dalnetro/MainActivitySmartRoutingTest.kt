package app.dodo.dalnetro

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.routing.SmartRouting
import app.storage.FlutterPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The smart routing page stores its switches and default mode where the connect's SmartRouting reads them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivitySmartRoutingTest {
    @Test
    fun routingChoicesAreStoredForTheConnect() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Smart routing")
        assertEquals(HomeRoute.ROUTING, activity.currentScreen())
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Russian sites directly", "Chinese sites directly", "No service profile loaded")))
        screen.toggle(0)
        screen.click("Rules only")
        val prefs = FlutterPrefs(activity, 0)
        val routing = SmartRouting(prefs)
        assertTrue(routing.isRussiaDirect())
        assertEquals(true, prefs.getBool("smart_routing_ru_market_direct"))
        assertEquals(false, prefs.getBool("smart_routing_manual_global_proxy"))
        // the stored choice shows again when the page reopens
        screen.back()
        screen.click("Smart routing")
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        val first = all(screen.root()).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        assertEquals(androidx.compose.ui.state.ToggleableState.On, first.config[SemanticsProperties.ToggleableState])
        assertFalse(prefs.getBool("smart_routing_cn_direct") == true)
    }
    @Test
    fun storedProfileIsRemovedFromItsRow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")).setup().get()
        val prefs = FlutterPrefs(activity, 0)
        // a stored profile as loadProfile reads it (importProfile's own output adds a DomainStrategy,
        // whose allowed values are hidden literals here, so that one does not load back)
        prefs.applyConfig {
            putString("smart_routing_provider_profile_json", """{"Name":"Provider A","GlobalProxy":"false"}""")
            putBool("smart_routing_provider_enabled", true)
        }
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Smart routing")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Provider A", "Remove profile")))
        screen.click("Remove profile")
        assertEquals(null, SmartRouting(prefs).loadProfile())
        assertEquals(false, prefs.getBool("smart_routing_provider_enabled"))
        // the row shows the missing profile again, without the button
        assertTrue(screen.texts().contains("No service profile loaded"))
        assertFalse(screen.texts().contains("Remove profile"))
    }
}
