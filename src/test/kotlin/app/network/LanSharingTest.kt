package app.network

import app.storage.FlutterPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanSharingTest {

    @Test
    fun settingsPageValueIsReadBackForTheCore() {
        val prefs = FlutterPrefs(RuntimeEnvironment.getApplication(), 0)
        // nothing stored: sharing off on the default port
        val defaults = LanSharingParser.loadLanSharing(prefs)
        assertFalse(defaults.enabled)
        assertEquals(10808, defaults.port)

        // turning on password protection generates the user and an 8-character password
        val changed = defaults.withChanges(enabled = true, requiresPassword = true)
        assertEquals("dodo", changed.user)
        assertTrue(changed.password.matches(Regex("[A-Za-z0-9]{8}")))
        prefs.applyConfig {
            putString(
                "dodo.android.lan_sharing.v1",
                JSONObject().put("enabled", changed.enabled).put("port", 20808.0)
                    .put("requiresPassword", true).put("user", changed.user).put("password", changed.password).toString(),
            )
        }
        val loaded = LanSharingParser.loadLanSharing(prefs)
        assertEquals(changed.copy(port = 20808), loaded)

        // unreadable JSON falls back to the defaults
        prefs.applyConfig { putString("dodo.android.lan_sharing.v1", "{broken") }
        assertEquals(LanSharingSettings(), LanSharingParser.loadLanSharing(prefs))
    }

    @Test
    fun portAndCredentialRules() {
        assertEquals(1024, LanSharingParser.parsePort(1024))
        assertEquals(65535, LanSharingParser.parsePort(65535L))
        assertNull(LanSharingParser.parsePort(1023))
        assertNull(LanSharingParser.parsePort(65536))
        assertNull(LanSharingParser.parsePort(1080.5))
        assertNull(LanSharingParser.parsePort("1080"))
        assertNull(LanSharingParser.parsePort(true))
        assertEquals("user1", LanSharingParser.validCredential("user1"))
        assertNull(LanSharingParser.validCredential("abc"))
        assertNull(LanSharingParser.validCredential("a".repeat(33)))
        assertNull(LanSharingParser.validCredential("pass word"))
        assertEquals("LanSharing.Tunnel(port=10808, auth=password)", LanSharingTunnel("pw", 10808, "u").toString())
    }

    @Test
    fun lanAddressesArePrivateAndRanked() {
        assertEquals(0, LanAddressFinder.interfacePriority("wlan0"))
        assertEquals(1, LanAddressFinder.interfacePriority("wlan1"))
        assertEquals(2, LanAddressFinder.interfacePriority("eth0"))
        assertEquals(3, LanAddressFinder.interfacePriority("swlan0"))
        assertEquals(4, LanAddressFinder.interfacePriority("rndis0"))
        val sorted = listOf(InterfaceAddress("eth0", "10.0.0.2"), InterfaceAddress("ap0", "192.168.43.1"), InterfaceAddress("WLAN0", "192.168.1.5"))
            .sortedWith(PriorityComparator(0))
        assertEquals(listOf("WLAN0", "eth0", "ap0"), sorted.map { it.name })
        for (address in LanAddressFinder.findLanAddresses()) {
            assertTrue(address, address.startsWith("10.") || address.startsWith("192.168.") || address.matches(Regex("172\\.(1[6-9]|2[0-9]|3[01])\\..*")))
        }
    }
}
