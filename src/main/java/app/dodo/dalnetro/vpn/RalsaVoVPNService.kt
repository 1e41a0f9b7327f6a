/*
 * Runs the app's VPN as a foreground service, with start and stop work handed to one shared
 * background thread. Each START or STOP command takes a fresh LifecycleLease from a counter under
 * the companion lock, then stores it in currentSession together with the running flag under the
 * service's own monitor. Work that finishes later must pass isCurrent or runIfCurrent, which
 * compare that lease, running, destroyed and VpnStateController's own check, so leftover work from
 * a replaced session is ignored. The tunnel descriptor has its own lock, separate from the session
 * state.
 */
package app.dodo.dalnetro.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R

import dispatch.ServiceTask

import vpn.platform.NamedThreadFactory

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import vpn.control.CoreStartTask
import vpn.control.LifecycleLease2 as LifecycleLease
import vpn.control.ServiceFinishTask
import vpn.control.ServiceStateAction
import vpn.control.RalsaVoServiceAction
import vpn.control.RalsaVoStopTask
import vpn.control.VpnStateController

class RalsaVoVPNService : VpnService() {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each service object gets a distinct, increasing number, and newSession pairs it with the
     * session counter so leases differ across service instances.
     */
    val instanceId: Long = synchronized(lock) { ++instanceCount }
    var tunInterface: ParcelFileDescriptor? = null
    val tunLock = Any()
    @Volatile var currentSession: LifecycleLease? = null
    @Volatile var serverName: String? = null
    @Volatile var running = false
    @Volatile var destroyed = false
    @JvmField
    @Volatile var startId = 0

