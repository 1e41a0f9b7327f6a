package vpn.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.dodo.dalnetro.R;
import java.io.File;

import android.net.VpnService;

import app.dodo.dalnetro.core.RustSocketProtector;
import app.json.AddressCache;
import app.json.NewCoreManager;
import app.json.ServerConfig;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoGeoDataStore;
import libv2ray.CoreCallbackHandler;
import service.ProxyState;
import libv2ray.CoreController;
import libv2ray.Libv2ray;
import xray.tun.V2rayConfig;
import xray.tun.V2rayState;
import xray.tun.XrayTunSupport;

/**
 * The one xray core of the process (libv2ray's CoreController) and the service that owns it:
 * V2rayVPNService or V2rayProxyOnlyService attach while no other live owner holds it, start and
 * stop the core, and detach in onDestroy. The services call it by two sets of names
 * (getInstance/instance, enterForeground/prepareForeground, attachService/claimForeground,
 * detachService/releaseService, isRunning/isCoreRunning). Written from its callers.
 */
public final class V2RayService implements CoreCallbackHandler {
    private static final V2RayService INSTANCE = new V2RayService();
    public static final String CHANNEL_ID = "dodo_xray_vpn";
    public static final int NOTIFICATION_ID = 1;

    public V2rayState state = V2rayState.V2RAY_DISCONNECTED;
    public Object serviceListener;
    public CoreController core;
    /**
     * The native core on the VPN's TUN (NewCoreManager, over RustXrayNative), null while none
     * runs; the proxy-only service, which has no TUN, runs libv2ray's CoreController.
     */
    public NewCoreManager newCore;
    /** The config the native core was given (NewCoreManager.buildRuntimeConfig's json). */
    public String runtimeJson;

    public static V2RayService getInstance() {
        return INSTANCE;
    }

    public static V2RayService instance() {
        return INSTANCE;
    }

    /**
     * Puts the service in the foreground with the connection notification (its Disconnect action
     * goes to ToggleVpnReceiver). False when Android refuses.
     */
    public static boolean enterForeground(Service service, V2rayConfig config) {
        try {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, service.getString(R.string.notification_channel_vpn), NotificationManager.IMPORTANCE_LOW));
            }
            Intent disconnect = new Intent("app.dodo.dalnetro.action.DISCONNECT_VPN")
                    .setClassName(service, "app.dodo.dalnetro.vpn.ToggleVpnReceiver");
            PendingIntent disconnectIntent = PendingIntent.getBroadcast(service, 2004, disconnect,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = config != null && config.sessionName != null ? config.sessionName : service.getString(R.string.app_name);
            Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(service.getString(config == null ? R.string.vpn_notification_connecting : R.string.vpn_notification_connected))
                    .setSmallIcon(XrayTunSupport.cachedCount != 0 ? XrayTunSupport.cachedCount : R.drawable.ic_stat_notify_253)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.ic_stat_notify_253, service.getString(R.string.vpn_action_disconnect), disconnectIntent)
                    .build();
            service.startForeground(NOTIFICATION_ID, notification);
            return true;
        } catch (Exception e) {
            Log.e("V2RayService", "Unable to enter foreground", e);
            return false;
        }
    }

    public static boolean prepareForeground(Service service, V2rayConfig config) {
        return enterForeground(service, config);
    }

    /** Takes the core for this service unless another service owns a running core. */
    public synchronized boolean attachService(Object service) {
        if (serviceListener != null && serviceListener != service && isRunning()) {
            return false;
        }
        serviceListener = service;
        return true;
    }

    public boolean claimForeground(Object service) {
        return attachService(service);
    }

    public synchronized void detachService(Object service) {
        if (serviceListener == service) {
            serviceListener = null;
        }
    }

    public void releaseService(Object service) {
        detachService(service);
    }

    public synchronized boolean isRunning() {
        return newCore != null && newCore.getCore().isRunning() || core != null && core.getIsRunning();
    }

    public boolean isCoreRunning() {
        return isRunning();
    }

    /**
     * The proxy-only service's stop: a running core is stopped; true once the core no longer runs.
     */
    public synchronized boolean isCoreStopped() {
        if (isRunning()) {
            stopCore();
        }
        return !isRunning();
    }

    /**
     * Starts the core with the config JSON on the given TUN descriptor (0 for proxy only). On a
     * TUN the native core runs: the config is prepared for it (server names pinned in dns.hosts,
     * the address cache, one TUN inbound) and started, its sockets protected by the VPN service.
     */
    public synchronized boolean startCore(V2rayConfig config, int tunFd) {
        if (tunFd > 0) {
            return startNewCore(config, tunFd);
        }
        try {
            if (core == null) {
                core = Libv2ray.newCoreController(this);
            }
            core.startLoop(config.configJson, tunFd);
            state = V2rayState.V2RAY_CONNECTED;
            XrayTunSupport.runtimeState = state;
            return core.getIsRunning();
        } catch (Exception e) {
            Log.e("V2RayService", "Xray core failed to start", e);
            state = V2rayState.V2RAY_DISCONNECTED;
            return false;
        }
    }

    public synchronized boolean stopCore() {
        if (newCore != null) {
            NewCoreManager stopping = newCore;
            newCore = null;
            stopping.stop();
            DodoGeoDataStore.releaseCoreLease();
        }
        try {
            if (core != null && core.getIsRunning()) {
                core.stopLoop();
            }
            state = V2rayState.V2RAY_DISCONNECTED;
            XrayTunSupport.runtimeState = state;
            return true;
        } catch (Exception e) {
            Log.e("V2RayService", "Xray core failed to stop", e);
            return false;
        }
    }

    private boolean startNewCore(V2rayConfig config, int tunFd) {
        try {
            final Service service = ((ProxyState) serviceListener).getService();
            AddressCache.restore(new File(service.getNoBackupFilesDir(), "dodo-server-addresses-v1.json"));
            // The LAN sharing inbound (TunnelSettings) rides next to the TUN inbound
            String lanInbound = null;
            org.json.JSONArray inbounds = new org.json.JSONObject(config.configJson).optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                org.json.JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound != null && "dodo-lan-share".equals(inbound.optString("tag"))) {
                    lanInbound = inbound.toString();
                }
            }
            ServerConfig prepared = NewCoreManager.buildRuntimeConfig(config.configJson, lanInbound);
            String geodata = DodoGeoDataStore.resolveForCore(service);
            RustSocketProtector protector = fd -> ((VpnService) service).protect(fd);
            newCore = NewCoreManager.start(service, prepared.getJson(), tunFd, prepared.getMtu(),
                    geodata != null ? geodata : "", protector);
            runtimeJson = prepared.getJson();
            state = V2rayState.V2RAY_CONNECTED;
            XrayTunSupport.runtimeState = state;
            return true;
        } catch (Exception e) {
            Log.e("V2RayService", "Xray core failed to start", e);
            state = V2rayState.V2RAY_DISCONNECTED;
            return false;
        }
    }

    @Override
    public long startup() {
        return 0L;
    }

    @Override
    public long shutdown() {
        return 0L;
    }

    @Override
    public long onEmitStatus(long code, String message) {
        return 0L;
    }
}
