package app.dodo.dalnetro

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The about page opens from the settings list with the app's version and developer, and goes back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityAboutTest {
    @Test
    fun aboutShowsVersionAndDeveloper() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("About Us")
        assertEquals(HomeRoute.ABOUT, activity.currentScreen())
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("About DoDo APP", "Version", "Example Studio")))
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
    }
}
