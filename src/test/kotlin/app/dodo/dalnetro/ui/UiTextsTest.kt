package app.dodo.dalnetro.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The lookups of the logs/reporting pages and the root's reset dialog. */
class UiTextsTest {

    @Test
    fun uiStringTakesItsOwnTableThenTheSharedOne() {
        assertEquals("Очистить логи", uiString("ru-RU", "logClear"))
        assertEquals("Clear logs", uiString("vi", "logClear"))
        // held only by LocalizedStrings2
        assertEquals(LocalizedStrings2.translate("ru", "providerAnalyticsPromptTitle"), uiString("ru", "providerAnalyticsPromptTitle"))
        assertEquals("logUnknown", uiString("ru", "logUnknown"))
    }

    @Test
    fun resetDialogTextsComeInTheChosenLanguage() {
        assertEquals("Сбросить приложение?", Texts.get("ru", "resetApplicationTitle"))
        assertEquals("Reset the app?", Texts.get("de", "resetApplicationTitle"))
    }
}
