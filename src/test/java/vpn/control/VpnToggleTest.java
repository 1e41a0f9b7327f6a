package vpn.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.v2ray.control.V2rayController;
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import testing.VpnServices;
import xray.tun.ServiceCommand;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

/** The surface toggle (vpn.control.VpnToggle) connecting and disconnecting the saved v2ray server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {testing.ShadowVpnBuilder.class, testing.ShadowTunDescriptor.class})
public class VpnToggleTest {
    static final String CONFIG = "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":10808}],"
            + "\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":4433}]}}]}";
    static final String LINK = "vless://id@127.0.0.1:4433#Test";

    Application app;
    SharedPreferences prefs;
    final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = VpnToggle.getPreferences(app);
        VpnToggle.commandInFlight.set(false);
        VpnToggle.desiredRunning = null;
        VpnToggle.requestedOverride = null;
        VpnToggle.pendingGeneration = null;
        VpnToggle.pendingCallback = null;
        V2rayController.activeOperation = null;
        V2rayController.pendingOperations.clear();
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED;
        VpnServices.clear(app);
        ShadowVpnService.setPrepareResult(null);
        prefs.edit()
                .putBoolean("flutter.vpn_disclosure_accepted", true)
                .putString("flutter.last_server_link", LINK)
                .commit();
    }

    void savePrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        new VpnPrefsWriter("v2ray", LINK, "", "Disconnect", CONFIG, "Test", Arrays.asList("org.example.bank"))
                .invoke(editor);
        editor.commit();
    }

    @Test
    public void toggleConnectsTheSavedServerAndDisconnectsIt() {
        savePrefs();
        assertEquals("v2ray", VpnToggle.resolveLastBackend(prefs));

        VpnToggle.requestToggle(app, Boolean.TRUE, results::add, null, 64);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(V2rayVPNService.class.getName(), start.getComponent().getClassName());
        ServiceController<V2rayVPNService> service = Robolectric.buildService(V2rayVPNService.class, start);
        VpnServices.markRunning(app, V2rayVPNService.class);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true), results);
        assertTrue(prefs.getBoolean("flutter.vpn_enabled", false));
        assertEquals("v2ray", prefs.getString("flutter.active_android_vpn_backend", null));
        // The saved blocked app is kept out of the tunnel.
        assertTrue(testing.ShadowVpnBuilder.disallowed.contains("org.example.bank"));
        NorroFenState state = NorroFenStore.syncState(app, false);
        assertTrue(state.running);
        assertFalse(state.transitioning);

        VpnToggle.requestToggle(app, Boolean.FALSE, results::add, null, 64);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ServiceCommand.STOP_SERVICE, stop.getSerializableExtra("COMMAND"));
        service.withIntent(stop).startCommand(0, 2);
        VpnServices.clear(app);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true, true), results);
        assertFalse(prefs.getBoolean("flutter.vpn_enabled", true));
        assertNull(prefs.getString("flutter.active_android_vpn_backend", null));
        assertFalse(NorroFenStore.syncState(app, false).running);
    }

    @Test
    public void withoutTheDisclosureTheAppIsOpenedForPermission() {
        savePrefs();
        prefs.edit().putBoolean("flutter.vpn_disclosure_accepted", false).commit();
        VpnToggle.requestToggle(app, Boolean.TRUE, results::add, null, 64);

        assertEquals(Arrays.asList(false), results);
        assertNull(shadowOf(app).getNextStartedService());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("app.dodo.dalnetro.MainActivity", opened.getComponent().getClassName());
        assertEquals("dodoapp", opened.getData().getScheme());
        assertEquals("vpn-permission", opened.getData().getAuthority());
        assertNotNull(opened.getData().getQueryParameter("generation"));
    }

    @Test
    public void withoutASavedConfigNothingStarts() {
        prefs.edit().clear().putBoolean("flutter.vpn_disclosure_accepted", true).commit();
        assertNull(VpnToggle.resolveLastBackend(prefs));
        VpnToggle.requestToggle(app, Boolean.TRUE, results::add, null, 64);
        assertEquals(Arrays.asList(false), results);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aSelectedServerOtherThanTheSavedOneHasNoBackend() {
        savePrefs();
        prefs.edit().putString("flutter.last_server_link", "vless://other@127.0.0.1:1#Other").commit();
        assertNull(VpnToggle.resolveLastBackend(prefs));
    }
}
