package app.layout

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLayoutParserTest {

    private fun document(home: String, tabs: String = """{"servers":false}""", theme: String = """{"accent":"#0a84ff","secondary":"#30d158","background":"ocean","shape":"round"}""") = """
        {"schemaVersion":"dodo-provider-app-layout/v1","providerId":"Prov","version":3,
         "layout":{"schemaVersion":"dodo-provider-app-layout/v1","theme":$theme,"tabs":$tabs,"links":{},"home":$home}}
    """.trimIndent().toByteArray()

    private val now = Instant.parse("2026-01-01T00:00:00.000Z").toEpochMilli()

    @Test
    fun aValidLayoutGivesItsThemeAndShownBlocks() {
        val locale = LocaleSettings(now, "en")
        val response = AppLayoutParser.parseLayout(document("""[
            {"type":"header","showName":true},
            {"type":"connect","style":"round","size":"medium"},
            {"type":"servers"},
            {"type":"announcement","text":"Soon","tone":"info","startsAt":"2030-01-01T00:00:00.000Z"},
            {"type":"status","hidden":true}
        ]"""), "prov", locale)
        // the provider id is matched without case; the response carries the caller's
        assertEquals("prov", response.providerId)
        assertEquals(3, response.version)
        assertEquals(ThemePreset.OCEAN, response.layout.background)
        assertEquals(CornerStyle.ROUND, response.layout.shape)
        // the hidden and the not yet started blocks are left out
        assertEquals(listOf("header", "connect", "servers"), response.layout.home.map { it.type })
        val connect = response.layout.home[1] as ConnectSection
        assertEquals(ConnectStyle.ROUND, connect.options.style)
        // the round style shows its caption by default
        assertTrue(connect.options.caption)
        // the announcement's start is the next change of the layout
        assertEquals(Instant.parse("2030-01-01T00:00:00.000Z").toEpochMilli(), response.nextChange)
    }

    @Test
    fun brokenLayoutsAreRejected() {
        val locale = LocaleSettings(now, "en")
        // no connect block
        assertThrows(InvalidLayoutException::class.java) {
            AppLayoutParser.parseLayout(document("""[{"type":"servers"}]"""), "prov", locale)
        }
        // another provider's layout
        assertThrows(InvalidLayoutException::class.java) {
            AppLayoutParser.parseLayout(document("""[{"type":"connect","style":"round","size":"small"},{"type":"servers"}]"""), "other", locale)
        }
        // an upper-case colour
        assertThrows(InvalidLayoutException::class.java) {
            AppLayoutParser.parseLayout(document("""[{"type":"connect","style":"round","size":"small"},{"type":"servers"}]""",
                theme = """{"accent":"#0A84FF","secondary":"#30d158","background":"ocean","shape":"round"}"""), "prov", locale)
        }
        // servers on the home while the servers tab holds them
        assertThrows(InvalidLayoutException::class.java) {
            AppLayoutParser.parseLayout(document("""[{"type":"connect","style":"round","size":"small"},{"type":"servers"}]""",
                tabs = """{"servers":true}"""), "prov", locale)
        }
        assertThrows(InvalidLayoutException::class.java) { AppLayoutParser.parseLayout(ByteArray(0), "prov", locale) }
    }

    @Test
    fun theServersTabWithoutBlocksGetsTheServersList() {
        val response = AppLayoutParser.parseLayout(document("""[{"type":"connect","style":"round","size":"large"}]""",
            tabs = """{"servers":true}"""), "prov", LocaleSettings(now, "de"))
        assertEquals(listOf("servers"), response.layout.serversBlocks.map { it.type })
        assertNull(response.nextChange)
    }
}
