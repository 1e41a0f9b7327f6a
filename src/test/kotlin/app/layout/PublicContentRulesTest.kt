package app.layout

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checks a provider's story feed and its URLs pass before the stories are shown. */
@RunWith(RobolectricTestRunner::class)
class PublicContentRulesTest {
    private val now = Instant.ofEpochSecond(1_800_000_000L)

    private fun feed(providerId: String = "p1", lifetime: Long = 600, storyEnds: Long = 3600) =
        """{"schemaVersion":"dodo-provider-public-content/v1","mode":"public-domain-v1","providerId":"$providerId",
        "host":"sub.example.org","branding":{"displayName":"Nimbus Net"},"generatedAt":"$now","expiresAt":"${now.plusSeconds(lifetime)}",
        "stories":[{"id":"n1","revision":1,"title":"Hi","caption":"New","publishedAt":"${now.minusSeconds(60)}",
        "expiresAt":"${now.plusSeconds(storyEnds)}","media":{"kind":"image","contentType":"image/jpeg","bytes":9,"width":1,"height":1}}]}""".toByteArray()

    private fun reason(block: () -> Unit): String? = try {
        block(); null
    } catch (e: PublicContentException) {
        e.code
    }

    @Test
    fun aFeedMustEchoTheProviderAndKeepItsTimeWindow() {
        val entry = PublicContentClient.parseContent(feed(), "p1", "sub.example.org", now.toEpochMilli())
        assertEquals(listOf("n1:1"), entry.stories.map { PatternState.of(it).key })
        // another provider's feed, a lifetime over 900 s, a story ending before the feed does
        assertEquals("invalid_response", reason { PublicContentClient.parseContent(feed("p2"), "p1", "sub.example.org", now.toEpochMilli()) })
        assertEquals("invalid_response", reason { PublicContentClient.parseContent(feed(lifetime = 901), "p1", "sub.example.org", now.toEpochMilli()) })
        assertEquals("invalid_response", reason { PublicContentClient.parseContent(feed(storyEnds = 300), "p1", "sub.example.org", now.toEpochMilli()) })
    }

    @Test
    fun contentUrlsNeedAnAllowedHttpsOriginAndGoToTheSetting() {
        val origins = listOf("https://api.example.org", "http://plain.example.org")
        System.setProperty("dodo.provider_content.url", "http://127.0.0.1:7")
        try {
            assertEquals("http://127.0.0.1:7/api/provider-content/v1/providers/p1/hosts/sub.example.org/stories/n1/revisions/3/media",
                PublicContentClient.buildContentUrl("p1", "sub.example.org", "n1", 3L, origins[0], origins))
            assertEquals("invalid_input", reason { PublicContentClient.buildContentUrl("p1", "sub.example.org", null, null, origins[1], origins) })
            assertEquals("invalid_input", reason { PublicContentClient.buildContentUrl("p1", "Sub.Example.org", null, null, origins[0], origins) })
            assertEquals("invalid_input", reason { PublicContentClient.buildContentUrl("p1", "sub.example.org", "n1", null, origins[0], origins) })
        } finally {
            System.clearProperty("dodo.provider_content.url")
        }
        assertTrue(PublicContentClient.isValidHost("sub.example.org") && !PublicContentClient.isValidHost("a.org:443"))
    }

    @Test
    fun onlyAStoryTheFeedStillListsIsMarkedViewed() {
        val prefs = HashMap<String, String?>()
        val kv = object : KeyValueStore {
            override fun put(str: String, str2: String?) { prefs[str] = str2 }
            override fun get(str: String): String? = prefs[str]
        }
        val store = CacheStore(kv, PublicContentClient, { emptyList() }, {}, {}, { emptyList() }, { java.io.File("unused") })
        val gone = PublicContentClient.parseContent(feed(), "p1", "sub.example.org", now.toEpochMilli()).stories.map { PatternState.of(it) }.single()
        // no feed is stored for the subscription, so the mark is not written
        kotlinx.coroutines.runBlocking { app.dodo.dalnetro.home.markStoryViewed(store, "s1", gone) }
        assertEquals(false, store.isSeen("s1", gone))
        assertEquals(null, prefs[CacheStore.VIEWED_KEY])
    }
}
