package app.v2ray.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import vpn.platform.V2RayService;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

/** Connect and disconnect through V2rayController and V2rayVPNService, with the libv2ray stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {testing.ShadowVpnBuilder.class, testing.ShadowTunDescriptor.class})
public class V2rayControllerTest {
    static final String CONFIG = "{\"inbounds\":[{\"protocol\":\"socks\",\"port\":10808}],"
            + "\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":4433}]}}]}";

    final List<String> events = new ArrayList<>();
    Application app;

    ServiceListener listener() {
        return new ServiceListener() {
            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onFailed(String reason, String message) {
                events.add("failed:" + reason + ":" + message);
            }
        };
    }

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = ApplicationProvider.getApplicationContext();
        testing.ShadowVpnBuilder.reset();
        V2rayController.activeOperation = null;
        V2rayController.pendingOperations.clear();
        XrayTunSupport.runtimeState = V2rayState.V2RAY_DISCONNECTED;
    }

    /** Runs the START the controller dispatched on a real service instance and returns it. */
    ServiceController<V2rayVPNService> runDispatchedStart() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the controller starts the VPN service", started);
        assertEquals(V2rayVPNService.class.getName(), started.getComponent().getClassName());
        ServiceController<V2rayVPNService> controller = Robolectric.buildService(V2rayVPNService.class, started);
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * With VPN permission the service builds the TUN from the config (routes, DNS bridge address,
     * MTU of the injected tun inbound, the app kept out), hands it to the core and acknowledges the
     * START; a STOP then tears it down and is acknowledged after onDestroy.
     */
    @Test
    public void startBuildsTheTunRunsTheCoreAndStopTearsItDown() {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        V2rayController.start(app, "Test server", CONFIG, new ArrayList<>(), new ArrayList<>(), 1, listener());
        ServiceController<V2rayVPNService> service = runDispatchedStart();

        assertEquals("Test server", testing.ShadowVpnBuilder.session);
        assertEquals(1500, testing.ShadowVpnBuilder.mtu);
        assertTrue(testing.ShadowVpnBuilder.addresses.contains("26.26.26.1/30"));
        assertTrue(testing.ShadowVpnBuilder.routes.contains("0.0.0.0/0"));
        assertTrue(testing.ShadowVpnBuilder.routes.contains("::/0"));
        assertTrue(testing.ShadowVpnBuilder.dnsServers.contains("26.26.26.2"));
        assertTrue(testing.ShadowVpnBuilder.disallowed.contains(app.getPackageName()));
        assertEquals(java.util.Arrays.asList("finished"), events);
        assertTrue(V2RayService.getInstance().isRunning());
        assertEquals(V2rayState.V2RAY_CONNECTED, XrayTunSupport.runtimeState);
        assertNull(V2rayController.activeOperation);

        testing.VpnServices.markRunning(app, V2rayVPNService.class);
        V2rayController.enqueue(new ControllerOperation(app, xray.tun.ServiceCommand.STOP_SERVICE, 1, null, listener(), false));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(xray.tun.ServiceCommand.STOP_SERVICE, stop.getSerializableExtra("COMMAND"));
        service.withIntent(stop).startCommand(0, 2);
        testing.VpnServices.clear(app);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("finished", "finished"), events);
        assertTrue(!V2RayService.getInstance().isRunning());
        assertEquals(V2rayState.V2RAY_DISCONNECTED, XrayTunSupport.runtimeState);
    }

    @Test
    public void withoutVpnPermissionTheStartFailsAndTheCoreStaysDown() {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        V2rayController.start(app, "Test server", CONFIG, new ArrayList<>(), new ArrayList<>(), 1, listener());
        ServiceController<V2rayVPNService> service = runDispatchedStart();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).endsWith("VPN permission is not granted"));
        assertTrue(!V2RayService.getInstance().isRunning());
    }

    @Test
    public void proxyOnlyModeRunsTheCoreWithoutATun() {
        V2rayController.start(app, "Proxy", CONFIG, new ArrayList<>(), new ArrayList<>(), 2, listener());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService.class.getName(),
                started.getComponent().getClassName());
        ServiceController<dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService> service =
                Robolectric.buildService(dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService.class, started);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("finished"), events);
        assertTrue(V2RayService.getInstance().isRunning());
        assertTrue(testing.ShadowVpnBuilder.routes.isEmpty());

        testing.VpnServices.markRunning(app, dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService.class);
        V2rayController.enqueue(new ControllerOperation(app, xray.tun.ServiceCommand.STOP_SERVICE, 2, null, listener(), false));
        Intent stop = shadowOf(app).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        testing.VpnServices.clear(app);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("finished", "finished"), events);
        assertTrue(!V2RayService.getInstance().isRunning());
    }

    @Test
    public void unreadableConfigFailsWithoutStartingAService() {
        V2rayController.start(app, "Broken", "{not json", new ArrayList<>(), new ArrayList<>(), 1, listener());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("failed:INVALID_CONFIG"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void configWithoutOutboundsIsRejectedByTheCore() {
        V2rayController.start(app, "Empty", "{\"inbounds\":[]}", new ArrayList<>(), new ArrayList<>(), 1, listener());
        ServiceController<V2rayVPNService> service = runDispatchedStart();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed:START_SERVICE_FAILED:"));
        assertTrue(!V2RayService.getInstance().isRunning());
    }
}