    /**
     * The channel is created on every call on Android O and later. The text joins the server name
     * and state, for example "Alpha · " plus the connected string; with no server name, it is the
     * state string alone.
     */
    fun buildNotification(connecting: Boolean): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    "ralsavo_vpn",
                    getString(R.string.notification_channel_vpn),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    setShowBadge(false)
                },
            )
        }
        val disconnectIntent = PendingIntent.getBroadcast(
            this,
            2002,
            android.content.Intent().setClassName(this, "app.dodo.dalnetro.vpn.ToggleVpnReceiver")
                .setAction("app.dodo.dalnetro.action.DISCONNECT_VPN"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val launchIntent = PendingIntent.getActivity(
            this,
            2003,
            android.content.Intent(this, MainActivity::class.java)
                .addFlags(
                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val stateTitle = getString(
            if (connecting) R.string.vpn_notification_connecting else R.string.vpn_notification_connected,
        )
        val contentText = serverName?.let { name -> "$name · $stateTitle" } ?: stateTitle
        val builder = NotificationCompat.Builder(this, "ralsavo_vpn")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_stat_notify_253)
            .setContentIntent(launchIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory("service")
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // A missing or blank saved label falls back to the bundled disconnect string.
        val label = getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE,
        ).getString("flutter.last_disconnect_label", null)
            ?.takeIf(String::isNotBlank)
            ?: getString(R.string.vpn_action_disconnect)
        builder.addAction(R.drawable.ic_stat_notify_253, label, disconnectIntent)
        return builder.build()
    }

    /**
     * lastSession keeps the most recent lease handed out by any instance, since the counters and
     * this field are shared through the companion.
     */
    fun newSession(): LifecycleLease =
        synchronized(lock) {
            LifecycleLease(instanceId, ++sessionCounter).also { lastSession = it }
        }

    /**
     * Taking a new lease makes callbacks from the previous session fail the currency checks.
     * startId keeps the larger value, so an older stop id never lowers it.
     */
    fun stopVpn(id: Int) {
        val session = newSession()
        synchronized(this) {
            running = false
            startId = maxOf(startId, id)
            currentSession = session
        }
        // Drops every pending main-thread post, such as finish tasks from earlier sessions, before
        // the stop is queued.
        mainHandler.removeCallbacksAndMessages(null)
        executor.execute(RalsaVoStopTask(this, session, 1))
    }

    /**
     * Close errors are swallowed and the field is cleared anyway, so repeated calls do nothing
     * further.
     */
    fun closeTunInterface() {
        synchronized(tunLock) {
            runCatching { tunInterface?.close() }
            tunInterface = null
        }
    }

    /**
     * The check and the clearing of running happen in one synchronized block. A second report for
     * the same session therefore sees running as false and returns, so only the first failure
     * queues work.
     */
    fun reportFailure(
        session: LifecycleLease,
        id: Int,
        error: String,
    ) {
        val shouldStop = synchronized(this) {
            (!destroyed && currentSession == session && running && VpnStateController.isRalsaVoCurrent(session))
                .also { if (it) running = false }
        }
        if (!shouldStop) {
            return
        }
        runIfCurrent(session, expectedRunning = false, RalsaVoServiceAction(this, error, 2))
        executor.execute(CoreStartTask(this, session, id, error, 2))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        // A null intent is handled as a stop request.
        if (intent == null) {
            stopVpn(id)
            return Service.START_NOT_STICKY
        }

        val command = intent.getStringExtra("COMMAND").orEmpty()
        if (command == COMMAND_START) {
            // Blank names become null, so the notification then shows only the state.
            serverName = intent.getStringExtra("SERVER_NAME")?.trim()?.takeIf(String::isNotEmpty)
            val session = newSession()
            synchronized(this) {
                running = true
                startId = id
                currentSession = session
            }
            // Called before any early return, so the foreground notification is shown even when
            // the start fails below.
            startForeground(NOTIFICATION_ID, buildNotification(connecting = true))
            mainHandler.removeCallbacksAndMessages(null)
            runIfCurrent(session, expectedRunning = true, ServiceStateAction(this, 3))
            val payload = intent.getStringExtra("CONFIG_JSON").orEmpty()
            // Both failure checks run after running is set to true; reportFailure requires that
            // flag, so it can stop the session.
            if (payload.isBlank()) {
                reportFailure(session, id, "Missing sing-box config")
                return Service.START_NOT_STICKY
            }
            // prepare returns an Intent while user consent for the VPN is still needed.
            if (prepare(this) != null) {
                reportFailure(session, id, "VPN permission is required")
                return Service.START_NOT_STICKY
            }
            executor.execute(CoreStartTask(this, session, payload, id))
            // START_STICKY is returned only when the config actually reaches the start task.
            return Service.START_STICKY
        }
        if (command == COMMAND_STOP) {
            stopVpn(id)
        }
        return Service.START_NOT_STICKY
    }

    /**
     * destroyed is set first, so every later isCurrent or runIfCurrent call returns false. If no
     * session was ever stored, the tunnel is closed here directly; otherwise closing is left to
     * the queued stop task.
     */
    override fun onDestroy() {
        val session = synchronized(this) {
            destroyed = true
            running = false
            currentSession
        }
        mainHandler.removeCallbacksAndMessages(null)
        session ?: run {
            closeTunInterface()
            super.onDestroy()
            return
        }
        // The single-thread executor runs this after any start or stop task already queued.
        executor.execute(RalsaVoStopTask(session, this))
        super.onDestroy()
    }

    override fun onRevoke() {
        // Revocation carries no start id, so the last recorded one is reused.
        stopVpn(startId)
        super.onRevoke()
    }

    /**
     * The service flags are read under the monitor, but the controller check runs after the lock
     * is released, so the state can change between the two.
     */
    fun isCurrent(session: LifecycleLease, expectedRunning: Boolean): Boolean =
        synchronized(this) {
            !destroyed &&
                currentSession == session &&
                running == expectedRunning
        } && VpnStateController.isRalsaVoCurrent(session)

    /**
     * Unlike isCurrent, the controller is called while the monitor is held, so block runs only
     * while the flags still match. The result is false on a mismatch; otherwise it is whatever the
     * controller returns.
     */
    fun runIfCurrent(
        session: LifecycleLease,
        expectedRunning: Boolean,
        block: () -> Unit,
    ): Boolean = synchronized(this) {
        if (!destroyed &&
            currentSession == session &&
            running == expectedRunning
        ) {
            VpnStateController.runIfRalsaVoCurrent(session, block)
        } else {
            false
        }
    }

    fun finishSession(session: LifecycleLease, id: Int, result: Int, message: String?) {
        // Currency is checked again after closeRalsaVoCore, because a new start or stop can
        // replace the session while the core closes.
        if (!isCurrent(session, expectedRunning = false)) return
        val stopped = VpnStateController.closeRalsaVoCore()
        if (!isCurrent(session, expectedRunning = false)) return
        // On a successful close, the tunnel is released and ServiceTask is posted; otherwise
        // ServiceFinishTask receives the caller's result and message.
        if (stopped) {
            closeTunInterface()
            runIfCurrent(session, expectedRunning = false, RalsaVoServiceAction(this, message, 0))
            mainHandler.post(ServiceTask(this, session, id))
            return
        }
        runIfCurrent(session, expectedRunning = false, RalsaVoServiceAction(this, message, 1))
        mainHandler.post(ServiceFinishTask(this, session, result, id, message, 0))
    }

    companion object {
        private const val COMMAND_START = "START"
        private const val COMMAND_STOP = "STOP"
        private const val NOTIFICATION_ID = 2001
        /**
         * Both counters change only inside synchronized(lock).
         */
        var instanceCount = 0L
        var sessionCounter = 0L
        @JvmField
        var lastSession: LifecycleLease? = null
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(4))
        @JvmField
        val lock = Any()
    }
}
