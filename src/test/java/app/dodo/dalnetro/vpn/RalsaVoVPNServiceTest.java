package app.dodo.dalnetro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import testing.ShadowVpnBuilder;
import testing.VpnServices;
import vpn.control.VpnStateController;

/** The sing-box backend: VpnStateController starts RalsaVoVPNService, which runs the core on a TUN, and stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, testing.ShadowTunDescriptor.class})
public class RalsaVoVPNServiceTest {
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":\"172.19.0.1/30\",\"mtu\":9000,\"auto_route\":true}],"
            + "\"outbounds\":[{\"type\":\"socks\",\"server\":\"127.0.0.1\",\"server_port\":1080}],"
            + "\"dns\":{\"servers\":[{\"address\":\"127.0.0.1\"}]}}";

    Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        ShadowVpnBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        VpnServices.clear(app);
    }

    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            RalsaVoVPNService.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    ServiceController<RalsaVoVPNService> startWith(String config) throws Exception {
        VpnStateController.INSTANCE.startRalsaVo(app, config, 0, 0, "SB server", false);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(RalsaVoVPNService.class.getName(), start.getComponent().getClassName());
        VpnServices.markRunning(app, RalsaVoVPNService.class);
        ServiceController<RalsaVoVPNService> service = Robolectric.buildService(RalsaVoVPNService.class, start);
        service.create().startCommand(0, 1);
        drain();
        return service;
    }

    @Test
    public void startRunsTheCoreOnTheTunAndStopClosesIt() throws Exception {
        ServiceController<RalsaVoVPNService> service = startWith(CONFIG);

        Properties state = VpnStateController.INSTANCE.readRalsaVoState(app);
        assertEquals("true", state.getProperty("running"));
        assertEquals("false", state.getProperty("starting"));
        assertNotNull(VpnStateController.boxService);
        assertTrue(VpnStateController.isRalsaVoActive(app));
        assertEquals("DoDo APP", ShadowVpnBuilder.session);
        assertEquals(9000, ShadowVpnBuilder.mtu);
        assertTrue(ShadowVpnBuilder.addresses.contains("172.19.0.1/30"));
        assertTrue(ShadowVpnBuilder.routes.contains("0.0.0.0/0"));
        // libbox's DNS address: the one after the tun address
        assertTrue(ShadowVpnBuilder.dnsServers.contains("172.19.0.2"));
        assertNotNull(service.get().getTunInterface());
        assertEquals("ralsavo", app.getSharedPreferences("FlutterSharedPreferences", 0)
                .getString("flutter.last_android_vpn_backend", null));

        VpnStateController.stopRalsaVo(app, false);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP", stop.getStringExtra("COMMAND"));
        service.withIntent(stop).startCommand(0, 2);
        drain();
        VpnServices.clear(app);

        assertNull(VpnStateController.boxService);
        assertNull(service.get().getTunInterface());
        assertEquals("false", VpnStateController.INSTANCE.readRalsaVoState(app).getProperty("running"));
        assertTrue(!VpnStateController.isRalsaVoActive(app));
    }

    @Test
    public void unreadableConfigRecordsTheCoreError() throws Exception {
        ServiceController<RalsaVoVPNService> service = startWith("{broken");
        Properties state = VpnStateController.INSTANCE.readRalsaVoState(app);
        assertEquals("false", state.getProperty("running"));
        assertTrue(String.valueOf(state.getProperty("last_error")), String.valueOf(state.getProperty("last_error")).startsWith("decode config"));
        assertNull(VpnStateController.boxService);
        assertNull(service.get().getTunInterface());
    }
}
