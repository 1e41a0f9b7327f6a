package app.vpn

import androidx.test.core.app.ApplicationProvider
import app.geo.install.ComposeUtils
import app.storage.FlutterPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the status loop's failover rests on: the policy's gate, its texts, the watchdog's marks. */
@RunWith(RobolectricTestRunner::class)
class FailoverRulesTest {

    @Test
    fun thePolicyLetsOneFailoverThroughThenHoldsOff() {
        val policy = FailoverPolicy()
        assertNull(policy.decide(false, FailoverStatus.STATUS_DROP))
        assertEquals(FailoverStatus.STATUS_DROP, policy.decide(true, FailoverStatus.STATUS_DROP))
        // one at a time, then 10 s after the last one
        assertNull(policy.decide(true, FailoverStatus.NO_INTERNET))
        policy.failoverPending = false
        assertNull(policy.decide(true, FailoverStatus.NO_INTERNET))
        policy.nextAllowedMillis = 0L
        assertEquals(FailoverStatus.NO_INTERNET, policy.decide(true, FailoverStatus.NO_INTERNET))
        // the loop's cooldown only ever moves later
        policy.extendBackoff(30)
        val until = policy.cooldownUntil
        policy.extendBackoff(5)
        assertEquals(until, policy.cooldownUntil)
        assertTrue(until - System.currentTimeMillis() in 29_000L..30_000L)
    }

    @Test
    fun theMessagesFollowTheLanguage() {
        assertEquals("Рабочий запасной сервер не найден", FailoverMessages.localize("ru-RU", "failoverNoBackup"))
        assertEquals("Switched to a backup server", FailoverMessages.localize("fa", "failoverSwitched"))
        assertEquals("other", FailoverMessages.localize("en", "other"))
    }

    @Test
    fun theWatchdogRetriesOnceThenMarksTheLinkAndAPassClearsIt() {
        val prefs = FlutterPrefs(ApplicationProvider.getApplicationContext(), 0)
        var reachable = false
        val retries = mutableListOf<() -> Unit>()
        val heard = mutableListOf<Pair<String, Boolean>>()
        val watchdog = ConnectionWatchdog(prefs, { reachable }, { true }, { "vless://a" }, { _, task -> retries += task },
            { link, valid -> heard += link to valid })
        watchdog.sequence = 3
        watchdog.tunnelUp = true
        watchdog.deliver("vless://a", 3)
        // the first failure only schedules the second attempt
        assertTrue(heard.isEmpty())
        retries.removeAt(0)()
        assertEquals(listOf("vless://a" to false), heard)
        assertTrue("vless://a" in ComposeUtils.loadConnectionFailedLinks(prefs, System.currentTimeMillis()))
        // a mark holds 12 hours
        assertTrue(ComposeUtils.loadConnectionFailedLinks(prefs, System.currentTimeMillis() + 13 * 3_600_000L).isEmpty())
        // a check of an ended session does nothing; a passing check clears the mark
        reachable = true
        watchdog.checkConnection(2, 1, "vless://a")
        assertEquals(1, heard.size)
        watchdog.deliver("vless://a", 3)
        assertEquals("vless://a" to true, heard.last())
        assertTrue(ComposeUtils.loadConnectionFailedLinks(prefs, System.currentTimeMillis()).isEmpty())
    }
}
