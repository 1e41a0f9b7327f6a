package app.dodo.dalnetro

import android.content.Intent
import app.routing.SmartRouting
import app.storage.FlutterPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The smart routing page's manual rules: a mode's list is edited, stored, counted on its row and goes into the connect's routing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityManualRulesTest {
    @Test
    fun manualDirectRulesAreStoredAndRouted() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Smart routing")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Manual rules", "DIRECT", "PROXY", "BLOCK")))
        screen.click("DIRECT")
        screen.type("example.com\n\nwiki.example.org")
        screen.click("Save")
        val prefs = FlutterPrefs(activity, 0)
        assertEquals("example.com\n\nwiki.example.org", prefs.getString("smart_routing_manual_direct_sites"))
        assertEquals("", prefs.getString("smart_routing_manual_direct_ip"))
        // the dialog is closed and the row counts the two rules
        assertTrue(screen.texts().toString(), "2" in screen.texts() && "Save" !in screen.texts())
        val config = """{"inbounds":[],"outbounds":[{"tag":"proxy","protocol":"vless"}],"routing":{"rules":[]}}"""
        val rules = JSONObject(SmartRouting(prefs).buildRoutingConfig(config, true, null)).getJSONObject("routing").getJSONArray("rules")
        assertTrue(rules.toString(), rules.toString().contains("domain:example.com"))
    }
}
