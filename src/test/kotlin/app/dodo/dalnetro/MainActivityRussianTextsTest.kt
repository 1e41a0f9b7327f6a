package app.dodo.dalnetro

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Russian chosen on the language page: after a restart the resource texts read Russian (values-ru). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityRussianTextsTest {
    @Test
    fun theHomesEmptyStateAndTheSettingsRowsReadRussian() {
        val first = ScreenTree(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        first.settle()
        first.click("Settings")
        first.click("Language")
        first.click("Русский")
        val screen = ScreenTree(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.settle()
        assertTrue(screen.texts().toString(), "Ключей пока нет" in screen.texts())
        screen.click("Настройки")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Общие", "Подключаться через VPN", "Недоступно, пока не добавлен ключ")))
    }
}
