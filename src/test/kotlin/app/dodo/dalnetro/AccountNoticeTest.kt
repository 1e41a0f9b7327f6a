package app.dodo.dalnetro

import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.home.StoredHomeState
import app.storage.FlutterPrefs
import app.subscription.LinkSettings
import app.subscription.NoticeKind
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account notice: links a provider lists once the account ran out become the card's notice, not servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AccountNoticeTest {
    private val marker = "vless://x@0.0.0.0:1#Account+expired%2C+renew+it"
    private val server = "vless://b@5.6.7.8:443#Berlin"

    private fun store(activity: MainActivity, entry: JSONObject) {
        FlutterPrefs(activity, 0).applyConfig { putStringList("subscriptionDataList", listOf(entry.toString())) }
        activity.updateHomeState()
    }

    @Test
    fun anExpiredSubscriptionShowsTheAccountNoticeOnHome() {
        // the key is stored before the start, as an import leaves it
        val entry = JSONObject().put("id", "s1").put("links", JSONArray(listOf(marker, server))).put("profileWebPageUrl", "https://example.org/me")
        FlutterPrefs(ApplicationProvider.getApplicationContext(), 0).applyConfig { putStringList("subscriptionDataList", listOf(entry.toString())) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        screen.settle()
        val texts = screen.texts()
        assertTrue(texts.toString(), "Account expired, renew it" in texts && "Berlin" in texts)
        // the marker is no server row, and its button opens the profile page
        assertEquals(listOf(server), activity.currentProfile().subscriptions.single().servers.map { it.link })
        assertEquals("https://example.org/me", activity.currentProfile().subscriptions.single().notice?.buttonUrl)
    }

    @Test
    fun onlyUnroutableServersAreMarkers() {
        assertNull(LinkSettings.matchExpiredKey(server, null))
        assertNull(LinkSettings.matchExpiredKey("vless://a@127.0.0.1:8443#Local", null))
        assertEquals("Account expired, renew it", LinkSettings.matchExpiredKey(marker, null))
        assertEquals("", LinkSettings.matchExpiredKey("trojan://p@[::]:443", null))
        assertEquals("Gone", LinkSettings.matchExpiredKey("vless://a@9.9.9.9:0#Gone", null))
        // a link is also judged by its runtime config's outbound
        val runtime = JSONObject().put("outbounds", JSONArray().put(JSONObject().put("settings",
            JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", "0.0.0.0")))))).toString()
        assertEquals("Off", LinkSettings.matchExpiredKey("vmess://eyJ9#Off", runtime))
        assertNull(LinkSettings.expiredMessage("", "en"))
    }

    @Test
    fun noticeRules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FlutterPrefs(activity, 0).applyConfig { putString("last_server_link", "vless://x@0.0.0.0:1") }
        // without a remark the default text shows; the support page is the button without a profile page
        store(activity, JSONObject().put("id", "s1").put("links", JSONArray(listOf("vless://x@0.0.0.0:1", server)))
            .put("supportUrl", "https://example.org/help"))
        val state = StoredHomeState.read(activity)
        val notice = state.subscriptions.single().notice!!
        assertEquals(NoticeKind.ACCOUNT, notice.kind)
        assertEquals("Expired", notice.text)
        assertEquals("Support", notice.buttonText)
        // a marker is never the remembered server
        assertNull(state.selectedLink)
        // the expiry banner stands before the account notice
        store(activity, JSONObject().put("id", "s1").put("links", JSONArray(listOf(marker, server)))
            .put("user", JSONObject().put("expiresAt", System.currentTimeMillis() - 1000))
            .put("dodoProviderDirectivesV1", JSONObject().put("sub-expire", "1")))
        assertEquals(NoticeKind.EXPIRY, StoredHomeState.read(activity).subscriptions.single().notice!!.kind)
        assertFalse(StoredHomeState.read(activity).subscriptions.single().servers.any { it.link == marker })
    }
}
