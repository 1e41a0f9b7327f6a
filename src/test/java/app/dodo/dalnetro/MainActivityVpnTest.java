package app.dodo.dalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.dodo.dalnetro.home.ConnectionState;
import app.dodo.dalnetro.home.HomeState2;
import app.v2ray.control.V2rayController;
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import testing.VpnServices;
import vpn.control.VpnToggle;
import vpn.platform.V2RayService;
import xray.tun.ServiceCommand;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

/** The home connect control of MainActivity: consent, connect of the selected server, disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {testing.ShadowVpnBuilder.class, testing.ShadowTunDescriptor.class})
public class MainActivityVpnTest {
    static final String LINK = "vless://8b1e6f3a-0000-4000-8000-000000000001@127.0.0.1:4433?type=ws&security=tls&sni=example.test&path=%2Fws#Test";

    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        VpnToggle.commandInFlight.set(false);
        V2rayController.activeOperation = null;
        V2rayController.pendingOperations.clear();
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VpnServices.clear(activity);
        prefs = VpnToggle.getPreferences(activity);
        select(LINK);
    }

    void select(String link) {
        prefs.edit().putString("flutter.last_server_link", link).commit();
        activity.profile.setValue(new HomeState2("", "", Collections.emptyList(), link, Collections.emptySet()));
    }

    @Test
    public void connectAsksForConsentStartsTheServiceWithTheServerConfigAndDisconnects() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.onConnectToggle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        assertEquals("android.net.vpn.PREPARE", consent.intent.getAction());

        // The user allows the VPN.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(start);
        assertEquals(V2rayVPNService.class.getName(), start.getComponent().getClassName());
        ServiceController<V2rayVPNService> service = Robolectric.buildService(V2rayVPNService.class, start);
        VpnServices.markRunning(activity, V2rayVPNService.class);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ConnectionState.CONNECTED, activity.connectionState());
        // The core runs the config built from the selected server's link.
        JSONObject config = new JSONObject(V2RayService.getInstance().runtimeJson);
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", proxy.getString("protocol"));
        JSONObject server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("127.0.0.1", server.getString("address"));
        assertEquals(4433, server.getInt("port"));
        assertEquals("/ws", proxy.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
        assertEquals(LINK, prefs.getString("flutter.last_android_vpn_source_link", null));

        // Tapping again disconnects.
        activity.onConnectToggle();
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ServiceCommand.STOP_SERVICE, stop.getSerializableExtra("COMMAND"));
        service.withIntent(stop).startCommand(0, 2);
        VpnServices.clear(activity);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionState.DISCONNECTED, activity.connectionState());
    }

    @Test
    public void aLinkThatIsNoServerShowsTheConnectError() {
        select("vless://not a link");
        ShadowVpnService.setPrepareResult(null);
        activity.onConnectToggle();
        assertEquals(activity.getString(R.string.connectFailedGeneric), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(ConnectionState.DISCONNECTED, activity.connectionState());
    }

    @Test
    public void deniedConsentLeavesTheTunnelOff() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.onConnectToggle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(ConnectionState.DISCONNECTED, activity.connectionState());
        assertNull(prefs.getString("flutter.vpn_surface_transition", null));
    }

    @Test
    public void theTilesPermissionUriConnectsTheSavedServerAfterConsent() {
        // The tile found no VPN permission: a preparing start and the app opened with its URI.
        SharedPreferences.Editor editor = prefs.edit().putBoolean("flutter.vpn_disclosure_accepted", true);
        new vpn.control.VpnPrefsWriter("v2ray", LINK, "", "Disconnect",
                "{\"outbounds\":[{\"protocol\":\"freedom\"}]}", "Test", Collections.emptyList()).invoke(editor);
        editor.commit();
        long generation = vpn.control.NorroFenStore.beginPreparingTransition(activity, true, null);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, VpnToggle.buildPermissionUri(generation))).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(opened).getNextStartedActivityForResult();
        assertNotNull(consent);

        ShadowVpnService.setPrepareResult(null);
        shadowOf(opened).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(opened.getApplication()).getNextStartedService();
        assertNotNull(start);
        assertEquals(V2rayVPNService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void theManualDirectSitesOfTheSettingsReachTheCoresRouting() throws Exception {
        prefs.edit().putString("flutter.smart_routing_manual_direct_sites", "example.org").commit();
        ShadowVpnService.setPrepareResult(null);
        activity.onConnectToggle();
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<V2rayVPNService> service = Robolectric.buildService(V2rayVPNService.class, start);
        VpnServices.markRunning(activity, V2rayVPNService.class);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject config = new JSONObject(V2RayService.getInstance().runtimeJson);
        org.json.JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        JSONObject direct = null;
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).toString().contains("example.org")) direct = rules.getJSONObject(i);
        }
        assertNotNull(rules.toString(), direct);
        assertEquals("direct", direct.getString("outboundTag"));
    }
}
