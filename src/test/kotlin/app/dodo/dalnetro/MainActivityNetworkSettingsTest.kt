package app.dodo.dalnetro

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import app.network.DnsAddressFamily
import app.network.TunnelSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The network page: MTU and address family are stored and read back; a custom MTU is checked. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityNetworkSettingsTest {
    private fun dialogNodes(): List<SemanticsNode> {
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    private fun dialogTexts() = dialogNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun dialogType(text: String) {
        dialogNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    private fun dialogClick(text: String) {
        var node: SemanticsNode? = dialogNodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun networkPageStoresMtuAndAddressFamily() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("app.dodo.dalnetro.screen", "NETWORK")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Tunnel MTU", "Default · 1500", "1420", "Prefer IPv4")))
        screen.click("1380")
        screen.click("Prefer IPv6")
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals(TunnelSettings(1380, DnsAddressFamily.IPV6), TunnelSettings.fromJson(prefs.getString("flutter.dodo.android.network.settings.v1", null)))
        assertTrue(screen.texts().contains("Saved. Applies to new connections."))
        // a custom MTU out of range is refused, one in range is stored and shown
        screen.click("Custom MTU")
        dialogType("1600")
        dialogClick("Save")
        screen.settle()
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Enter a number from 1280 to 1500."))
        assertEquals(1380, activity.tunnelSettings().mtu)
        dialogType("1400")
        dialogClick("Save")
        screen.settle()
        assertTrue(screen.texts().toString(), screen.texts().contains("Selected: 1400"))
        // restore defaults
        screen.click("Restore network defaults")
        assertEquals(TunnelSettings(), TunnelSettings.fromJson(prefs.getString("flutter.dodo.android.network.settings.v1", null)))
        // a new activity reads the stored value back
        activity.saveNetwork(TunnelSettings(1420, DnsAddressFamily.IPV4))
        val again = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(TunnelSettings(1420, DnsAddressFamily.IPV4), again.tunnelSettings())
    }
}
