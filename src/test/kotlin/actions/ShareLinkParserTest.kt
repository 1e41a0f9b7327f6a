package actions

import app.subscription.ErrorCode
import app.subscription.LoadFailedResult
import app.subscription.MessageError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How pasted text is classified and which import failures read as "no servers" or "empty". */
class ShareLinkParserTest {
    @Test
    fun pastedTextIsSortedByKind() {
        assertEquals(ConfigSource.PROTECTED, ShareLinkParser.detectType("  DodoApp://crypt1/abc"))
        assertEquals(ConfigSource.SUBSCRIPTION, ShareLinkParser.detectType("https://sub.example/x"))
        assertEquals(ConfigSource.JSON, ShareLinkParser.detectType("{\"outbounds\":[]}"))
        assertEquals(ConfigSource.SERVER, ShareLinkParser.detectType("vless://id@h:443#a"))
        assertEquals(ConfigSource.LIST, ShareLinkParser.detectType("vless://id@h:443#a\ntrojan://p@h:443#b"))
        // "xvless://" is the tail of a longer word and does not count.
        assertEquals(ConfigSource.UNKNOWN, ShareLinkParser.detectType("xvless://id@h:443"))
        assertEquals(ConfigSource.LIST, ShareLinkParser.detectType("dmxlc3M6Ly9pZEBoOjQ0MyNhCg=="))
        assertEquals(ConfigSource.UNKNOWN, ShareLinkParser.detectType("dmxlc3M6Ly9p ZEBoOjQ0MyNh"))
    }

    @Test
    fun failuresMapToTroubleKeys() {
        val invalid = LoadFailedResult(ErrorCode.INVALID_URL, null, false, null, false)
        assertEquals("troubleNoServers", ShareLinkParser.troubleKey(LoadFailedResult(ErrorCode.INVALID_URL, null, false, null, true), "https://a.example"))
        assertEquals("troubleNoServers", ShareLinkParser.troubleKey(invalid, "hello"))
        assertNull(ShareLinkParser.troubleKey(invalid, "https://a.example"))
        assertEquals("troubleEmpty", ShareLinkParser.troubleKey(MessageError("Empty or oversized input"), ""))
        assertNull(ShareLinkParser.troubleKey(MessageError("other"), ""))
    }
}
