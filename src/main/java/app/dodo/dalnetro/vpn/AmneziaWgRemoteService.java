package app.dodo.dalnetro.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.dodo.dalnetro.R;
import app.vpn.AmneziaBackend;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tunnel.AmneziaTunnel;
import vpn.control.AmneziaWgTask;
import vpn.control.LifecycleLease;
import vpn.control.ReconnectTask;
import vpn.control.ServiceActionTask;
import vpn.control.ServiceStopTask;
import vpn.control.VpnStateController;
import vpn.platform.NamedThreadFactory;

/**
 * The AmneziaWG VPN service, started by VpnStateController.startAmnezia with the actions
 * app.dodo.dalnetro.amneziawg.START (extras CONFIG, SERVER_NAME) and .STOP. Like
 * RalsaVoVPNService, every start or stop takes a fresh lease (currentTunnel); the lifecycle tasks
 * run one at a time on executor and act only while their lease is current. The tunnel state
 * lives in VpnStateController (backend, tunnel, amneziawg_state.properties). Written from its
 * callers.
 */
public class AmneziaWgRemoteService extends VpnService {
    public static final VpnStateController STATE = VpnStateController.INSTANCE;
    public static final VpnStateController controller = STATE;
    public static final VpnStateController tunnelManager = STATE;
    public static final Object lock = new Object();
    public static LifecycleLease currentTunnel;
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    static long instanceCount;
    static long leaseCounter;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long instanceId;
    public volatile String serverName;
    public volatile boolean running;
    public volatile boolean destroyed;
    public volatile LifecycleLease session;

    public AmneziaWgRemoteService() {
        synchronized (lock) {
            instanceId = ++instanceCount;
        }
    }

    public final Notification buildNotification(String name, boolean connecting) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("amneziawg_vpn",
                    getString(R.string.notification_channel_vpn), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent disconnect = PendingIntent.getBroadcast(this, 3002,
                new Intent("app.dodo.dalnetro.action.DISCONNECT_VPN")
                        .setClassName(this, "app.dodo.dalnetro.vpn.ToggleVpnReceiver"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String state = getString(connecting ? R.string.vpn_notification_connecting : R.string.vpn_notification_connected);
        return new NotificationCompat.Builder(this, "amneziawg_vpn")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(name == null ? state : name + " · " + state)
                .setSmallIcon(R.drawable.ic_stat_notify_253)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_stat_notify_253, getString(R.string.vpn_action_disconnect), disconnect)
                .build();
    }

    public final void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(3001);
    }

    final LifecycleLease newLease() {
        synchronized (lock) {
            LifecycleLease lease = new LifecycleLease(instanceId, ++leaseCounter);
            currentTunnel = lease;
            return lease;
        }
    }

    public final boolean isCurrentTunnel(LifecycleLease lease, boolean expectedRunning) {
        synchronized (this) {
            if (destroyed || session != lease || running != expectedRunning) {
                return false;
            }
        }
        return STATE.isAmneziaWgCurrent(lease);
    }

    public final boolean runIfCurrent(LifecycleLease lease, boolean expectedRunning,
                                      kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        synchronized (this) {
            if (destroyed || session != lease || running != expectedRunning) {
                return false;
            }
            return STATE.runIfAmneziaWgCurrent(lease, action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"app.dodo.dalnetro.amneziawg.START".equals(intent.getAction())) {
            stopTunnel(startId);
            return Service.START_NOT_STICKY;
        }
        serverName = intent.getStringExtra("SERVER_NAME");
        String config = intent.getStringExtra("CONFIG");
        LifecycleLease lease = newLease();
        synchronized (this) {
            session = lease;
            running = true;
        }
        startForeground(3001, buildNotification(serverName, true));
        runIfCurrent(lease, true, new AmneziaWgTask(this, 3));
        if (config == null || config.trim().isEmpty()) {
            fail(lease, startId, "Missing AmneziaWG config");
        } else if (prepare(this) != null) {
            fail(lease, startId, "VPN permission is required");
        } else {
            executor.execute(() -> connect(lease, startId, config));
        }
        return Service.START_NOT_STICKY;
    }

    final void connect(LifecycleLease lease, int startId, String config) {
        if (!isCurrentTunnel(lease, true)) {
            return;
        }
        try {
            AmneziaBackend backend = STATE.getBackend() != null ? STATE.getBackend() : new AmneziaBackend();
            AmneziaTunnel tunnel = new AmneziaTunnel(STATE.toSafeTag(serverName));
            backend.setTunnelState(tunnel, 0, config);
            STATE.setBackend(backend);
            STATE.setTunnel(tunnel);
        } catch (Exception error) {
            String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            STATE.setLastError(message);
            fail(lease, startId, message);
            return;
        }
        runIfCurrent(lease, true, new AmneziaWgTask(this, 0));
        handler.post(() -> runIfCurrent(lease, true, new ServiceActionTask(this, serverName, 1)));
    }

    /** A start that failed: the error is recorded and the service stops. */
    final void fail(LifecycleLease lease, int startId, String message) {
        synchronized (this) {
            if (destroyed || session != lease || !running) {
                return;
            }
            running = false;
        }
        runIfCurrent(lease, false, new ServiceActionTask(this, message, 2));
        executor.execute(() -> finishStop(lease, startId, 0, message));
    }

    final void stopTunnel(int startId) {
        LifecycleLease lease = newLease();
        synchronized (this) {
            session = lease;
            running = false;
        }
        handler.removeCallbacksAndMessages(null);
        executor.execute(new ServiceStopTask(this, lease, startId, 1));
    }

    /**
     * Takes the tunnel down. Once stopped the state is recorded and the service ends
     * (ServiceStopTask); otherwise the stop is retried with backoff (ReconnectTask).
     */
    public final void finishStop(LifecycleLease lease, int startId, int attempt, String message) {
        if (!isCurrentTunnel(lease, false)) {
            return;
        }
        boolean stopped = STATE.stopTunnel(null);
        if (!isCurrentTunnel(lease, false)) {
            return;
        }
        if (stopped) {
            runIfCurrent(lease, false, new ServiceActionTask(this, message, 0));
            handler.post(new ServiceStopTask(this, lease, startId, 0));
            return;
        }
        runIfCurrent(lease, false, new ServiceActionTask(this, message, 2));
        handler.post(new ReconnectTask(this, lease, startId, attempt, message, 0));
    }

    @Override
    public void onRevoke() {
        stopTunnel(0);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            running = false;
        }
        handler.removeCallbacksAndMessages(null);
        Context context = getApplicationContext();
        executor.execute(() -> {
            if (STATE.stopTunnel(null)) {
                STATE.writeAmneziaState(context, false, false, 0L, 0L, null, null);
            }
        });
        super.onDestroy();
    }
}
