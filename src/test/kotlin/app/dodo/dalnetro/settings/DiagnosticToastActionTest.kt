package app.dodo.dalnetro.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The logs page's rules: the switch's toast follows the outcome. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticToastActionTest {
    @Test
    fun toggleToastFollowsTheOutcome() {
        val messages = mutableListOf<String>()
        DiagnosticToastAction({ messages += it }, "en", true, true).invoke()
        DiagnosticToastAction({ messages += it }, "en", true, false).invoke()
        DiagnosticToastAction({ messages += it }, "en", false, true).invoke()
        assertEquals(listOf("Diagnostic logs enabled", "Diagnostic logs disabled", "Could not complete the log action. Please try again."), messages)
    }
}
