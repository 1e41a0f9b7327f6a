package app.subscription

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubscriptionParserTest {
    @Test
    fun headersGiveTitleTrafficExpiryAndSupport() {
        val title = "base64:" + Base64.getEncoder().encodeToString("Мой VPN".toByteArray())
        val info = SubscriptionParser.mergeResults(
            "vless://u@a.example:443#A\n",
            mapOf(
                "Profile-Title" to title,
                "subscription-userinfo" to "upload=100; download=200; total=1000; expire=1893456000",
                "profile-update-interval" to "12",
                "support-url" to "https://t.me/support_bot",
            ),
        )
        assertEquals("Мой VPN", info.title)
        assertEquals("1893456000", info.userInfo["expiresAt"])
        assertEquals("300", info.userInfo["traffic_used"])
        assertEquals("1000", info.userInfo["total"])
        assertEquals(12, info.updateIntervalHours)
        assertEquals("https://t.me/support_bot", info.supportUrl)
    }

    @Test
    fun outOfRangeIntervalAndBadBase64AreDropped() {
        val info = SubscriptionParser.mergeResults("", mapOf("profile-update-interval" to "999", "profile-title" to "base64:%%%"))
        assertNull(info.updateIntervalHours)
        assertNull(info.title)
    }
}
