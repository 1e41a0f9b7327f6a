package app.dodo.dalnetro

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The language screen reached from the start (its own class: the chosen language stays cached for the JVM). */
@RunWith(RobolectricTestRunner::class)
class MainActivityLanguageTest {
    @Test
    fun languageScreenStoresTheChosenLanguage() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "LANGUAGE")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("English", "Russian")))
        screen.click("Russian")
        val prefs = activity.applicationContext.getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
        assertEquals("ru", prefs.getString("flutter.languageCode", null))
    }
}
