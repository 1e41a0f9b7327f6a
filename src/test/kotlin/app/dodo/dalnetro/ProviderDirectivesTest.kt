package app.dodo.dalnetro

import app.subscription.ProviderUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The provider's directives under a key's settings pass ProviderUtils' whitelist. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ProviderDirectivesTest {

    @Test
    fun keySettingsShowOnlyAllowedDirectives() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val directives = JSONObject().put("sort-order", "ping").put("x-dodo-network-switch", "ask")
            .put("made-up-key", "shown-if-not-filtered").put("show-settings", "1")
        val entry = JSONObject().put("id", "s1").put("user", JSONObject().put("username", "Work"))
            .put("links", JSONArray(listOf("vless://0b6f8c7e-3a1d-4b5e-9c2f-1a2b3c4d5e6f@127.0.0.1:443?type=tcp#Oslo")))
            .put("dodoProviderDirectivesV1", directives)
        val screen = openKeySettings(activity, entry)
        val texts = screen.texts()
        assertTrue(texts.toString(), "sort-order" in texts && "ping" in texts && "x-dodo-network-switch" in texts)
        assertFalse(texts.toString(), "made-up-key" in texts || "shown-if-not-filtered" in texts)
    }

    @Test
    fun allowedMapKeepsListedStringValuesUpTo500Chars() {
        val raw = mapOf("sub-info-text" to "a".repeat(500), "sub-info-color" to "b".repeat(501),
            "ping-type" to 3, "unknown" to "x", "hide-url" to "1")
        assertEquals(mapOf("sub-info-text" to "a".repeat(500), "hide-url" to "1"), ProviderUtils.toAllowedMap(raw))
        assertEquals(emptyMap<String, String>(), ProviderUtils.toAllowedMap("not a map"))
    }
}
