package app.dodo.dalnetro

import app.storage.FlutterPrefs
import app.subscription.ErrorCode
import app.subscription.FailedFetch
import app.subscription.LoadFailedResult
import app.subscription.SubscriptionProfile
import app.subscription.Tagged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import rescue.RescueMode
import rescue.RescueStep
import subscription.SubscriptionInfo

/** Rescue: a card refresh that fails is offered as a rescue; trying it runs the rescue import, which fails without verified channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityRescueTest {
    private fun store(url: String) {
        val profile = SubscriptionProfile(id = "s1", user = SubscriptionInfo(username = "Rider"),
            links = listOf("vless://u@1.2.3.4:443#Paris"), subscriptionUrl = url)
        FlutterPrefs(RuntimeEnvironment.getApplication(), 0).applyConfig { putStringList("subscriptionDataList", listOf(profile.toJson())) }
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun failedRefreshIsOfferedAndTheRescueRuns() {
        // nothing listens on port 1 of this machine
        store("https://127.0.0.1:1/s")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val assistant = activity.assistantController()
        activity.connectTo("s1", null, true)
        waitFor("offer") { assistant.rescue != null }
        val offer = assistant.rescue!!
        assertEquals(RescueStep.OFFER, offer.stage)
        assertEquals(RescueMode.UPDATE, offer.mode)
        assertEquals("s1", offer.subscriptionId)
        // the assistant's "try": the rescue import runs and, with no verified channel, fails
        activity.tryRescue(offer.id)
        waitFor("rescue outcome") { assistant.rescue?.stage === RescueStep.FAILED }
        assertEquals(offer.id, assistant.rescue!!.id)
    }

    @Test
    fun onlyATemporaryFailureLeadsToTheRescuePath() {
        store("https://sub.example.org/s")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val transport = FailedFetch(LoadFailedResult(ErrorCode.TRANSPORT, null, false, null, false), true, false)
        val expired = FailedFetch(LoadFailedResult(ErrorCode.EXPIRED, null, false, null, false), false, false)
        assertFalse(activity.offerRescue("s1", Tagged("s1", true)))
        assertFalse(activity.offerRescue("s1", expired))
        assertFalse(activity.offerRescue("other", transport))
        assertTrue(activity.offerRescue("s1", transport))
        assertEquals(1, activity.rescueManager().pendingRequests.size)
    }
}
