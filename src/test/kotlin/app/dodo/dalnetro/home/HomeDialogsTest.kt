package app.dodo.dalnetro.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The add-key menu and the enter-key field, shown as the root shows them and read back from the dialog window. */
@RunWith(RobolectricTestRunner::class)
class HomeDialogsTest {

    private fun showDialog(content: @Composable () -> Unit): List<SemanticsNode> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        idle()
        return dialogNodes()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialogNodes(): List<SemanticsNode> {
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun List<SemanticsNode>.withText(text: String): SemanticsNode = first { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    @Test
    fun addKeyMenuHandsTheChosenMethodOn() {
        val picked = mutableListOf<AddServerMethod>()
        var dismissed = false
        val nodes = showDialog { HomeDialogs.addKey(false, { picked += it }, { dismissed = true }) }
        nodes.withText("From clipboard").config[SemanticsActions.OnClick].action!!.invoke()
        nodes.withText("Scan QR code").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf(AddServerMethod.CLIPBOARD, AddServerMethod.QR), picked)
        nodes.withText("Cancel").config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(dismissed)
    }

    @Test
    fun keyInputSubmitsTheTrimmedKeyOnlyWhenNotBlank() {
        val submitted = mutableListOf<String>()
        var nodes = showDialog { HomeDialogs.keyInput({}, { submitted += it }) }
        assertTrue(nodes.withText("Save").config.contains(SemanticsProperties.Disabled))
        val field = nodes.first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("  vless://key@127.0.0.1:443#Home  "))
        idle()
        nodes = dialogNodes()
        nodes.withText("Save").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf("vless://key@127.0.0.1:443#Home"), submitted)
    }

    @Test
    fun confirmRunsTheChosenAnswer() {
        var confirmed = 0
        var dismissed = 0
        val nodes = showDialog { HomeDialogs.confirm("Reset?", "All keys go.", "Reset", "Cancel", true, { confirmed++ }, { dismissed++ }) }
        nodes.withText("All keys go.")
        nodes.withText("Reset").config[SemanticsActions.OnClick].action!!.invoke()
        nodes.withText("Cancel").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(1, confirmed)
        assertEquals(1, dismissed)
    }
}
