package app.subscription

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules by which a subscription answer's headers become the stored provider directives. */
class ProviderUtilsTest {
    @Test
    fun onlyAllowedHeadersAreKeptAndThePrefixedFormWins() {
        val directives = ProviderUtils.parseHeaders(linkedMapOf(
            "DodoApp-X-Dodo-Network-Switch" to "off",
            "x-dodo-network-switch" to "on",
            "X-Dodo-Network-Switch-Delay" to " 5 ",
            "sub-info-text" to "base64:SGVsbG8",
            "expiry-banner-text" to "base64:@@@",
            "change-user-agent" to "Agent\u00e9",
            "content-type" to "text/plain",
            "ping-result" to "",
        ))
        assertEquals(linkedMapOf("x-dodo-network-switch" to "off", "x-dodo-network-switch-delay" to "5", "sub-info-text" to "Hello"), directives)
    }
}
