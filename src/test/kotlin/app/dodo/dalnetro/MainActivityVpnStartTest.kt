package app.dodo.dalnetro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.subscription.JsonValue
import autoconnect.AutoConnectModes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vpn.control.NorroFenStore
import vpn.control.VpnToggle

/**
 * Starting the VPN from MainActivity: the tile's dodoapp://vpn-permission link asks for consent
 * (ActivityResultHandler kind 2) and then activates the tile's prepared generation; a refused
 * consent shows its toast; auto-connect on launch starts without asking for consent. A started VPN
 * shows as the VPN store's transition towards running.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityVpnStartTest {
    private val consentIntent = Intent("android.net.vpn.PREPARE")

    /** The VPN store's pending transition: true for a start on its way. */
    private fun transition(activity: MainActivity): Boolean? {
        ShadowLooper.idleMainLooper()
        return NorroFenStore.readTransition(activity, null)?.desiredRunning
    }

    @Test
    fun theTilesPermissionLinkAsksForConsentAndStartsOnOk() {
        // an auto-connect of an earlier test may still wait for its service (process-wide toggle)
        VpnToggle.commandInFlight.set(false)
        VpnToggle.desiredRunning = null
        ShadowVpnService.setPrepareResult(consentIntent)
        val generation = NorroFenStore.beginPreparingTransition(ApplicationProvider.getApplicationContext(), true, null)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("dodoapp://vpn-permission?generation=$generation"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consentIntent.action, consent.intent.action)
        assertNull(VpnToggle.desiredRunning)
        // the toggle is asked to run only once the consent is there
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(true, VpnToggle.desiredRunning)
        assertEquals(true, transition(activity))
    }

    @Test
    fun aRefusedConsentShowsTheDeniedToastAndStartsNothing() {
        ShadowVpnService.setPrepareResult(consentIntent)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val a = server("a")
        activity.profile.value = HomeState2("", "", listOf(subscription(listOf(a))), a.link, emptySet())
        activity.requestVpnStart()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permission was not granted", ShadowToast.getTextOfLatestToast())
        assertNull(transition(activity))
    }

    private fun server(name: String) = ServerItem("vless://$name@$name.example:443#$name", name, null, null, false)

    private fun subscription(servers: List<ServerItem>, directives: Map<String, String?> = emptyMap()) =
        SubscriptionItem("s1", "S", null, null, null, null, servers, false, null, "", null, null, null, null, null,
            directives, null, null, JsonValue.PROVIDER, false, emptySet(), null, null, null)

    private fun launched(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun autoConnectOnLaunchStartsWhenTheLaunchPreferenceIsOn() {
        val activity = launched()
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.dodo.android.auto_connect_on_launch.v1", true).commit()
        val a = server("a")
        activity.profile.value = HomeState2("", "", listOf(subscription(listOf(a))), a.link, emptySet())
        ShadowVpnService.setPrepareResult(null)
        activity.autoConnectOnLaunch()
        assertEquals(true, transition(activity))
    }

    @Test
    fun autoConnectNeedsGrantedConsentAndAnOnSwitchOrDirective() {
        val activity = launched()
        val a = server("a")
        // no preference and no directive: nothing starts
        ShadowVpnService.setPrepareResult(null)
        activity.profile.value = HomeState2("", "", listOf(subscription(listOf(a))), a.link, emptySet())
        activity.autoConnectOnLaunch()
        assertNull(transition(activity))
        // the directive turns it on, but consent still missing: nothing starts, no dialog opens
        activity.profile.value = HomeState2("", "", listOf(subscription(listOf(a), mapOf("subscription-autoconnect" to "Yes"))), a.link, emptySet())
        ShadowVpnService.setPrepareResult(consentIntent)
        activity.autoConnectOnLaunch()
        assertNull(transition(activity))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // a stored false wins over the directive
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.dodo.android.auto_connect_on_launch.v1", false).commit()
        ShadowVpnService.setPrepareResult(null)
        activity.autoConnectOnLaunch()
        assertNull(transition(activity))
    }

    @Test
    fun randomModePicksOneOfTheServersBeforeStarting() {
        val activity = launched()
        val servers = listOf(server("a"), server("b"), server("c"))
        activity.profile.value = HomeState2("", "", listOf(subscription(servers, mapOf("subscription-autoconnect" to "1",
            "subscription-autoconnect-type" to "random"))), null, emptySet())
        ShadowVpnService.setPrepareResult(null)
        activity.autoConnectOnLaunch()
        assertTrue(activity.profile.value.selectedLink in servers.map { it.link })
        assertEquals(true, transition(activity))
    }

    @Test
    fun theModeFollowsTheStoredChoiceThenTheDirective() {
        assertEquals(AutoConnectModes.LOWEST_DELAY, AutoConnectModes.resolve(true, mapOf("subscription-autoconnect-type" to "random")))
        assertEquals(AutoConnectModes.DIRECT, AutoConnectModes.resolve(false, null))
        assertEquals(AutoConnectModes.RANDOM, AutoConnectModes.resolve(null, mapOf("subscription-autoconnect-type" to " RANDOM ")))
        assertEquals(AutoConnectModes.DIRECT, AutoConnectModes.resolve(null, mapOf("subscription-autoconnect-type" to "other")))
    }
}
