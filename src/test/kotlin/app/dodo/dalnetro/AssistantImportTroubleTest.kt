package app.dodo.dalnetro

import actions.SourceType
import actions.TroubleSource
import app.subscription.ErrorCode
import app.subscription.LoadFailedResult
import app.subscription.ProviderRefusalLinks
import control.ImportSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules of the assistant's import trouble (MainActivity.showImportTrouble, ServerUpdateRunnable mode 1). */
@RunWith(RobolectricTestRunner::class)
class AssistantImportTroubleTest {
    private val links = ProviderRefusalLinks("https://support.example", "https://t.me/prov", "Too many devices")
    private val url = "https://sub.example/k"

    @Test
    fun theLoadFailureChoosesTheCauseAndTheProviderLinksStayOnlyWhenTheProviderIsBlamed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = activity.assistantController()
        // a missing page (404) is the key's fault: no provider links, no retry
        assertTrue(activity.showImportTrouble(LoadFailedResult(ErrorCode.HTTP, 404, false, links, false), url, ImportSource.QR))
        assertEquals(SourceType.KEY, controller.trouble!!.cause)
        assertNull(controller.trouble!!.providerSupportUrl)
        assertEquals(TroubleSource.QR, controller.trouble!!.source)
        assertTrue(controller.state.searching)
        // another status blames the provider, whose links are offered; an https link added as a link gets its page
        activity.showImportTrouble(LoadFailedResult(ErrorCode.HTTP, 500, false, links, false), url, ImportSource.LINK)
        assertEquals(SourceType.PROVIDER, controller.trouble!!.cause)
        assertEquals("https://support.example", controller.trouble!!.providerSupportUrl)
        assertEquals("https://t.me/prov", controller.trouble!!.providerPageUrl)
        assertEquals(url, controller.trouble!!.pageUrl)
        // the device limit is the provider's, with its note
        activity.showImportTrouble(LoadFailedResult(ErrorCode.HWID_LIMIT, 403, false, links, false), url, null)
        assertTrue(controller.trouble!!.deviceLimit)
        assertEquals("Too many devices", controller.trouble!!.providerNote)
        // a network failure has no reset page
        activity.showImportTrouble(LoadFailedResult(ErrorCode.TRANSPORT, null, false, null, false), url, ImportSource.LINK)
        assertEquals(SourceType.NETWORK, controller.trouble!!.cause)
        assertNull(controller.trouble!!.pageUrl)
        // a cancelled load and a switched-off assistant leave it to the toast
        assertFalse(activity.showImportTrouble(LoadFailedResult(ErrorCode.CANCELLED, null, false, null, false), url, null))
        activity.setAssistantEnabled(false)
        assertFalse(activity.showImportTrouble(LoadFailedResult(ErrorCode.HTTP, 404, false, null, false), url, null))
    }
}
