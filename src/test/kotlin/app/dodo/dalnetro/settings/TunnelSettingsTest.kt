package app.dodo.dalnetro.settings

import app.network.DnsAddressFamily
import app.network.TunnelSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TunnelSettingsTest {
    @Test
    fun storedJsonReadsBackAndBadValuesFallBackToDefaults() {
        val s = TunnelSettings(1420, DnsAddressFamily.IPV6)
        assertEquals("""{"mtu":1420,"ipPreference":"ipv6"}""", s.toJson())
        assertEquals(s, TunnelSettings.fromJson(s.toJson()))
        assertEquals(TunnelSettings(), TunnelSettings.fromJson(TunnelSettings().toJson()))
        // an MTU out of range and an unknown family read as the defaults; so does no value
        assertEquals(TunnelSettings(null, DnsAddressFamily.CONFIGURATION), TunnelSettings.fromJson("""{"mtu":9000,"ipPreference":"x"}"""))
        assertEquals(TunnelSettings(), TunnelSettings.fromJson(null))
        assertEquals(TunnelSettings(), TunnelSettings.fromJson("not json"))
    }

    @Test
    fun mtuRange() {
        assertTrue(TunnelSettings.isValidMtu(1280))
        assertTrue(TunnelSettings.isValidMtu(1500))
        assertFalse(TunnelSettings.isValidMtu(1279))
        assertFalse(TunnelSettings.isValidMtu(1501))
        assertTrue(TunnelSettings.MTU_PRESETS.all { TunnelSettings.isValidMtu(it) })
    }
}
