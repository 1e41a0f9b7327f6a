package app.subscription

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkExtractorTest {
    private val vless = "vless://11111111-2222-3333-4444-555555555555@a.example:443?security=tls#A"
    private val trojan = "trojan://secret@b.example:443#B"

    @Test
    fun base64AndPlainListsGiveTheirLinks() {
        val plain = "$vless\n$trojan\n"
        assertEquals(listOf(vless, trojan), LinkExtractor.parseBody(plain).directLinks)
        val encoded = Base64.getEncoder().encodeToString(plain.toByteArray())
        val parsed = LinkExtractor.parseBody(encoded)
        assertEquals(listOf(vless, trojan), parsed.directLinks)
        assertFalse(parsed.mixLinks)
    }

    @Test
    fun jsonOutboundBecomesAShareLink() {
        val json = """{"outbounds":[{"protocol":"trojan","tag":"T1","settings":{"servers":[{"address":"c.example","port":443,"password":"pw"}]}}]}"""
        val links = LinkExtractor.parseBody(json).directLinks
        assertEquals(1, links.size)
        assertTrue(links[0], links[0].startsWith("trojan://pw@c.example:443"))
    }

    @Test
    fun bodyWithoutLinksGivesNone() {
        assertTrue(LinkExtractor.parseBody("<html><body>nothing here</body></html>").directLinks.isEmpty())
    }
}
