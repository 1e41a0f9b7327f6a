package app.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkSwitchPlanTest {
    private val wifi = SwitchEntry("a".repeat(32), "Home Wi-Fi", NetworkType.WIFI)
    private val mobile = SwitchEntry("b".repeat(32), "LTE fast", NetworkType.MOBILE)

    private fun plan(mode: GeoDataManager, createdAt: Long = 1L) = NetworkSwitchPlan(
        mode = mode,
        delayMinutes = 2,
        current = wifi.linkKey,
        entries = arrayListOf(wifi, mobile),
        targets = linkedMapOf(NetworkType.MOBILE to mobile.linkKey, NetworkType.WIFI to wifi.linkKey),
        texts = SwitchTexts(
            title = "Network changed",
            switched = mapOf(NetworkType.MOBILE to "Switched to @name"),
            ask = mapOf(NetworkType.MOBILE to "Replace @old with @name?"),
            askAction = "Switch",
            askLater = "Later",
        ),
        createdAt = createdAt,
    )

    @Test
    fun wifiToMobileSwitchesWithItsNotification() {
        val plan = plan(GeoDataManager.ON)
        val state = plan.resolve(wifi.linkKey, NetworkType.MOBILE)
        assertEquals(SwitchToEntry(mobile, true), state)
        assertEquals("Switched to LTE fast", plan.formatText(state, NetworkType.MOBILE))
    }

    @Test
    fun askModeAndIdleCases() {
        val ask = plan(GeoDataManager.ASK)
        val state = ask.resolve(wifi.linkKey, NetworkType.MOBILE)
        assertEquals(AskPlan(mobile, wifi), state)
        assertEquals("Replace Home Wi-Fi with LTE fast?", ask.formatText(state, NetworkType.MOBILE))

        // the running entry already fits the network, the mode is off, or the entry is unknown
        assertSame(IdleState.INSTANCE, ask.resolve(wifi.linkKey, NetworkType.WIFI))
        assertSame(IdleState.INSTANCE, plan(GeoDataManager.OFF).resolve(wifi.linkKey, NetworkType.MOBILE))
        assertSame(IdleState.INSTANCE, ask.resolve("c".repeat(32), NetworkType.MOBILE))
        assertNull(ask.formatText(IdleState.INSTANCE, NetworkType.MOBILE))

        // other modes switch without a notification text
        val auto = plan(GeoDataManager.AUTO)
        val silent = auto.resolve(wifi.linkKey, NetworkType.MOBILE)
        assertEquals(SwitchToEntry(mobile, false), silent)
        assertNull(auto.formatText(silent, NetworkType.MOBILE))
    }

    @Test
    fun planJsonAndComparison() {
        val json = plan(GeoDataManager.ON).toJson()
        assertEquals(1, json.getInt("schema"))
        assertEquals("on", json.getString("mode"))
        assertEquals(mobile.linkKey, json.getJSONObject("targets").getString("mobile"))
        assertEquals("mobile", json.getJSONArray("entries").getJSONObject(1).getString("kind"))
        assertEquals("Switched to @name", json.getJSONObject("texts").getJSONObject("switched").getString("mobile"))
        assertTrue(plan(GeoDataManager.ON, 1).isSamePlan(plan(GeoDataManager.ON, 99)))
        assertFalse(plan(GeoDataManager.ON).isSamePlan(plan(GeoDataManager.ASK)))
        assertTrue(NetworkSwitchPlan.HEX32_PATTERN.matches(wifi.linkKey))
    }

    @Test
    fun serverNameTagsAndTexts() {
        assertEquals("Berlin 2" to NetworkType.MOBILE, TagParser.parseTag("Berlin [DODO:Mobile] 2"))
        assertEquals("Paris [dodo:lan]" to null, TagParser.parseTag("Paris [dodo:lan]"))
        assertEquals("Change", NetworkMessages.getText("en-US", "networkAskAction"))
        assertEquals(NetworkMessages.getText("en", "noNetwork"), NetworkMessages.getText("xx", "noNetwork"))
    }
}
