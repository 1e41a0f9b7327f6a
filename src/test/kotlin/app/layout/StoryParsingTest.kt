package app.layout

import app.subscription.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The checks a provider's story feed passes before the stories ring shows it (DataParsers). */
class StoryParsingTest {
    private val now = DateTimeUtil.parseIsoDateTime("2026-03-01T12:00:00Z")!!.toEpochMillis()

    private fun story(media: Map<String, Any?>, expires: String = "2026-03-02T12:00:00Z") = mapOf(
        "id" to "spring-sale", "revision" to 3L, "title" to "Spring", "caption" to "New servers",
        "publishedAt" to "2026-03-01T10:00:00Z", "expiresAt" to expires, "media" to media,
    )

    private val jpeg = mapOf("kind" to "image", "contentType" to "image/jpeg", "bytes" to 20L, "width" to 2L, "height" to 1L)

    private fun code(block: () -> Unit): String = try { block(); fail("accepted"); "" } catch (e: ProviderException) { e.code }

    @Test
    fun storyWithImageIsParsed() {
        val parsed = DataParsers.parseStory(now, story(jpeg))
        assertEquals("spring-sale", parsed.id)
        assertEquals(StoryMedia("image", "image/jpeg", 20, 2, 1), parsed.media)
    }

    @Test
    fun expiredOrBadStoriesAndMediaAreRefused() {
        assertEquals("provider_invalid_story", code { DataParsers.parseStory(now, story(jpeg, expires = "2026-03-01T11:00:00Z")) })
        // Keys the feed format does not have refuse the story
        code { DataParsers.parseStory(now, story(jpeg) + ("extra" to 1L)) }
        // An image with a duration, and a video over 30 seconds
        assertEquals("provider_invalid_media", code { DataParsers.parseStory(now, story(jpeg + ("durationSeconds" to 1.0))) })
        val video = mapOf("kind" to "video", "contentType" to "video/mp4", "bytes" to 100L, "width" to 10L, "height" to 10L, "durationSeconds" to 31L)
        assertEquals("provider_invalid_media", code { DataParsers.parseStory(now, story(video)) })
    }

    @Test
    fun brandingNeedsANameAndHttpsAddresses() {
        assertEquals("Dodo Net", DataParsers.parseBranding(mapOf("displayName" to "Dodo Net", "logoUrl" to "https://cdn.example/logo.png")).displayName)
        assertEquals("provider_invalid_branding", code { DataParsers.parseBranding(mapOf("displayName" to "Dodo", "logoUrl" to "http://cdn.example/logo.png")) })
        assertEquals("provider_invalid_branding", code { DataParsers.parseBranding(mapOf("displayName" to "Dodo", "accentColor" to "red")) })
    }

    @Test
    fun downloadedMediaMustMatchTheDeclaredSize() {
        // SOI, an SOF0 segment giving height 1 and width 2, EOI: 20 bytes
        val bytes = byteArrayOf(
            0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xC0.toByte(), 0, 11, 8, 0, 1, 0, 2, 1, 1, 0x11, 0, 0, 0, 0,
            0xFF.toByte(), 0xD9.toByte(),
        )
        val media = StoryMedia("image", "image/jpeg", 20, 2, 1)
        assertTrue(DataParsers.isValidMediaBytes(bytes, media))
        assertFalse(DataParsers.isValidMediaBytes(bytes, media.copy(width = 3)))
        assertFalse(DataParsers.isValidMediaBytes(bytes.copyOf(19), media))
        val mp4 = ByteArray(16).also { "ftyp".toByteArray().copyInto(it, 4) }
        assertTrue(DataParsers.isValidMediaBytes(mp4, StoryMedia("video", "video/mp4", 16, 10, 10)))
    }
}
