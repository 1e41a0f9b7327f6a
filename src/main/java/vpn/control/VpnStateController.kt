/*
 * Holds process-wide state for two VPN backends, an AmneziaWG tunnel and a sing-box core, and
 * drives their Android services through intents. Each start method saves the last config in
 * Flutter shared preferences, writes a "starting" state file, can begin a surface transition, and
 * then starts the service in the foreground. Each stop method sends a STOP command to a live
 * service, or else calls stopService and writes a stopped state only once no service remains. Each
 * backend keeps its own properties file under filesDir, written through AtomicFile and read by
 * probes that combine its flags with a running-services check. Lease helpers compare a caller's
 * lease with the service's current session under that service's lock.
 */
package vpn.control

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.os.Build
import android.util.AtomicFile
import android.util.Log
import app.dodo.dalnetro.vpn.AmneziaWgRemoteService
import app.dodo.dalnetro.vpn.RalsaVoVPNService
import app.vpn.AmneziaBackend
import app.vpn.InactiveState
import app.vpn.InterfaceNameRules
import tunnel.AmneziaTunnel
import io.nekohasekai.libbox.BoxService
import org.amnezia.awg.backend.AbstractBackend.VpnService
import java.io.File
import java.io.FileOutputStream
import java.util.Properties
import vpn.control.LifecycleLease2 as RalsaVoLease

/**
 * VPN Backend State Management
 *
 * Thread-safe global holders for active VPN backend instances.
 */
object VpnStateController {

    // ── Core state holders ──────────────────────────────────────────────
    @Volatile
    var backend: AmneziaBackend? = null

    /**
     * Paired with backend: isBackendActive and stopTunnel act only when both are non-null, and
     * stopTunnel clears both together, and only when every stop step succeeded.
     */
    @Volatile
    var tunnel: AmneziaTunnel? = null

    /**
     * Set by stopAmneziaService and stopTunnel to the exception message, or to its class name when
     * the message is null; stopTunnel resets it to null after a fully successful stop.
     */
    @Volatile
    var lastError: String? = null

    /**
     * closeRalsaVoCore clears this only after close() returns, so a failed close leaves the
     * instance set and a later call retries it.
     */
    @Volatile
    @JvmField
    var boxService: BoxService? = null

    /**
     * Written by closeRalsaVoCore on a failed close; nothing in this object resets it.
     */
    @Volatile
    @JvmField
    var coreError: String? = null

    @Volatile
    var configTag: String? = null

    @JvmField
    var flagReserved = false
    // ── Stop command ────────────────────────────────────────────────────

    fun stopAmneziaService(context: Context): Boolean {
        // Reports failure as false instead of throwing, so stopTunnel can fold a failed service
        // stop into its own result.
        return try {
            context.stopService(Intent(context, VpnService::class.java))
            true
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            Log.e("DodoAmneziaWG", "Failed to stop AmneziaWG VpnService", e)
            false
        }
    }

    // ── State I/O helpers ───────────────────────────────────────────────

    fun writeState(context: Context, state: Properties) {
        // The same file name that readRalsaVoState loads.
        val af = AtomicFile(File(context.filesDir, "ralsavo_state.properties"))
        var fos: FileOutputStream? = null
        try {
            // AtomicFile writes to a side file and finishWrite swaps it in, so readers see either
            // the old or the new complete state; any exception is swallowed, so callers never
            // learn that a write failed.
            fos = af.startWrite()
            state.store(fos, null)
            af.finishWrite(fos)
        } catch (_: Exception) {
            // fos is still null when startWrite itself threw, leaving no partial file to discard.
            if (fos != null) af.failWrite(fos)
        }
    }

    @JvmStatic
    fun getRxBytes(context: Context): Long {
        val raw = TrafficStats.getUidRxBytes(context.applicationInfo.uid)
        // TrafficStats returns -1 when per-UID counters are unsupported; mapping that to 0 keeps
        // the values stored by markRalsaVoStarting non-negative.
        return if (raw == -1L) 0L else raw
    }

