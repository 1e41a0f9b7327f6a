package app.diagnostics

import org.junit.Assert.assertEquals
import org.junit.Test

/** The logs page texts: the requested language, English for an unknown code, the key for an unknown key. */
class DiagnosticStringsTest {
    @Test
    fun lookupFallsBackToEnglishThenToTheKey() {
        assertEquals("Скопировать логи", DiagnosticStrings.getString("diagnostic_logs_copy", "ru"))
        assertEquals("Copy logs", DiagnosticStrings.getString("diagnostic_logs_copy", "ru-RU"))
        assertEquals("no_such_key", DiagnosticStrings.getString("no_such_key", "ru"))
    }
}
