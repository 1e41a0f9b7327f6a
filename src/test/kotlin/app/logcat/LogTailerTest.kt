package app.logcat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the logcat tail: cutoff, noise and unstamped lines, order, duplicates, line cap, redaction. */
@RunWith(RobolectricTestRunner::class)
class LogTailerTest {
    private val cutoff = 1_700_000_000_000L

    @Test
    fun keepsStampedLinesFromTheCutoffInTimeOrderWithoutDuplicates() {
        val text = listOf(
            "1700000002.000000  100  1 I A: third",
            "1699999999.999000  100  1 I A: before the cutoff",
            "1700000000.000000  100  1 I A: first",
            "no stamp at all",
            "1700000001.500000  100  1 D EGL_emulation: noise",
            "1700000001.000000  100  1 I A: second",
            "1700000001.000000  100  1 I A: second",
        ).joinToString("\n")
        assertEquals(
            listOf("1700000000.000000  100  1 I A: first", "1700000001.000000  100  1 I A: second", "1700000002.000000  100  1 I A: third"),
            LogTailer.lastLines(cutoff, text, 260).split("\n"))
        // only the newest lines are kept, and 0 asks for one line
        assertEquals("1700000002.000000  100  1 I A: third", LogTailer.lastLines(cutoff, text, 0))
    }

    @Test
    fun secretsAreMasked() {
        fun redact(message: String) = LogTailer.lastLines(cutoff, "1700000000.000000  1  1 I T: $message", 1).substringAfter("T: ")
        assertEquals("""config {"password":"<redacted>","port":443}""", redact("""config {"password":"hunter2","port":443}"""))
        assertEquals("token=<redacted> next", redact("token=abc123 next"))
        assertEquals("id <redacted-uuid>", redact("id 0B6F7A36-1111-2222-3333-444455556666"))
        assertEquals("mail <redacted-email>", redact("mail someone@example.org"))
        assertEquals("link <redacted-proxy-link>", redact("link trojan://pass@host:443#name"))
        assertEquals("get https://example.org:8443/<redacted>", redact("get https://example.org:8443/path?q=1"))
        assertEquals("<redacted-auth>", redact("Basic dXNlcjpwYXNz"))
    }
}
