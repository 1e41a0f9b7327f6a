package app.dodo.dalnetro

import app.dodo.dalnetro.home.StoredHomeState
import app.storage.FlutterPrefs
import app.subscription.NoticeKind
import app.subscription.Tint
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

/** The home's subscription tab strip and the provider notices on the cards, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeCardsTest {

    private fun entry(id: String, name: String, link: String, directives: JSONObject? = null, expiresAt: Long? = null) = JSONObject()
        .put("id", id).put("user", JSONObject().put("username", name).apply { expiresAt?.let { put("expiresAt", it) } })
        .put("links", JSONArray(listOf(link))).apply { directives?.let { put("dodoProviderDirectivesV1", it) } }.toString()

    private fun start(vararg entries: String): Pair<MainActivity, ScreenTree> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FlutterPrefs(activity, 0).applyConfig { putStringList("subscriptionDataList", entries.toList()) }
        activity.updateHomeState()
        val screen = ScreenTree(activity)
        screen.settle()
        return activity to screen
    }

    @Test
    fun theTabStripSwitchesTheShownSubscription() {
        val (_, screen) = start(entry("s1", "Office", "vless://a@127.0.0.1:443#Oslo"), entry("s2", "Family", "vless://b@127.0.0.1:443#Rome"))
        assertTrue(screen.texts().toString(), "Oslo" in screen.texts() && "Rome" !in screen.texts())
        screen.click("Family")
        assertTrue(screen.texts().toString(), "Rome" in screen.texts() && "Oslo" !in screen.texts())
    }

    @Test
    fun theCardShowsTheProviderNotice() {
        val soon = System.currentTimeMillis() + 36 * 3600 * 1000L
        val (activity, screen) = start(
            entry("s1", "Office", "vless://a@127.0.0.1:443#Oslo", JSONObject().put("sub-info-text", "Maintenance tonight")),
            entry("s2", "Family", "vless://b@127.0.0.1:443#Rome", JSONObject().put("sub-expire", "true").put("expiry-banner-url", "https://127.0.0.1/renew"), soon),
        )
        assertTrue(screen.texts().toString(), "Maintenance tonight" in screen.texts())
        assertEquals("Key expires in 2 days", activity.currentProfile().subscriptions[1].notice?.text)
        screen.click("Family")
        assertTrue(screen.texts().toString(), "Key expires in 2 days" in screen.texts())
        // the banner's button opens its link
        screen.click("Renew")
        assertEquals("https://127.0.0.1/renew", org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun noticeRules() {
        val now = Instant.parse("2026-01-10T00:00:00Z").toEpochMilli()
        val expiry = mapOf("sub-expire" to "yes", "expiry-banner-url" to "https://127.0.0.1/renew")
        // more than three days away: no banner, and no info text either
        assertNull(StoredHomeState.providerNotice(expiry, Instant.ofEpochMilli(now + 4 * 86_400_000L), null, "en", now))
        val past = StoredHomeState.providerNotice(expiry, Instant.ofEpochMilli(now - 1000), null, "ru", now)!!
        assertEquals(listOf(NoticeKind.EXPIRY, Tint.RED, "Срок ключа истёк", "Продлить", "https://127.0.0.1/renew"),
            listOf(past.kind, past.style, past.text, past.buttonText, past.buttonUrl))
        // an info notice switched off by a false value; a colour picks the tint; a button needs a valid link
        assertNull(StoredHomeState.providerNotice(mapOf("sub-info-text" to "off"), null, null, "en", now))
        val info = StoredHomeState.providerNotice(mapOf("sub-info-text" to "Hi", "sub-info-color" to "green", "sub-info-button-text" to "Go", "sub-info-button-link" to "ftp://x"), null, null, "en", now)!!
        assertEquals(listOf(Tint.GREEN, null), listOf(info.style, info.buttonText))
    }
}
