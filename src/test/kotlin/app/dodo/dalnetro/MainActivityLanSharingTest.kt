package app.dodo.dalnetro

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.getOrNull
import app.network.LanSharingParser
import app.storage.FlutterPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The LAN sharing page opens from the advanced page, speaks of the phone on a phone, stores its switches where the core reads them, and copies a value. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityLanSharingTest {
    @Test
    fun lanSharingIsStoredForTheCoreAndReadBack() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "ADVANCED")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        screen.click("Share the connection on the local network")
        assertEquals(HomeRoute.LAN_SHARING, activity.currentScreen())
        // a phone's page speaks of the phone, not of a TV
        assertTrue(screen.texts().toString(), screen.texts().any { "this phone works as a proxy" in it })
        screen.toggle(0)
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Port", "10808", "Require a password")))
        screen.toggle(1)
        // the core's reader sees the page's choice, with the generated login and password
        val stored = LanSharingParser.loadLanSharing(FlutterPrefs(activity, 0))
        assertTrue(stored.enabled && stored.requiresPassword)
        assertEquals("dodo", stored.user)
        assertEquals(8, stored.password.length)
        assertTrue(screen.texts().containsAll(listOf("Login", "dodo", stored.password)))
        screen.click(stored.password)
        assertEquals(stored.password, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        screen.back()
        assertEquals(HomeRoute.SETTINGS, activity.currentScreen())
        // a new activity reads the stored settings back
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(stored, again.lanSharing())
    }
}
