package app.dodo.dalnetro

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import app.storage.FlutterPrefs
import core.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The privacy page's notification analytics switch: turning it on asks first (the analytics
 * prompt), the answer is stored and shown again when the page reopens; turning it off confirms.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityAnalyticsConsentTest {
    private fun switchState(screen: ScreenTree): ToggleableState? {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(screen.root()).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }
    }

    @Test
    fun consentIsAskedStoredAndReadBack() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Privacy policy")
        assertEquals(HomeRoute.PRIVACY, activity.currentScreen())
        assertTrue(screen.texts().toString(), "Notification analytics" in screen.texts())
        assertNull(FlutterPrefs(activity, 0).getBool(AppContainer.CONSENT_KEY))
        screen.toggle(0)
        assertTrue(screen.texts().toString(), "Turn on DoDo analytics?" in screen.texts())
        screen.click("Allow")
        assertEquals(true, FlutterPrefs(activity, 0).getBool(AppContainer.CONSENT_KEY))
        // reopened, the page shows the stored choice
        screen.back()
        screen.click("Privacy policy")
        assertEquals(ToggleableState.On, switchState(screen))
        // turning it off asks to confirm, then stores false
        screen.toggle(0)
        assertTrue(screen.texts().toString(), "Turn off notification analytics?" in screen.texts())
        screen.click("Confirm")
        assertEquals(false, FlutterPrefs(activity, 0).getBool(AppContainer.CONSENT_KEY))
        assertEquals(ToggleableState.Off, switchState(screen))
    }
}
