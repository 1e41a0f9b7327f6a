package app.dodo.dalnetro.home

import app.network.NetworkType
import app.subscription.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rule that picks which servers of a subscription the home list shows for the current network. */
class SubscriptionItemTest {

    private fun item(vararg servers: ServerItem) = SubscriptionItem(
        "s", "Sub", null, null, null, null, servers.toList(), false, null, "", null, null, null, null, null,
        emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    private val wifiOnly = ServerItem("vless://a", "A", null, NetworkType.WIFI, false)
    private val anyNetwork = ServerItem("vless://b", "B", null, null, false)
    private val mobileOnly = ServerItem("vless://c", "C", null, NetworkType.MOBILE, false)
    private val service = ServerItem("vless://s", "Service", null, null, true)

    @Test
    fun serversBoundToAnotherNetworkAndServiceServersAreHidden() {
        val sub = item(wifiOnly, anyNetwork, mobileOnly, service)
        assertEquals(setOf("vless://c"), sub.getUnmatchedNames(NetworkType.WIFI))
        assertEquals(listOf(wifiOnly, anyNetwork), sub.getVisibleServers(NetworkType.WIFI))
        assertEquals(listOf(anyNetwork, mobileOnly), sub.getVisibleServers(NetworkType.MOBILE))
    }

    @Test
    fun unknownNetworkOrNoMatchKeepsEveryServer() {
        assertEquals(listOf(wifiOnly, anyNetwork, mobileOnly), item(wifiOnly, anyNetwork, mobileOnly, service).getVisibleServers(null))
        // When no server fits the network at all, none counts as unmatched and all stay.
        val onlyMobile = item(mobileOnly)
        assertEquals(emptySet<String>(), onlyMobile.getUnmatchedNames(NetworkType.WIFI))
        assertEquals(listOf(mobileOnly), onlyMobile.getVisibleServers(NetworkType.WIFI))
    }
}