    @JvmStatic
    fun getTxBytes(context: Context): Long {
        val raw = TrafficStats.getUidTxBytes(context.applicationInfo.uid)
        return if (raw == -1L) 0L else raw
    }

    /**
     * Replaces the whole file, so rx_base, tx_base and connected_at are dropped, unlike
     * markRalsaVoFailed; a null or blank reason also leaves no last_error behind.
     */
    fun markStoppedWithError(context: Context, reason: String?) {
        val state = Properties().apply {
            put("running", false.toString())
            put("starting", "false")
            // updated_at is the key isRalsaVoStarting reads for its 30-second window.
            put("updated_at", System.currentTimeMillis().toString())
            if (!reason.isNullOrBlank()) put("last_error", reason)
        }
        writeState(context, state)
    }

    // ── AmneziaWG state I/O ─────────────────────────────────────────────

    @Synchronized
    fun writeAmneziaState(
        context: Context,
        running: Boolean,
        starting: Boolean = false,
        rx: Long = 0L,
        tx: Long = 0L,
        lastError: String? = null,
        connectedAtMs: Long? = null,
    ) {
        // Read only to carry connected_at_ms across writes while running; readAmneziaState locks
        // the same object, which is fine because the monitor is reentrant.
        val existing = readAmneziaState(context)
        val props = Properties().apply {
            setProperty("running", running.toString())
            setProperty("starting", starting.toString())
            setProperty("rx", rx.toString())
            setProperty("tx", tx.toString())
            // Written as an empty string rather than left out, so every write without an error
            // clears the one stored before.
            setProperty("last_error", lastError ?: "")
            setProperty("updated_at_ms", System.currentTimeMillis().toString())
            // Example: a running write with connectedAtMs=1000 stores 1000; later running writes
            // with null keep 1000 from the file; any write with running=false stores an empty
            // value.
            val connAt = if (running) {
                connectedAtMs ?: existing.getProperty("connected_at_ms")?.toLongOrNull() ?: 0L
            } else 0L
            setProperty("connected_at_ms", if (connAt > 0L) connAt.toString() else "")
        }
        // The same file name that readAmneziaState loads.
        val file = AtomicFile(File(context.filesDir, "amneziawg_state.properties"))
        var fos: FileOutputStream? = null
        try {
            // Same atomic write pattern as writeState: on failure the partial file is discarded
            // and the error is swallowed.
            fos = file.startWrite()
            props.store(fos, null)
            file.finishWrite(fos)
        } catch (_: Exception) {
            if (fos != null) file.failWrite(fos)
        }
    }

    /**
     * Compares under the service's lock so the check cannot interleave with the service replacing
     * currentTunnel; a null lease matches only while no tunnel is set.
     */
    fun isAmneziaWgCurrent(lease: LifecycleLease?): Boolean = synchronized(
        AmneziaWgRemoteService.lock,
    ) {
        AmneziaWgRemoteService.currentTunnel == lease
    }

    /**
     * Same lease check as isAmneziaWgCurrent, against RalsaVoVPNService.lastSession under that
     * service's lock.
     */
    @JvmStatic
    fun isRalsaVoCurrent(lease: RalsaVoLease?): Boolean = synchronized(
        RalsaVoVPNService.lock,
    ) {
        RalsaVoVPNService.lastSession == lease
    }

    /**
     * action runs while the lock is still held, so the session cannot change between the check and
     * the action; action should therefore not block on work that needs this lock.
     */
    inline fun runIfAmneziaWgCurrent(lease: LifecycleLease?, action: () -> Unit): Boolean = synchronized(
        AmneziaWgRemoteService.lock,
    ) {
        if (AmneziaWgRemoteService.currentTunnel != lease) return false
        action()
        true
    }

