package app.dodo.dalnetro

import app.dodo.dalnetro.home.ServerAction
import app.dodo.dalnetro.home.Setting
import app.dodo.dalnetro.home.addDetailRow
import app.dodo.dalnetro.home.parseProviderDetails
import app.storage.FlutterPrefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The provider details under a key's settings (what the service sent, one summary per server). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ProviderDetailsTest {

    private val vless = "vless://0b6f8c7e-3a1d-4b5e-9c2f-1a2b3c4d5e6f@127.0.0.1:443?security=tls&type=ws#Oslo"

    @Test
    fun keySettingsShowWhatTheServiceSent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val entry = JSONObject().put("id", "s1").put("user", JSONObject().put("username", "Work"))
            .put("serviceName", "Dodo Net").put("updateIntervalHours", 12).put("links", JSONArray(listOf(vless)))
        val screen = openKeySettings(activity, entry)
        val texts = screen.texts()
        assertTrue(texts.toString(), "What the service sent" in texts && "Dodo Net" in texts && "12 h" in texts)
        assertTrue(texts.toString(), "127.0.0.1:443" in texts && "vless · ws · tls" in texts)
    }

    @Test
    fun bundledFullConfigWinsAndBuiltInOutboundsAreSkipped() {
        val full = JSONObject().put("outbounds", JSONArray()
            .put(JSONObject().put("protocol", "freedom"))
            .put(JSONObject().put("protocol", "trojan").put("settings", JSONObject().put("servers", JSONArray()
                .put(JSONObject().put("address", "::1").put("port", 8443))))))
        val json = JSONObject().put("androidXrayBalancedRuntimeConfigsV1", JSONObject().put("x://1", full.toString()))
            .put("dodoProviderDirectivesV1", JSONObject().put("sort-order", "ping").put("show-settings", "1"))
        val details = parseProviderDetails(json, arrayListOf("x://1", "garbage"), { "n-$it" }, "en")
        assertEquals(listOf("Full server configurations" to "1", "sort-order" to "ping"), details.settings.map { it.title to it.value })
        assertEquals("[::1]:8443", details.servers[0].address)
        assertEquals("trojan · tcp · none", details.servers[0].subtitle)
        // A link no builder reads keeps only its scheme and its name
        assertEquals("n-garbage", details.servers[1].name)
        assertEquals(null, details.servers[1].address)
    }

    @Test
    fun detailRowsDropBlankValuesAndKeepAtMost300CodePoints() {
        val rows = ArrayList<Setting>()
        addDetailRow(rows, "a", "   ")
        addDetailRow(rows, "b", null)
        addDetailRow(rows, "c", "\uD83D\uDE00".repeat(301))
        assertEquals(listOf("c"), rows.map { it.title })
        assertEquals(300, rows[0].value.codePointCount(0, rows[0].value.length))
    }
}

/** Stores one key entry, as the import would, and opens its settings sheet from the card's More. */
internal fun openKeySettings(activity: MainActivity, entry: JSONObject): ScreenTree {
    FlutterPrefs(activity, 0).applyConfig { putStringList("subscriptionDataList", listOf(entry.toString())) }
    activity.updateHomeState()
    val screen = ScreenTree(activity)
    screen.settle()
    screen.click("More")
    activity.onSubscriptionAction(activity.selectedSubscription.value!!, ServerAction.SETTINGS)
    screen.settle()
    return screen
}
