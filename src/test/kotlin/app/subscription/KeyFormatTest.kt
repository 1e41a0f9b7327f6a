package app.subscription

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The key rules the provider binding of an import rests on (SubscriptionClient.load). */
class KeyFormatTest {
    @Test
    fun aHostKeyIsTheLowercasedHostOfAnHttpsUrlWithoutUserInfo() {
        assertEquals("sub.example.org", KeyFormat.hostKey("https://Sub.Example.org:8443/s?x=1"))
        assertNull(KeyFormat.hostKey("http://sub.example.org/s"))
        assertNull(KeyFormat.hostKey("https://user@sub.example.org/s"))
        assertNull(KeyFormat.hostKey(null))
    }

    @Test
    fun providerIdsAreLowercaseUuidsAndConnectorIdsBareLowercaseHosts() {
        assertTrue(KeyFormat.isProviderId("3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f"))
        assertFalse(KeyFormat.isProviderId("3F1C2D4E-5A6B-4C7D-8E9F-0A1B2C3D4E5F"))
        assertFalse(KeyFormat.isProviderId("0123456789abcdef"))
        assertEquals("3f1c2d4e-5a6b-4c7d-8e9f-0a1b2c3d4e5f", KeyFormat.normalizeProviderId(" 3F1C2D4E-5A6B-4C7D-8E9F-0A1B2C3D4E5F "))
        assertTrue(KeyFormat.isConnectorId("sub.example.org"))
        assertFalse(KeyFormat.isConnectorId("Sub.example.org"))
        assertFalse(KeyFormat.isConnectorId("sub.example.org:8443"))
        assertFalse(KeyFormat.isConnectorId(null))
    }
}
