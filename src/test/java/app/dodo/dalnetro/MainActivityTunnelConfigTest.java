package app.dodo.dalnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import app.dodo.dalnetro.home.HomeState2;
import app.network.DnsAddressFamily;
import app.network.TunnelSettings;
import app.v2ray.control.V2rayController;
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import testing.ShadowVpnBuilder;
import testing.VpnServices;
import util.AppHelpers;
import vpn.control.VpnToggle;
import vpn.platform.V2RayService;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

/** The config MainActivity's connect hands to the core: Hysteria2 links, network page and LAN sharing settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {testing.ShadowVpnBuilder.class, testing.ShadowTunDescriptor.class})
public class MainActivityTunnelConfigTest {
    MainActivity activity;
    org.robolectric.android.controller.ServiceController<V2rayVPNService> service;

    @org.junit.After
    public void tearDown() {
        // The core and its service are process-wide: stopped for the next test
        if (service != null) {
            activity.onConnectToggle();
            service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
            VpnServices.clear(activity);
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        VpnToggle.commandInFlight.set(false);
        V2rayController.activeOperation = null;
        V2rayController.pendingOperations.clear();
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED;
        ShadowVpnBuilder.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VpnServices.clear(activity);
    }

    JSONObject connect(String link) throws Exception {
        VpnToggle.getPreferences(activity).edit().putString("flutter.last_server_link", link).commit();
        activity.profile.setValue(new HomeState2("", "", Collections.emptyList(), link, Collections.emptySet()));
        ShadowVpnService.setPrepareResult(null);
        activity.onConnectToggle();
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(start);
        VpnServices.markRunning(activity, V2rayVPNService.class);
        service = Robolectric.buildService(V2rayVPNService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(V2RayService.getInstance().runtimeJson);
    }

    static JSONObject inbound(JSONObject config, String tag) throws Exception {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            if (tag.equals(inbounds.getJSONObject(i).optString("tag"))) return inbounds.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void aHysteria2LinkConnectsWithItsOwnConfig() throws Exception {
        JSONObject config = connect("hy2://secret@127.0.0.1:8443/?sni=example.test&obfs=salamander&obfs-password=mask#Hy");
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("hysteria", proxy.getString("protocol"));
        assertEquals("127.0.0.1", proxy.getJSONObject("settings").getString("address"));
        assertEquals(8443, proxy.getJSONObject("settings").getInt("port"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("secret", stream.getJSONObject("hysteriaSettings").getString("auth"));
        assertEquals("example.test", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("mask", stream.getJSONObject("finalmask").getJSONArray("udp").getJSONObject(0).getJSONObject("settings").getString("password"));
    }

    @Test
    public void theNetworkPagesMtuAddressFamilyAndLanSharingReachTheCore() throws Exception {
        activity.saveNetwork(new TunnelSettings(1380, DnsAddressFamily.IPV4));
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.dodo.android.lan_sharing.v1",
                "{\"enabled\":true,\"port\":20808,\"requiresPassword\":true,\"user\":\"dodo\",\"password\":\"abcd1234\"}").commit();
        JSONObject config = connect(MainActivityVpnTest.LINK);

        assertEquals(1380, ShadowVpnBuilder.mtu);
        // The native core runs the TUN with the page's MTU
        assertTrue(app.dodo.dalnetro.core.RustXrayNative.nativeTunStatsText(
                V2RayService.getInstance().newCore.getCore().getHandle()).contains("mtu=1380"));
        assertEquals("UseIPv4", config.getJSONObject("dns").getString("queryStrategy"));
        JSONObject lan = inbound(config, "dodo-lan-share");
        assertNotNull(lan);
        assertEquals("0.0.0.0", lan.getString("listen"));
        assertEquals(20808, lan.getInt("port"));
        assertEquals("password", lan.getJSONObject("settings").getString("auth"));
        assertEquals("abcd1234", lan.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).getString("pass"));
    }

    @Test
    public void defaultSettingsLeaveTheMtuAndShareNothing() throws Exception {
        JSONObject config = connect(MainActivityVpnTest.LINK);
        assertEquals(1500, ShadowVpnBuilder.mtu);
        assertNull(inbound(config, "dodo-lan-share"));
        assertFalse(config.optJSONObject("dns") != null && config.getJSONObject("dns").has("queryStrategy"));
    }

    @Test
    public void hysteria2LinkRules() throws Exception {
        // A port list becomes the hopping ranges, the first range's start the port
        JSONObject hopping = AppHelpers.parseHysteria2Uri("hysteria2://p%40ss@[::1]:20000-30000,443/?mport=40000:41000&hop_interval=10s&up=50%20mbps").toJson();
        JSONObject out = hopping.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("::1", out.getJSONObject("settings").getString("address"));
        assertEquals(20000, out.getJSONObject("settings").getInt("port"));
        assertEquals("p@ss", out.getJSONObject("streamSettings").getJSONObject("hysteriaSettings").getString("auth"));
        JSONObject quic = out.getJSONObject("streamSettings").getJSONObject("finalmask").getJSONObject("quicParams");
        assertEquals("20000-30000,443,40000-41000", quic.getJSONObject("udpHop").getString("ports"));
        assertEquals(10, quic.getJSONObject("udpHop").getInt("interval"));
        assertEquals("50 mbps", quic.getString("brutalUp"));
        assertFalse(AppHelpers.isHysteria2Link("vless://x@h:1"));
        // No password: refused
        try {
            AppHelpers.parseHysteria2Uri("hy2://127.0.0.1:443").toJson();
            throw new AssertionError("accepted a link without password");
        } catch (IllegalArgumentException expected) {
        }
    }
}
