package app.dodo.dalnetro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.dodo.dalnetro.R;
import app.network.NetworkMessages;
import app.dodo.dalnetro.widget.QuickVpnWidgetProvider;
import app.v2ray.control.V2rayController;
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import testing.VpnServices;
import vpn.control.NorroFenStore;
import vpn.control.VpnPrefsWriter;
import vpn.control.VpnToggle;
import xray.tun.ServiceCommand;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

/** The widget and notification actions: TOGGLE_VPN through ToggleVpnReceiver, and the widget drawing the state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {testing.ShadowVpnBuilder.class, testing.ShadowTunDescriptor.class})
public class ToggleVpnReceiverTest {
    static final String CONFIG = "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":10808}],"
            + "\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":4433}]}}]}";
    static final String LINK = "vless://id@127.0.0.1:4433#Test";

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = VpnToggle.getPreferences(app);
        VpnToggle.commandInFlight.set(false);
        V2rayController.activeOperation = null;
        V2rayController.pendingOperations.clear();
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED;
        VpnServices.clear(app);
        ShadowVpnService.setPrepareResult(null);
        SharedPreferences.Editor editor = prefs.edit().clear()
                .putBoolean("flutter.vpn_disclosure_accepted", true)
                .putString("flutter.last_server_link", LINK);
        new VpnPrefsWriter("v2ray", LINK, "", "Disconnect", CONFIG, "Test", Arrays.asList()).invoke(editor);
        editor.commit();
        wifi(app);
    }

    /** The device is on a Wi-Fi network with internet (Robolectric's default network reports no capabilities). */
    public static void wifi(Application app) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action).setClassName(app, ToggleVpnReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toggleBroadcastConnectsTheSavedServerAndDisconnectsIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(QuickVpnWidgetProvider.class, R.layout.quick_vpn_widget);
        assertEquals(app.getString(R.string.vpn_tile_disconnected), stateText(widgets, widget));

        send("app.dodo.dalnetro.action.TOGGLE_VPN");
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(V2rayVPNService.class.getName(), start.getComponent().getClassName());
        ServiceController<V2rayVPNService> service = Robolectric.buildService(V2rayVPNService.class, start);
        VpnServices.markRunning(app, V2rayVPNService.class);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("flutter.vpn_enabled", false));
        assertTrue(NorroFenStore.syncState(app, false).running);
        // The widget redraws from the surface state.
        assertEquals(app.getString(R.string.vpn_tile_connected), stateText(widgets, widget));

        send("app.dodo.dalnetro.action.DISCONNECT_VPN");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ServiceCommand.STOP_SERVICE, stop.getSerializableExtra("COMMAND"));
        service.withIntent(stop).startCommand(0, 2);
        VpnServices.clear(app);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("flutter.vpn_enabled", true));
        assertFalse(prefs.getBoolean("flutter.vpn_user_desired_enabled", true));
        send("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES");
        assertEquals(app.getString(R.string.vpn_tile_disconnected), stateText(widgets, widget));
    }

    @Test
    public void offlineConnectShowsTheNoNetworkTextAndStartsNothing() {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        send("app.dodo.dalnetro.action.CONNECT_VPN");
        assertEquals(NetworkMessages.INSTANCE.getText("en", "noNetwork"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    static String stateText(ShadowAppWidgetManager widgets, int widget) {
        View view = widgets.getViewFor(widget);
        return String.valueOf(((TextView) view.findViewById(R.id.quick_vpn_widget_state)).getText());
    }
}