    /**
     * RalsaVo version of runIfAmneziaWgCurrent, returning false without running action when the
     * lease is stale.
     */
    @JvmStatic
    inline fun runIfRalsaVoCurrent(lease: RalsaVoLease?, action: () -> Unit): Boolean = synchronized(
        RalsaVoVPNService.lock,
    ) {
        if (RalsaVoVPNService.lastSession != lease) return false
        action()
        true
    }

    /**
     * An unknown or null key falls back to PENDING, while findRalsaVoPhase returns null instead.
     */
    @JvmStatic
    fun findAmneziaWgPhase(key: String?): AmneziaWgPhase = AmneziaWgPhase.entries.firstOrNull { it.key == key }
        ?: AmneziaWgPhase.PENDING

    /**
     * Callers must handle null for an unknown key, because no fallback phase is applied here.
     */
    @JvmStatic
    fun findRalsaVoPhase(key: String?): RalsaVoPhase? = RalsaVoPhase.entries.firstOrNull { it.key == key }

    // ── Service liveness probes ─────────────────────────────────────────

    fun isAmneziaRunning(context: Context): Boolean {
        // Either the remote wrapper service or the library's VpnService counts as running.
        return isServiceRunning(context, AmneziaWgRemoteService::class.java.name) ||
            isServiceRunning(context, VpnService::class.java.name)
    }

