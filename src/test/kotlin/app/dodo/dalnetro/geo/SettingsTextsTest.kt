package app.dodo.dalnetro.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The text lookup by key the settings screens rest on, and the strict JSON reading of layouts. */
class SettingsTextsTest {

    @Test
    fun picksTheLanguageByItsFirstTwoLetters() {
        assertEquals("Сохранить", SettingsComposables.translate("ru-RU", "save"))
        assertEquals("Save", SettingsComposables.translate("en", "save"))
    }

    @Test
    fun unknownLanguageFallsBackToEnglish() {
        assertEquals("Apply", SettingsComposables.translate("de", "apply"))
    }

    @Test
    fun keysOfTheOtherTablesComeFromThere() {
        // "cancel" and "notifications_title" live in actions2.LocaleStrings in six languages
        assertEquals("Отмена", SettingsComposables.translate("ru", "cancel"))
        assertEquals("اعلان‌ها", SettingsComposables.translate("fa", "notifications_title"))
        // "failoverTitle" only in ui.LocalizedStrings2
        assertEquals("Автопереключение сервера", SettingsComposables.translate("ru", "failoverTitle"))
    }

    @Test
    fun aKeyNoTableHoldsIsShownAsItself() {
        assertEquals("no_such_key", SettingsComposables.translate("ru", "no_such_key"))
    }

    @Test
    fun russianPairPicksRussianOnlyForRussian() {
        assertEquals("да", SettingsComposables.pick("ru_RU", "да", "yes"))
        assertEquals("yes", SettingsComposables.pick("fa", "да", "yes"))
    }

    @Test
    fun layoutJsonIsReadStrictly() {
        val root = SettingsComposables.readLanguages(
            SettingsComposables.decodeUtf8Strict("""{"layout":{"home":[1,"a",null]}}""".toByteArray())
        ) as Map<*, *>
        assertEquals(listOf(1, "a", null), (root["layout"] as Map<*, *>)["home"])
        assertThrows(Exception::class.java) { SettingsComposables.readLanguages("""{"a":1} x""") }
        assertThrows(Exception::class.java) { SettingsComposables.decodeUtf8Strict(byteArrayOf(0xC3.toByte(), 0x28)) }
    }
}
