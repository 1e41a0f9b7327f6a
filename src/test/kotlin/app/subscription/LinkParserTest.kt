package app.subscription

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkParserTest {
    private val vless = "vless://11111111-2222-3333-4444-555555555555@example.com:443?security=tls&type=tcp#My%20Server"

    @Test
    fun pastedProseYieldsTheShareLink() {
        assertEquals(vless, LinkParser.normalize("  \"Here is your key: $vless\"  "))
        assertTrue(LinkParser.isProxyLink(LinkParser.normalize(vless)))
    }

    @Test
    fun addPrefixesAndImportWrappersAreUnwrapped() {
        assertEquals("https://127.0.0.1:8080/sub/42", LinkParser.resolveLink("dodoapp://add?url=https%3A%2F%2F127.0.0.1%3A8080%2Fsub%2F42"))
        assertEquals("https://127.0.0.1/sub", LinkParser.resolveLink("dodo://add/https://127.0.0.1/sub"))
        val nested = "dodoapp://import?url=" + java.net.URLEncoder.encode(vless, "UTF-8")
        assertEquals(vless, LinkParser.resolveLink(nested))
        // A bare host gets the https scheme.
        assertEquals("https://example.com/sub", LinkParser.resolveLink("example.com/sub"))
        // Protected links are kept whole.
        assertEquals("dodoapp://crypt1/abc", LinkParser.normalize("dodoapp://crypt1/abc"))
        assertTrue(LinkParser.isCryptLink("dodoapp://crypt1/abc"))
    }

    @Test
    fun invalidInputResolvesToNull() {
        assertNull(LinkParser.resolveLink("dodoapp://add/ftp://x"))
        assertNull(LinkParser.resolveLink(""))
        // Two targets in one import link are refused.
        assertNull(LinkParser.resolveLink("https://127.0.0.1/import?url=a#link=b"))
        assertNull(LinkParser.resolveLink("vless%3A%2F%2Fx"))
    }

    @Test
    fun pasteWithSeveralLinksSplitsIntoEach() {
        val trojan = "trojan://pw@host.example:443#T"
        val links = LinkParser.parseLinks("$vless\n$trojan\nhttps://127.0.0.1/sub")
        assertEquals(listOf(vless, trojan, "https://127.0.0.1/sub"), links)
        assertFalse(LinkParser.isSupportedLink("hello"))
        assertTrue(LinkParser.isWireGuardConfig("[Interface]\nPrivateKey = abc\n"))
        assertTrue(LinkParser.isAppLink("dodoapp://crypt1/x"))
        assertFalse(LinkParser.isAppLink("https://127.0.0.1/sub"))
        assertTrue(LinkParser.isSubscriptionUrl("dodoapp://import-sub?url=https%3A%2F%2F127.0.0.1%2Fsub"))
        assertFalse(LinkParser.isSubscriptionUrl("https://127.0.0.1/sub"))
        assertTrue(LinkParser.isKnownHost("https://bot.example/start"))
        assertFalse(LinkParser.isKnownHost("https://127.0.0.1/sub"))
    }
}