    /**
     * Since Android O, getRunningServices still lists the caller's own services, which is all this
     * check needs; any exception, including a null manager hitting !!, yields false.
     */
    fun isServiceRunning(context: Context, className: String): Boolean = try {
        context.getSystemService(ActivityManager::class.java)!!
            .getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == className }
    } catch (_: Exception) {
        false
    }

    @JvmStatic
    fun isRalsaVoActive(context: Context): Boolean {
        // Needs both the file flag and a live service, so a stale running=true left behind by a
        // dead process reads as inactive.
        val state = readRalsaVoState(context)
        if (state.getProperty("running") != "true") return false
        return isRalsaVoServiceRunning(context)
    }

    @JvmStatic
    fun isRalsaVoStarting(context: Context): Boolean {
        val state = readRalsaVoState(context)
        // A live service counts as starting even once it is fully up; only with no service does
        // the file's starting flag matter.
        if (isRalsaVoServiceRunning(context)) return true
        if (state.getProperty("starting") != "true") return false
        val updatedAt = state.getProperty("updated_at")?.toLongOrNull() ?: return false
        val elapsed = System.currentTimeMillis() - updatedAt
        // Example: updated_at 20 s ago gives true, 31 s ago gives false, and a clock set backwards
        // making elapsed negative also gives false.
        return elapsed in 0..30_000
    }

    fun isRalsaVoServiceRunning(context: Context): Boolean = try {
        // "activity" is the Context.ACTIVITY_SERVICE name; otherwise this is the same query as
        // isServiceRunning for the RalsaVo class.
        val manager = context.getSystemService("activity") as ActivityManager
        val services = manager.getRunningServices(Int.MAX_VALUE)
        services.any { it.service.className == RalsaVoVPNService::class.java.name }
    } catch (_: Exception) {
        false
    }

    // ── RalsaVo state I/O ───────────────────────────────────────────────

    @Synchronized
    fun markRalsaVoStarting(context: Context) {
        // Replaces the whole file, dropping any earlier last_error; rx_base and tx_base store the
        // app's cumulative UID byte counters at the moment of start.
        val state = Properties().apply {
            put("running", false.toString())
            put("starting", true.toString())
            put("updated_at", System.currentTimeMillis().toString())
            put("connected_at", System.currentTimeMillis().toString())
            put("rx_base", getRxBytes(context).toString())
            put("tx_base", getTxBytes(context).toString())
        }
        writeState(context, state)
    }

    @Synchronized
    fun markRalsaVoStopped(context: Context, reason: String?) {
        // Delegates so that stopped writes hold this object's lock like the other RalsaVo writers;
        // markStoppedWithError itself takes no lock.
        markStoppedWithError(context, reason)
    }

    @Synchronized
    fun markRalsaVoFailed(context: Context, reason: String?) {
        // A read-modify-write under the object lock, so concurrent RalsaVo writers cannot lose
        // each other's fields.
        val state = readRalsaVoState(context).apply {
            put("running", false.toString())
            // Unlike markRalsaVoStopped, this keeps every existing field (bases, connected_at) and
            // clears starting, so probes report a stopped tunnel at once.
            put("starting", false.toString())
            put("updated_at", System.currentTimeMillis().toString())
            // A null or blank reason keeps any last_error already in the file.
            if (!reason.isNullOrBlank()) put("last_error", reason)
        }
        writeState(context, state)
    }

    @JvmStatic
    fun readRalsaVoState(context: Context): Properties {
        // A missing or unreadable file yields empty Properties, so every probe reads null and
        // reports not running and not starting.
        val state = Properties()
        val file = File(context.filesDir, "ralsavo_state.properties")
        try {
            AtomicFile(file).openRead().use { state.load(it) }
        } catch (_: Exception) {}
        return state
    }

    @Synchronized
    fun readAmneziaState(context: Context): Properties {
        // Same as readRalsaVoState for the AmneziaWG file, but holding the object lock.
        val state = Properties()
        val file = File(context.filesDir, "amneziawg_state.properties")
        try {
            AtomicFile(file).openRead().use { state.load(it) }
        } catch (_: Exception) {}
        return state
    }

    // ── Tunnel name ─────────────────────────────────────────────────────

    fun toSafeTag(name: String?): String {
        // Lowercases the name, maps every other character to '-', trims dashes and turns a blank
        // result into null. Example: "My VPN!" becomes "my-vpn-" and then "my-vpn".
        val cleaned = name
            ?.lowercase()
            ?.map { c ->
                if (c.isLetterOrDigit() || c == '_' || c == '=' || c == '+' || c == '.' || c == '-') {
                    c
                } else {
                    '-'
                }
            }
            ?.joinToString("")
            ?.trim('-')
            ?.ifBlank { null }
        // Kept only if the first 15 characters match InterfaceNameRules.NAME_PATTERN;
        // isLetterOrDigit also accepts non-ASCII letters, which may fail that check.
        val shortName = cleaned?.take(15)
        if (shortName != null && InterfaceNameRules.NAME_PATTERN.matcher(shortName).matches()) {
            return shortName
        }
        // The fallback is stable: the same name always gives the same tag. The Int hash is widened
        // to Long before abs, so Int.MIN_VALUE cannot overflow.
        val hash = Math.abs((name ?: "dodoawg").hashCode().toLong()).toString(36)
        // At most 6 base-36 digits, since 36^6 exceeds 2^31, so the result is at most 13
        // characters and take(15) never cuts it.
        return "dodoawg$hash".take(15)
    }

    // ── RalsaVo start / stop ────────────────────────────────────────────

    /**
     * Starts sing-box VPN tunnel.
     * [configJson] is the full sing-box config JSON string.
     */
    fun startRalsaVo(
        context: Context,
        configJson: String,
        socksPort: Int,
        httpPort: Int,
        serverName: String?,
        broadcastSurface: Boolean,
    ) {
        // The application context keeps prefs writes and service intents independent of the
        // caller's lifetime.
        val appContext = context.applicationContext
        // The "flutter." key prefix matches how Flutter's shared_preferences plugin names its
        // entries; apply() writes asynchronously.
        appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("flutter.last_android_vpn_backend", "ralsavo")
            .putString("flutter.last_ralsavo_config_json", configJson)
            .putString("flutter.last_ralsavo_server_name", serverName)
            .apply()

        // Written before the service starts, so probes see a starting tunnel at once, for up to 30
        // seconds.
        markRalsaVoStarting(appContext)
        if (broadcastSurface) {
            NorroFenStore.beginTransition(appContext, true, "ralsavo", false)
        }

        val intent = Intent(appContext, RalsaVoVPNService::class.java)
            .putExtra("COMMAND", "START")
            .putExtra("CONFIG_JSON", configJson)
            .putExtra("SOCKS_PORT", socksPort)
            .putExtra("HTTP_PORT", httpPort)
            .putExtra("SERVER_NAME", serverName)

        try {
            // From Android O a background start needs startForegroundService, after which the
            // service has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        } catch (error: Exception) {
            // On failure the starting state becomes stopped with the error, the surfaces are
            // refreshed, and the exception still reaches the caller.
            markRalsaVoStopped(appContext, error.message ?: error.javaClass.simpleName)
            val appCtx = appContext.applicationContext
            appCtx.sendBroadcast(
                Intent().setClassName(appCtx, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"),
            )
            throw error
        }
    }

    /**
     * Stops sing-box VPN tunnel.
     */
    @JvmStatic
    fun stopRalsaVo(context: Context, broadcastSurface: Boolean) {
        val appContext = context.applicationContext

        if (broadcastSurface) {
            NorroFenStore.beginTransition(appContext, false, "ralsavo", false)
        }

        val stopIntent = Intent(appContext, RalsaVoVPNService::class.java)
            .putExtra("COMMAND", "STOP")

        // A live service gets a STOP command and the method returns at once without writing state;
        // a failed delivery falls through to stopService.
        if (isRalsaVoServiceRunning(appContext)) {
            try {
                appContext.startService(stopIntent)
                return
            } catch (_: Exception) {
                // Fall through to stopService
            }
        }

        // Reached when no service was running or the STOP intent could not be delivered.
        appContext.stopService(Intent(appContext, RalsaVoVPNService::class.java))

        // Only write stopped state after confirming the service is dead
        if (!isRalsaVoServiceRunning(appContext)) {
            // A null reason here also erases any earlier last_error; if the service still appears
            // alive, no state is written and no broadcast is sent.
            markRalsaVoStopped(appContext, null)
            val appCtx = appContext.applicationContext
            appCtx.sendBroadcast(
                Intent().setClassName(appCtx, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"),
            )
        }
    }

    // ── AmneziaWG activity helpers ──────────────────────────────────────

    @Synchronized
    fun isBackendActive(): Boolean {
        val b = backend ?: return false
        val t = tunnel ?: return false
        return try {
            // Identity check: the tunnel held here must be the very instance the backend reports
            // as active; any exception counts as inactive.
            b.activeTunnel === t
        } catch (_: Exception) {
            false
        }
    }

    fun isAmneziaActive(context: Context): Boolean {
        // Like isRalsaVoActive, a stale running flag with no live service reads as inactive.
        return readAmneziaState(context).getProperty("running") == "true" && isAmneziaRunning(context)
    }

    fun isAmneziaStarting(context: Context): Boolean {
        val state = readAmneziaState(context)
        if (isAmneziaRunning(context)) return true
        if (state.getProperty("starting") != "true") return false
        // The AmneziaWG file uses updated_at_ms, not updated_at, with the same 30-second window as
        // isRalsaVoStarting.
        val updatedAt = state.getProperty("updated_at_ms")?.toLongOrNull() ?: return false
        val elapsed = System.currentTimeMillis() - updatedAt
        return elapsed in 0..30_000
    }

    fun startAmnezia(context: Context, config: String, serverName: String?, broadcastSurface: Boolean) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("flutter.last_android_vpn_backend", "amneziawg")
            .putString("flutter.last_amneziawg_config", config)
            .putString("flutter.last_amneziawg_server_name", serverName)
            .apply()

        // Also writes rx and tx as 0 and clears last_error and connected_at_ms, because running is
        // false.
        writeAmneziaState(appContext, running = false, starting = true)
        if (broadcastSurface) {
            NorroFenStore.beginTransition(appContext, true, "amneziawg", false)
        }

        val intent = Intent(appContext, AmneziaWgRemoteService::class.java)
            .setAction("app.dodo.dalnetro.amneziawg.START")
            .putExtra("CONFIG", config)
            .putExtra("SERVER_NAME", serverName)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        } catch (error: Exception) {
            // Marks the tunnel stopped with the error, then refreshes the surfaces and rethrows,
            // as startRalsaVo does.
            writeAmneziaState(appContext, running = false, starting = false, lastError = error.message ?: error.javaClass.simpleName)
            val appCtx = appContext.applicationContext
            appCtx.sendBroadcast(
                Intent().setClassName(appCtx, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"),
            )
            throw error
        }
    }

    fun stopAmnezia(context: Context, broadcastSurface: Boolean) {
        val appContext = context.applicationContext

        if (broadcastSurface) {
            NorroFenStore.beginTransition(appContext, false, "amneziawg", false)
        }

        val intent = Intent(appContext, AmneziaWgRemoteService::class.java)
            .setAction("app.dodo.dalnetro.amneziawg.STOP")

        // Only the wrapper service is checked here; the library VpnService is handled by the
        // fallback below.
        if (isServiceRunning(appContext, AmneziaWgRemoteService::class.java.name)) {
            try {
                appContext.startService(intent)
                return
            } catch (_: Exception) {
                // Fall through to stopService
            }
        }

        // Both services are stopped, because isAmneziaRunning treats either one as alive.
        appContext.stopService(Intent(appContext, AmneziaWgRemoteService::class.java))
        appContext.stopService(Intent(appContext, VpnService::class.java))

        // Only write stopped state after confirming the service is dead
        if (!isAmneziaRunning(appContext)) {
            writeAmneziaState(appContext, running = false, starting = false)
            val appCtx = appContext.applicationContext
            appCtx.sendBroadcast(
                Intent().setClassName(appCtx, "app.dodo.dalnetro.vpn.ToggleVpnReceiver").setAction("app.dodo.dalnetro.action.REFRESH_VPN_SURFACES"),
            )
        }
    }

    @Synchronized
    fun closeRalsaVoCore(): Boolean {
        // With no core held there is nothing to close, so this counts as success.
        val service = boxService ?: return true
        return try {
            service.close()
            boxService = null
            true
        } catch (error: Exception) {
            coreError = error.message ?: error.javaClass.simpleName
            Log.e("RalsaVoCore", "Failed to close sing-box", error)
            false
        }
    }

    // ── AmneziaWG stop helpers ──────────────────────────────────────────

    @Synchronized
    fun stopTunnel(context: Context?): Boolean {
        // Every step runs even after an earlier one fails; stopped collects the failures and
        // lastError keeps the latest.
        var stopped = true
        val b = backend
        val t = tunnel

        if (b != null && t != null) {
            try {
                // The tunnel state is changed before the backend is deactivated; this step is
                // skipped when either instance is missing.
                b.setTunnelState(t, 1, null)
            } catch (error: Exception) {
                stopped = false
                lastError = error.message ?: error.javaClass.simpleName
                Log.e("DodoAmneziaWG", "Failed to stop AmneziaWG tunnel", error)
            }
        }

        if (b != null) {
            try {
                b.setBackendState(InactiveState.INACTIVE)
            } catch (error: Exception) {
                stopped = false
                lastError = error.message ?: error.javaClass.simpleName
                Log.e("DodoAmneziaWG", "Failed to deactivate AmneziaWG backend", error)
            }
        }

        // With a null context the service stop is skipped, and the result depends only on the
        // steps above.
        context?.let { ctx ->
            if (!stopAmneziaService(ctx.applicationContext)) {
                stopped = false
            }
        }

        // On any failure backend and tunnel stay set, so a later call can retry with the same
        // instances.
        if (stopped) {
            backend = null
            tunnel = null
            lastError = null
        }

        return stopped
    }

}
