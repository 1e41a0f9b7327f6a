package app.routing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DnsConfigsTest {

    private fun rejects(source: Map<String, Any?>) {
        try {
            DnsConfigs.normalize(source)
            fail("accepted $source")
        } catch (e: InvalidArgumentException) {
            assertEquals("provider_dns_invalid", e.message)
        }
    }

    @Test
    fun simpleFieldsBuildRemoteAndDomesticServers() {
        val source = linkedMapOf<String, Any?>(
            "remotedns" to "9.9.9.9",
            "DomesticDNSType" to "dou",
            "DomesticDNSIP" to "77.88.8.8",
            "DirectSites" to listOf("domain:ru"),
            "FakeDNS" to " TRUE ",
        )
        val snapshot = DnsConfigs.buildConfig(source)!!
        @Suppress("UNCHECKED_CAST")
        val servers = (snapshot.map as Map<String, Any?>)["servers"] as List<Map<String, Any?>>
        assertEquals("9.9.9.9", servers[0]["address"])
        assertEquals("77.88.8.8", servers[1]["address"])
        assertEquals(listOf("domain:ru"), servers[1]["domains"])
        assertEquals(true, servers[1]["skipFallback"])
        assertEquals(setOf(1), snapshot.set)
        assertFalse(snapshot.enabled)
        assertTrue(snapshot.strict)
    }

    @Test
    fun fullDnsObjectKeepsServersAndMergesHosts() {
        val source = linkedMapOf<String, Any?>(
            "DNS" to linkedMapOf<String, Any?>(
                "servers" to listOf("1.1.1.1", linkedMapOf<String, Any?>("address" to "8.8.8.8", "port" to 53L)),
                "hosts" to linkedMapOf<String, Any?>("example.com" to "1.2.3.4"),
            ),
            "DnsHosts" to linkedMapOf<String, Any?>("full:api.example.com" to listOf("10.0.0.1", "::1")),
        )
        val snapshot = DnsConfigs.buildConfig(source)!!
        @Suppress("UNCHECKED_CAST")
        val dns = snapshot.map as Map<String, Any?>
        assertEquals(
            linkedMapOf("example.com" to "1.2.3.4", "full:api.example.com" to listOf("10.0.0.1", "::1")),
            dns["hosts"],
        )
        assertEquals(2, (dns["servers"] as List<*>).size)
        assertEquals(emptySet<Int>(), snapshot.set)
    }

    @Test
    fun hostsOnlyAndEmptyInput() {
        val snapshot = DnsConfigs.buildConfig(linkedMapOf("dnshosts" to mapOf("router.lan" to "192.168.1.1")))!!
        assertTrue(snapshot.enabled)
        assertFalse(snapshot.strict)
        assertNull(DnsConfigs.buildConfig(linkedMapOf("Name" to "x")))
    }

    @Test
    fun invalidDohUrlsAreRejected() {
        assertEquals("dns.google", DnsConfigs.parseDohUrl("https://dns.google/dns-query")!!.host)
        assertEquals(8443, DnsConfigs.parseDohUrl("https://[2606:4700::1111]:8443/dns-query")!!.port)
        assertNull(DnsConfigs.parseDohUrl("http://1.1.1.1/dns-query"))
        assertNull(DnsConfigs.parseDohUrl("https://user@1.1.1.1/dns-query"))
        assertNull(DnsConfigs.parseDohUrl("https://1.1.1.1/dns-query#frag"))
        assertNull(DnsConfigs.parseDohUrl("https://1.1.1.1/dns\u0001query"))
        rejects(mapOf("DNS" to mapOf("servers" to listOf("http://1.1.1.1/dns-query"))))
        rejects(mapOf("DNS" to mapOf("servers" to listOf("ftp://1.1.1.1/"))))
    }

    @Test
    fun validationRules() {
        // port only with an IP address and within 1..65535
        rejects(mapOf("DNS" to mapOf("servers" to listOf(mapOf("address" to "1.1.1.1", "port" to 70000L)))))
        // unknown keys, empty server lists, bad query strategy
        rejects(mapOf("DNS" to mapOf("servers" to listOf("1.1.1.1"), "cache" to true)))
        rejects(mapOf("DNS" to mapOf("servers" to emptyList<String>())))
        rejects(mapOf("DNS" to mapOf("servers" to listOf("1.1.1.1"), "queryStrategy" to "UseIPv5")))
        // full DNS object and simple fields together
        rejects(linkedMapOf("DNS" to mapOf("servers" to listOf("1.1.1.1")), "RemoteDNSIP" to "9.9.9.9"))
        // the same key twice in different case
        rejects(linkedMapOf("FakeDNS" to true, "fakedns" to false))
        rejects(mapOf("FakeDNS" to "False"))
        // a bare domain needs type DoU
        rejects(mapOf("RemoteDNSDomain" to "dns.example"))
        // conflicting hosts between DNS.hosts and DnsHosts
        rejects(
            linkedMapOf(
                "DNS" to mapOf("servers" to listOf("1.1.1.1"), "hosts" to mapOf("a.example" to "1.1.1.1")),
                "DnsHosts" to mapOf("a.example" to "2.2.2.2"),
            ),
        )
        rejects(mapOf("DnsHosts" to mapOf("geosite:ru" to "1.1.1.1")))
        rejects(mapOf("DnsHosts" to mapOf("a.example" to listOf("not-an-ip"))))
    }

    @Test
    fun addressChecks() {
        assertTrue(DnsConfigs.isIpAddress("::1"))
        assertTrue(DnsConfigs.isIpAddress("2001:db8::10.0.0.1"))
        assertTrue(DnsConfigs.isIpAddress("255.255.255.255"))
        assertFalse(DnsConfigs.isIpAddress("1::2::3"))
        assertFalse(DnsConfigs.isIpAddress("fe80::1%eth0"))
        assertFalse(DnsConfigs.isIpAddress("01.2.3.4"))
        assertFalse(DnsConfigs.isIpAddress("1.2.3.256"))
        assertTrue(DnsConfigs.isValidDomain("a-b.example."))
        assertFalse(DnsConfigs.isValidDomain("-a.example"))
        assertFalse(DnsConfigs.isValidDomain("a..b"))
    }
}
