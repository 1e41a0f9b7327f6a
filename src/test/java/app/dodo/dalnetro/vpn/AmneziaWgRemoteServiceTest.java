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
import org.robolectric.shadows.ShadowVpnService;

import testing.VpnServices;
import vpn.control.VpnStateController;

/** The AmneziaWG backend: VpnStateController starts AmneziaWgRemoteService, which brings the tunnel up, and stops it. */
@RunWith(RobolectricTestRunner.class)
public class AmneziaWgRemoteServiceTest {
    static final String CONFIG = "[Interface]\nAddress = 10.8.0.2/32\n[Peer]\nEndpoint = 127.0.0.1:51820\n";

    Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        ShadowVpnService.setPrepareResult(null);
        VpnServices.clear(app);
    }

    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            AmneziaWgRemoteService.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    ServiceController<AmneziaWgRemoteService> startWith(String config) throws Exception {
        VpnStateController.INSTANCE.startAmnezia(app, config, "AWG server", false);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals("app.dodo.dalnetro.amneziawg.START", start.getAction());
        VpnServices.markRunning(app, AmneziaWgRemoteService.class);
        ServiceController<AmneziaWgRemoteService> service = Robolectric.buildService(AmneziaWgRemoteService.class, start);
        service.create().startCommand(0, 1);
        drain();
        return service;
    }

    @Test
    public void startBringsTheTunnelUpAndStopTakesItDown() throws Exception {
        ServiceController<AmneziaWgRemoteService> service = startWith(CONFIG);
        Properties state = VpnStateController.INSTANCE.readAmneziaState(app);
        assertEquals("true", state.getProperty("running"));
        assertTrue(VpnStateController.INSTANCE.isAmneziaActive(app));
        assertNotNull(VpnStateController.INSTANCE.getTunnel());
        assertEquals("awg-server", VpnStateController.INSTANCE.getTunnel().name);
        assertTrue(VpnStateController.INSTANCE.isBackendActive());

        VpnStateController.INSTANCE.stopAmnezia(app, false);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("app.dodo.dalnetro.amneziawg.STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        drain();
        VpnServices.clear(app);

        assertNull(VpnStateController.INSTANCE.getTunnel());
        assertEquals("false", VpnStateController.INSTANCE.readAmneziaState(app).getProperty("running"));
        assertTrue(!VpnStateController.INSTANCE.isAmneziaActive(app));
    }

    @Test
    public void unreadableConfigRecordsTheError() throws Exception {
        startWith("not a config");
        drain();
        Properties state = VpnStateController.INSTANCE.readAmneziaState(app);
        assertEquals("false", state.getProperty("running"));
        assertEquals("Unable to parse AmneziaWG config", state.getProperty("last_error"));
        assertNull(VpnStateController.INSTANCE.getTunnel());
    }
}
