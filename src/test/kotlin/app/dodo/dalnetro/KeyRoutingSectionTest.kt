package app.dodo.dalnetro

import app.dodo.dalnetro.home.StoredHomeState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The routing a key brings, under its settings: the routing section, its geo files and its DNS. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class KeyRoutingSectionTest {

    // Only shown, never fetched (the routing import takes geo URLs of public hosts only)
    private val routing = JSONObject().put("Name", "Work rules").put("RemoteDNSType", "DoH")
        .put("RemoteDNSDomain", "https://127.0.0.1/dns-query").put("Geositeurl", "https://geo.example.com/geosite.dat")

    @Test
    fun keySettingsShowTheKeysRoutingAndGeoFiles() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val entry = JSONObject().put("id", "s1").put("user", JSONObject().put("username", "Work"))
            .put("androidRoutingInputV1", routing.toString()).put("links", JSONArray(listOf("vless://a@127.0.0.1:443#Oslo")))
        val screen = openKeySettings(activity, entry)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Routing" in texts && "Enable routing" in texts && "Work rules" in texts)
        assertTrue(texts.toString(), "GeoSite" in texts && "Not loaded yet" in texts && "https://geo.example.com/geosite.dat" in texts)
        assertTrue(texts.toString(), "Tunnel" in texts && "DoH" in texts && "https://127.0.0.1/dns-query" in texts)
    }

    @Test
    fun aKeyWithoutRoutingHasNoSectionAndOneWithoutGeoFilesUsesTheBuiltInData() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(StoredHomeState.routingDetails(context, JSONObject().put("id", "s1")))
        val details = StoredHomeState.routingDetails(context, JSONObject().put("androidRoutingInputV1", JSONObject().put("Name", "R").put("RemoteDNSIP", "127.0.0.1").toString()))!!
        assertEquals("R", details.profileName)
        assertEquals("127.0.0.1", details.remoteDnsIp)
        assertNull(details.geosite)
        assertEquals(listOf("R"), details.availableProfiles)
    }
}
