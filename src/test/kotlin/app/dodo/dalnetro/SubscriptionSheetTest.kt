package app.dodo.dalnetro

import app.dodo.dalnetro.home.ServerAction
import app.storage.FlutterPrefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The key settings sheet from a card's more button, as MainActivity shows it over the home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SubscriptionSheetTest {

    private fun entry(id: String, name: String, vararg links: String) = JSONObject()
        .put("id", id).put("user", JSONObject().put("username", name)).put("links", JSONArray(links.toList()))
        .put("subscriptionUrl", "https://127.0.0.1/sub/$id").toString()

    private fun start(vararg entries: String): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FlutterPrefs(activity, 0).applyConfig { putStringList("subscriptionDataList", entries.toList()) }
        activity.updateHomeState()
        val screen = ScreenTree(activity)
        screen.settle()
        return activity to screen
    }

    @Test
    fun deleteAfterConfirming() {
        val (activity, screen) = start(entry("s1", "Work", "vless://a@127.0.0.1:443#Oslo"))
        screen.click("More")
        assertTrue(screen.texts().toString(), "Key settings" in screen.texts())
        screen.click("Delete")
        assertTrue(screen.texts().toString(), "Delete this key?" in screen.texts())
        screen.click("Delete")
        assertTrue(FlutterPrefs(activity, 0).getSubscriptions().isEmpty())
        assertTrue(activity.currentProfile().subscriptions.isEmpty())
        assertFalse("Oslo" in screen.texts())
    }

    @Test
    fun deleteWhileConnectedAsksToDisconnectFirstAndDisconnects() {
        val (activity, screen) = start(entry("s1", "Work", "vless://a@127.0.0.1:443#Oslo"))
        activity.connectionState.value = app.dodo.dalnetro.home.ConnectionState.CONNECTED
        screen.settle()
        screen.click("More")
        screen.click("Delete")
        val texts = screen.texts()
        assertTrue(texts.toString(), "Disconnect the VPN before deleting the key." in texts && "Disconnect and delete" in texts)
        screen.click("Disconnect and delete")
        // the disconnect ran first: no tunnel answers, so the control reads disconnected again
        assertEquals(app.dodo.dalnetro.home.ConnectionState.DISCONNECTED, activity.connectionState())
        assertTrue(FlutterPrefs(activity, 0).getSubscriptions().isEmpty())
    }

    @Test
    fun pinPutsTheKeyFirst() {
        val (activity, screen) = start(entry("s1", "Work", "vless://a@127.0.0.1:443#Oslo"), entry("s2", "Home", "vless://b@127.0.0.1:443#Rome"))
        activity.selectedSubscription.value = activity.currentProfile().subscriptions[1]
        screen.settle()
        screen.click("Pin")
        assertEquals(listOf("s2"), FlutterPrefs(activity, 0).getStringList("pinned_subscription_ids"))
        assertEquals(listOf("s2", "s1"), activity.currentProfile().subscriptions.map { it.id })
    }

    @Test
    fun shareShowsTheKeyLinkAsQr() {
        val (activity, screen) = start(entry("s1", "Work", "vless://a@127.0.0.1:443#Oslo"))
        screen.click("More")
        screen.click("Share QR code")
        assertEquals(ServerAction.SHARE_QR, activity.subscriptionSheetAction.value)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Key QR code" in texts && "https://127.0.0.1/sub/s1" in texts)
    }

    @Test
    fun copyPutsTheKeyLinkOnTheClipboard() {
        val (activity, screen) = start(entry("s1", "Work", "vless://a@127.0.0.1:443#Oslo"))
        screen.click("More")
        screen.click("Share QR code")
        screen.click("Copy link")
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)!!
        assertEquals("https://127.0.0.1/sub/s1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(screen.texts().toString(), "Link copied" in screen.texts())
    }

    @Test
    fun settingsSaveTheNameAndTheServerOrder() {
        val (activity, screen) = start(entry("s1", "Work", "vless://a@127.0.0.1:443#Server 10", "vless://b@127.0.0.1:443#Server 2"))
        screen.click("More")
        activity.onSubscriptionAction(activity.selectedSubscription.value!!, ServerAction.SETTINGS)
        screen.settle()
        screen.type("Office")
        screen.click("By name")
        screen.click("Save")
        val stored = FlutterPrefs(activity, 0)
        assertEquals("{\"s1\":\"name\"}", stored.getString("dodo.android.server_order.v1"))
        val item = activity.currentProfile().subscriptions.single()
        assertEquals("Office", item.name)
        assertEquals(listOf("vless://b@127.0.0.1:443#Server 2", "vless://a@127.0.0.1:443#Server 10"), activity.orderedServers(item).map { it.link })
    }
}
