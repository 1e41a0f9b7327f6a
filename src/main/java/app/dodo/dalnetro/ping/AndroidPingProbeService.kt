/*
 * A bound service whose Messenger hands incoming messages to ProbeMessageHandler on the main
 * looper, while running probes are kept by id in activeProbes. Results go back to clients as
 * message code 4 through sendResult. onCreate binds the whole process to the best non-VPN internet
 * network, but only while isUnclaimed holds for this session. Unbinding and destruction stop every
 * probe with reason cancelled and then try releaseSessionIfIdle.
 */
package app.dodo.dalnetro.ping

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import app.network.SortComparator
import ping2.PingProbe
import ping2.ProbeMessageHandler
import ping2.ProbeToken
import ping2.ProcessKillTask
import ping2.ServiceSupplier
import ping2.XrayProbe
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.Executors

/**
 * Ping probe service that clients talk to through a [Messenger].
 *
 * Every instance takes a new, increasing [sessionId] from [sessionRegistry].
 * [releaseSessionIfIdle] posts a delayed [ProcessKillTask] for the session that owns
 * the process release and kills the process right away when that session is this
 * one and no probes are active.
 */
class AndroidPingProbeService : Service() {
    companion object {

        /**
         * Session tracker shared by all instances: [ProbeToken.issuedCount] counts the
         * issued sessions, [ProbeToken.latestSession] is the newest one and
         * [ProbeToken.releasingSession] the one that owns the process release.
         */
        @JvmField
        val sessionRegistry = ProbeToken()

        /**
         * Sends the outcome of probe [id] to [messenger]: the raw round-trip time
         * and/or the [error] the probe ended with, each only when present.
         */
        @JvmStatic
        fun sendResult(messenger: Messenger, id: String?, rawMs: Long?, error: String?) {
            // Any Throwable from building or sending the reply is swallowed, so a failed delivery
            // never reaches the probe code that reported it.
            try {
                // The reply has no target handler. With rawMs null and error set to timeout, the
                // bundle holds only id and error, so clients tell success from failure by which
                // keys are present.
                val msg = Message.obtain(null, 4)
                msg.data = Bundle().apply {
                    putString("id", id)
                    if (rawMs != null) putLong("rawMs", rawMs)
                    if (error != null) putString("error", error)
                }
                messenger.send(msg)
            } catch (_: Throwable) {
                // client dead
            }
        }
    }

    val sessionId: Long
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A fixed pool of four threads, and onDestroy interrupts it through shutdownNow.
     */
    @JvmField val workerPool: ExecutorService = Executors.newFixedThreadPool(4)
    @JvmField val activeProbes = ConcurrentHashMap<String, PingProbe>()

    /**
     * Both fields are set only after bindProcessToNetwork succeeds in onCreate, and otherwise stay
     * null.
     */
    @JvmField var boundNetwork: Network? = null
    var boundInterfaceName: String? = null

    /**
     * Built from ServiceSupplier modes 0 and 1, so nothing is looked up until the first access.
     */
    @JvmField val probeSlots: Lazy<Semaphore> = lazy(ServiceSupplier(this, 0) as () -> Semaphore)
    @JvmField val coreBridge: Lazy<XrayProbe> = lazy(ServiceSupplier(this, 1) as () -> XrayProbe)

    val messenger = Messenger(
        Handler(Looper.getMainLooper(), ProbeMessageHandler(0, this)),
    )

    init {
        // Trace from a fresh registry: the first instance gets 1 and releasingSession stays null,
        // because latestSession was 0. The second instance sees latest 1 with no owner, so it sets
        // releasingSession to 1 and takes 2.
        sessionId = synchronized(sessionRegistry) {
            // The previous newest session becomes the release owner if none is set yet.
            val latest = sessionRegistry.latestSession
            if (latest > 0L && sessionRegistry.releasingSession == null) {
                sessionRegistry.releasingSession = latest
            }
            val issued = sessionRegistry.issuedCount + 1L
            sessionRegistry.issuedCount = issued
            sessionRegistry.latestSession = issued
            issued
        }
    }

    // ── Session lifecycle ──────────────────────────────────────────────

    /**
     * Looks up the session that owns the process release, taking it over when this is
     * the newest session and no owner is set yet. Nothing happens when no owner is
     * found; otherwise a [ProcessKillTask] for the owner is posted with a delay and
     * the process is killed at once when the owner is this session and no probes
     * are active.
     */
    fun releaseSessionIfIdle() {
        val owner: Long? = synchronized(sessionRegistry) {
            // Example: when releasingSession is null and latestSession is 2, session 1 gets null
            // here because it is not the newest, so nothing is posted. Session 2 claims ownership
            // and gets 2.
            if (sessionId > 0L && sessionId <= sessionRegistry.latestSession) {
                if (sessionRegistry.releasingSession == null && sessionId == sessionRegistry.latestSession) {
                    sessionRegistry.releasingSession = sessionId
                }
                sessionRegistry.releasingSession
            } else {
                null
            }
        }
        if (owner != null) {
            // The delayed task is posted for the owner even when the owner is another session, and
            // it is posted before the immediate kill check.
            mainHandler.postDelayed(ProcessKillTask(owner), 2200L)
            // Any running probe keeps the process alive at this point, so only the delayed
            // ProcessKillTask remains.
            if (owner == sessionId && activeProbes.isEmpty()) {
                Process.killProcess(Process.myPid())
            }
        }
    }

    // ── Service lifecycle ──────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // A session for which isUnclaimed is false skips network binding entirely and goes
        // straight to the release attempt.
        if (!sessionRegistry.isUnclaimed(sessionId)) {
            releaseSessionIfIdle()
            return
        }
        val conn = getSystemService(ConnectivityManager::class.java)!!
        // Networks without capabilities are dropped, as are those with a VPN transport or without
        // INTERNET or NOT_VPN. The rest are ordered by SortComparator mode 1, and the first one is
        // bound.
        val chain = conn.allNetworks
            .filter { net ->
                val c = conn.getNetworkCapabilities(net) ?: return@filter false
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
            .sortedWith(SortComparator(1, conn))
        val primary = chain.firstOrNull()
        // bindProcessToNetwork routes all new sockets of the whole process over that network. An
        // empty list or a false result leaves default routing and null fields.
        if (primary != null && conn.bindProcessToNetwork(primary)) {
            boundNetwork = primary
            boundInterfaceName = conn.getLinkProperties(primary)?.interfaceName
        }
    }

    override fun onDestroy() {
        activeProbes.values.forEach { it.stop("cancelled") }
        workerPool.shutdownNow()
        releaseSessionIfIdle()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onUnbind(intent: Intent): Boolean {
        activeProbes.values.forEach { it.stop("cancelled") }
        releaseSessionIfIdle()
        // Returning false means onRebind is not called when clients bind again.
        return false
    }
}
