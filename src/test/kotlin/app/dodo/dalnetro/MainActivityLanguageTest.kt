package app.dodo.dalnetro

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The language screen reached from the start (its own class: the chosen language stays cached for the JVM). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityLanguageTest {
    @Test
    fun languageScreenStoresTheChosenLanguage() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // the settings list's row opens the page
        screen.click("Language")
        assertEquals(HomeRoute.LANGUAGE, activity.currentScreen())
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("English", "Русский")))
        screen.click("Русский")
        val prefs = activity.applicationContext.getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
        assertEquals("ru", prefs.getString("flutter.languageCode", null))
        assertEquals("RU", prefs.getString("flutter.countryCode", null))
        // a new start reads the choice back: the settings list's texts are Russian
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val next = ScreenTree(again)
        next.settle()
        assertTrue(next.texts().toString(), next.texts().containsAll(listOf("Настройки", "Язык")))
        assertEquals("ru", app.dodo.dalnetro.settings.LanguageSettings.getCurrentOption(again).languageCode)
    }
}
