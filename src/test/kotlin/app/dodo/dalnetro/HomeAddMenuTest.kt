package app.dodo.dalnetro

import android.os.Looper
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The header's add-key button opens its menu (SubscriptionSettingsContent kind 1); an entry reaches the activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeAddMenuTest {

    @Test
    fun theAddMenuEntryOpensTheKeyInput() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        // The menu is a popup whose frames Robolectric's paused looper never finishes idling
        // (robolectric#7323), so its frames are stepped a bounded number of times.
        val root = screen.root()
        val add = generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
            .first { "Add key" in it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription).orEmpty() }
        add.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        repeat(50) { shadowOf(Looper.getMainLooper()).runOneTask() }
        val texts = screen.texts()
        assertTrue(texts.toString(), "Scan QR code" in texts && "Enter manually" in texts)
        // the manual entry closes the menu and opens the key input
        val popup = screen.roots().first { it.view !== activity.window.decorView }.semanticsOwner.rootSemanticsNode
        var entry = generateSequence(listOf(popup)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
            .first { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().any { it.text == "Enter manually" } }
        while (entry.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) == null) entry = entry.parent!!
        entry.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        assertTrue(activity.keyInputDialogVisible.value)
    }
}
