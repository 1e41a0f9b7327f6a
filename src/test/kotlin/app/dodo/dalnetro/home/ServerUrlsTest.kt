package app.dodo.dalnetro.home

import app.network.NetworkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The name home shows for a selected link that no subscription lists, and the network tag of a link. */
@RunWith(RobolectricTestRunner::class)
class ServerUrlsTest {

    @Test
    fun nameComesFromTheDecodedFragmentWithoutTagAndSizeSuffix() {
        assertEquals("My Server", hostFromLink("vless://u@host.example:443#My%20Server%20%5Bdodo%3Awifi%5D%20-%2012,5%20MB"))
        assertEquals("Plus Name", hostFromLink("vless://u@host.example:443#Plus+Name"))
    }

    @Test
    fun withoutFragmentTheHostOrTheLinkIsShown() {
        assertEquals("host.example", hostFromLink("vless://u@host.example:443"))
        assertEquals("host.example", hostFromLink("vless://u@host.example:443#"))
        assertEquals("no-scheme", hostFromLink("no-scheme"))
    }

    @Test
    fun vmessLinkIsNamedByItsPsName() {
        val json = "{\"v\":\"2\",\"ps\":\"Paris\",\"add\":\"127.0.0.1\",\"port\":\"443\",\"id\":\"a3482e88-686a-4a58-8126-99c9df64b7bf\"}"
        assertEquals("Paris", hostFromLink("vmess://" + java.util.Base64.getEncoder().encodeToString(json.toByteArray())))
    }

    @Test
    fun tagInTheFragmentLimitsTheServerToANetwork() {
        assertEquals(NetworkType.MOBILE, ServerUrls.parseLink("vless://h#Name%20%5Bdodo%3Amobile%5D"))
        assertEquals(NetworkType.WIFI, ServerUrls.parseLink("vless://h#[DODO:WIFI] Name"))
        assertNull(ServerUrls.parseLink("vless://h#Name"))
        assertNull(ServerUrls.parseLink("vless://h"))
    }
}
