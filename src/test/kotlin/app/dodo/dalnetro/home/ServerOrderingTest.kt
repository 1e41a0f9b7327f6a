package app.dodo.dalnetro.home

import app.subscription.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** The home list's server orders: provider, natural by name, by ping with the unmeasured last. */
class ServerOrderingTest {
    private fun server(name: String) = ServerItem("vless://$name", name, null, null, false)
    private val servers = listOf(server("Server 10"), server("Server 2"), server("alpha"), server("Server 1"))

    private fun names(order: JsonValue, latency: (ServerItem) -> Int? = { null }, excluded: (ServerItem) -> Boolean = { false }) =
        ServerOrdering.ordered(servers, order, latency, excluded).map { it.name }

    @Test
    fun providerKeepsTheOrderAndNameComparesNumbersByValue() {
        assertEquals(listOf("Server 10", "Server 2", "alpha", "Server 1"), names(JsonValue.PROVIDER))
        assertEquals(listOf("alpha", "Server 1", "Server 2", "Server 10"), names(JsonValue.NAME))
    }

    @Test
    fun pingPutsTheFastestFirstAndExcludedOrUnmeasuredLast() {
        val ms = mapOf("Server 10" to 40, "Server 2" to 0, "alpha" to 90, "Server 1" to 15)
        assertEquals(listOf("Server 1", "alpha", "Server 10", "Server 2"),
            names(JsonValue.PING, { ms[it.name] }, { it.name == "Server 10" }))
    }
}
