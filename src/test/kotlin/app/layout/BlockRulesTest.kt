package app.layout

import app.subscription.ConfigSource
import app.subscription.DeviceId
import app.subscription.HostConfig
import app.subscription.decodeCachedSubscription
import app.subscription.sha256Hex
import app.subscription.SubscriptionProfile
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import subscription.SubscriptionInfo

class BlockRulesTest {
    private fun list(vararg rules: String) = """{"schemaVersion":1,"revision":1,"rules":[${rules.joinToString(",")}]}"""
    private fun rule(id: String, domain: String, subdomains: Boolean, provider: String? = null) =
        """{"id":"$id","mode":"all","match":{"providerIds":[${provider?.let { "\"" + BlockRules.digestKey("provider", it) + "\"" } ?: ""}],
        "domains":[{"digest":"${BlockRules.digestKey("domain", domain)}","subdomains":$subdomains}]},"messages":{"en":"m-$id","ru":"р-$id"}}"""

    private fun identity(url: String, fallbackProvider: String? = null) = BlockRules.buildIdentity(
        SubscriptionProfile(id = "1", user = SubscriptionInfo(), links = emptyList(), subscriptionUrl = url,
            subscriptionFallbacks = fallbackProvider?.let { listOf(ConfigSource("https://other.example/x", it, "d")) } ?: emptyList()))

    @Test
    fun domainRulesMatchTheHostAndOnlyWithSubdomainsItsParents() {
        val exact = BlockRules.parseRules(list(rule("a", "example.com", false)).toByteArray())!!
        val wide = BlockRules.parseRules(list(rule("b", "example.com", true)).toByteArray())!!
        val modes = setOf(RuleMode.ALL)
        assertEquals("a", BlockRules.matchRule(identity("https://Example.COM./s"), exact, modes)?.id)
        assertNull(BlockRules.matchRule(identity("https://sub.example.com/s"), exact, modes))
        assertEquals("b", BlockRules.matchRule(identity("https://sub.example.com/s"), wide, modes)?.id)
        assertNull(BlockRules.matchRule(identity("https://example.org/s"), wide, modes))
        // a provider id of a fallback matches by its digest
        val byProvider = BlockRules.parseRules(list(rule("c", "none.example", false, "prov-1")).toByteArray())!!
        assertEquals("c", BlockRules.matchRule(identity("https://x.example/s", "prov-1"), byProvider, modes)?.id)
    }

    @Test
    fun aStoredSubscriptionIsIdentifiedByItsScopeAndMovedHosts() {
        val url = "https://sub.example.net/s"
        val stored = SubscriptionProfile(id = "7", user = SubscriptionInfo(), links = emptyList(), subscriptionUrl = url,
            providerLink = DeviceId("prov-9", "sub.example.net", sha256Hex(url), false),
            subscriptionMove = HostConfig(null, listOf("Old.Example.org."), emptyList(), emptyMap())).toJson()
        val identity = BlockRules.buildIdentity(stored.decodeCachedSubscription())
        assertEquals(setOf("prov-9"), identity.providerKeywords)
        assertEquals(setOf("sub.example.net", "old.example.org"), identity.providerDomains)
    }

    @Test
    fun malformedListsAreRejectedAndUnknownModesSkipped() {
        assertNull(BlockRules.parseRules(list(rule("a", "x.example", true), rule("a", "y.example", true)).toByteArray()))
        assertNull(BlockRules.parseRules("""{"schemaVersion":2,"revision":1,"rules":[]}""".toByteArray()))
        assertNull(BlockRules.parseRules((list() + " x").toByteArray()))
        val skipped = BlockRules.parseRules(list(rule("a", "x.example", true).replace("\"all\"", "\"later\"")).toByteArray())!!
        assertEquals(0, skipped.rules.size)
    }

    @Test
    fun messagesFallBackToEnglishThenTheGivenText() {
        val r = BlockRules.parseRules(list(rule("a", "x.example", true)).toByteArray())!!.rules.single()
        assertEquals("р-a", BlockRules.localizedMessage(r, "ru-RU", null))
        assertEquals("m-a", BlockRules.localizedMessage(r, "fa", null))
        val bare = Rule("z", RuleMode.ALL, LinkedHashSet(), LinkedHashMap(), LinkedHashMap())
        assertEquals("Own text", BlockRules.localizedMessage(bare, "en", "Own text"))
        assertEquals("This service is not supported in DoDo.", BlockRules.localizedMessage(bare, "en", "serviceBlocked"))
    }

    @Test
    fun theCacheKeepsAnUpdatedListInItsFileAndANotModifiedAnswerKeepsTheList() {
        val file = File(Files.createTempDirectory("blocks").toFile(), "provider-blocks-v1.json")
        val cache = Cache(NotificationInbox(file))
        val heard = ArrayList<BlockList>()
        cache.listeners.add { heard.add(it) }
        val body = list(rule("a", "x.example", true))
        cache.update(RuleRecord(BlockRules.parseRules(body.toByteArray())!!, body, "\"e1\""))
        assertEquals(1, heard.size)
        cache.update(SimpleRule.SECONDARY)
        cache.update(SimpleRule.PRIMARY)
        val reread = Cache(NotificationInbox(file))
        assertEquals(cache.state, reread.state)
        assertNotNull(reread.state.rules.singleOrNull())
        assertEquals(false, reread.isExpired(60_000L))
        assertEquals(1, heard.size)
    }
}
