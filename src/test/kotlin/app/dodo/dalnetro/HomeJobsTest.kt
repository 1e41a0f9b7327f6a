package app.dodo.dalnetro

import android.content.Context
import androidx.compose.ui.semantics.getOrNull
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home screen's jobs from the start: MainActivity, the root, HomeScreenContent and its callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeJobsTest {

    private fun subscription(id: String, vararg servers: ServerItem) = SubscriptionItem(
        id, "Sub $id", null, null, null, null, servers.toList(), false, null, "", null, null, null, null, null,
        emptyMap(), null, null, JsonValue.entries.first(), false, emptySet(), null, null, null,
    )

    private fun start(): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        return activity to screen
    }

    private fun withServers(activity: MainActivity, screen: ScreenTree) {
        activity.profile.value = HomeState2("", "", listOf(
            subscription("s1", ServerItem("vless://a@1.2.3.4:443#Amsterdam", "Amsterdam", null, null, false),
                ServerItem("vless://b@5.6.7.8:443#Berlin", "Berlin", null, null, false)),
        ), null, emptySet())
        screen.settle()
    }

    @Test
    fun connectTapReachesTheVpnToggle() {
        val (activity, screen) = start()
        assertEquals(ConnectionState.DISCONNECTED, activity.currentConnectionState())
        withServers(activity, screen)
        screen.click("Berlin")
        screen.click("Tap to connect")
        // the tap began connecting the selected server (the system's VPN consent comes next)
        assertEquals(ConnectionState.CONNECTING, activity.pendingConnectionState.value)
    }

    @Test
    fun serverListShowsTheStoredSubscriptionAndATapSelectsAServer() {
        val (activity, screen) = start()
        withServers(activity, screen)
        val texts = screen.texts()
        assertTrue(texts.toString(), "Sub s1" in texts && "Amsterdam" in texts && "Berlin" in texts)
        screen.click("Berlin")
        assertEquals("vless://b@5.6.7.8:443#Berlin", activity.currentProfile().selectedLink)
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("vless://b@5.6.7.8:443#Berlin", prefs.getString("flutter.last_server_link", null))
        assertEquals("s1", prefs.getString("flutter.last_server_subscription_id", null))
        // the selected server stands under the connect control
        assertEquals(2, screen.texts().count { it == "Berlin" })
    }

    @Test
    fun aTapOnTheSubscriptionCollapsesAndExpandsItsServers() {
        val (activity, screen) = start()
        withServers(activity, screen)
        screen.click("Sub s1")
        assertEquals(setOf("s1"), activity.currentProfile().collapsed)
        assertFalse(screen.texts().toString(), "Amsterdam" in screen.texts())
        screen.click("Sub s1")
        assertTrue("Amsterdam" in screen.texts())
    }

    @Test
    fun enterManuallyHandsTheKeyToTheImport() {
        val (activity, screen) = start()
        screen.click("Enter manually")
        assertTrue(activity.keyInputDialogVisible.value)
        screen.type("vless://0f0e0d0c-0b0a-0908-0706-050403020100@127.0.0.1:443?type=tcp&security=none#Paris")
        screen.click("Save")
        var waited = 0
        while (activity.addKeyPending.value && waited < 100) {
            Thread.sleep(50); screen.settle(); waited++
        }
        screen.settle()
        assertFalse(activity.keyInputDialogVisible.value)
        val stored = app.storage.FlutterPrefs(activity, 0).getSubscriptions()
        assertEquals(stored.toString(), 1, stored.size)
        assertTrue(stored.toString(), stored[0].toString().contains("127.0.0.1"))
    }

    @Test
    fun theClipboardEntryImportsTheCopiedKey() {
        val (activity, screen) = start()
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        clipboard!!.setPrimaryClip(android.content.ClipData.newPlainText("key", "trojan://secret@127.0.0.1:443#Rome"))
        screen.click("From clipboard")
        var waited = 0
        while (app.storage.FlutterPrefs(activity, 0).getSubscriptions().isEmpty() && waited < 100) {
            Thread.sleep(50); screen.settle(); waited++
        }
        val stored = app.storage.FlutterPrefs(activity, 0).getSubscriptions()
        assertEquals(stored.toString(), 1, stored.size)
        assertTrue(stored.toString(), stored[0].toString().contains("secret@127.0.0.1:443"))
    }

    @Test
    fun aKeyEnteredAtTheStartShowsItsServerWhichIsSelectedAndTheKeyDeletedAfterConfirming() {
        val (activity, screen) = start()
        screen.click("Enter manually")
        screen.type("vless://0f0e0d0c-0b0a-0908-0706-050403020100@127.0.0.1:443?type=tcp&security=none#Paris")
        screen.click("Save")
        waitWhile(screen) { activity.addKeyPending.value }
        // the stored key's card (titled by its only server) and its server row
        assertEquals(screen.texts().toString(), 2, screen.texts().count { it == "Paris" })
        val paris = generateSequence(listOf(screen.root())) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
            .filter { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().any { it.text == "Paris" } }.toList()
        var row = paris.last()
        while (row.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) == null) row = row.parent!!
        row.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        screen.settle()
        assertTrue(activity.currentProfile().selectedLink.orEmpty().endsWith("#Paris"))
        screen.click("More")
        screen.click("Delete")
        screen.click("Delete")
        assertTrue(app.storage.FlutterPrefs(activity, 0).getSubscriptions().isEmpty())
        assertTrue(screen.texts().toString(), "No keys yet" in screen.texts())
    }

    private fun waitWhile(screen: ScreenTree, busy: () -> Boolean) {
        var waited = 0
        while (busy() && waited < 100) {
            Thread.sleep(50); screen.settle(); waited++
        }
    }

    @Test
    fun anEnteredKeyThatIsNoLinkShowsItsImportError() {
        val (activity, screen) = start()
        activity.setAssistantEnabled(false) // with the assistant on, it shows the trouble in place of the toast
        activity.importKey("not a link")
        waitWhile(screen) { activity.addKeyPending.value }
        val error = (activity.lastImport.value as app.subscription.SubscriptionError).error
        assertEquals(error.localize(false), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theRefreshButtonFetchesTheSubscriptionAgainWhileItsCardIsBusy() {
        app.dodo.dalnetro.geo.LocalServer().use { server ->
            val vless = "vless://0f0e0d0c-0b0a-0908-0706-050403020100@127.0.0.1:443?type=tcp&security=none#Paris"
            val trojan = "trojan://secret@127.0.0.1:443#Rome"
            server.routes["/sub"] = 200 to "$vless\n".toByteArray()
            val (activity, screen) = start()
            activity.importKey(server.base + "/sub")
            waitWhile(screen) { activity.addKeyPending.value }
            val prefs = app.storage.FlutterPrefs(activity, 0)
            val id = prefs.getSubscriptions().single().getString("id")
            activity.profile.value = HomeState2("", "", listOf(subscription(id, ServerItem(vless, "Paris", null, null, false))), null, emptySet())
            screen.settle()
            server.routes["/sub"] = 200 to "$vless\n$trojan\n".toByteArray()
            screen.click("Update")
            waitWhile(screen) { activity.trialAlert().isRefreshing(id) }
            assertFalse(activity.trialAlert().isRefreshing(id))
            assertEquals(2, prefs.getSubscriptions().single().getJSONArray("links").length())
        }
    }
}
