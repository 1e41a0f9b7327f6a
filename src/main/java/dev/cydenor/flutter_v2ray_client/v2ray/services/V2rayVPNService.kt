/*
 * Runs the native proxy core behind an Android VPN interface, driven by command intents that carry
 * an operation generation. onStartCommand decodes the command: a START goes through startVpn,
 * which rewrites the JSON config, establishes the interface and hands the core a detached
 * duplicate fd, and a STOP goes through stopVpn. All session state changes under lifecycleLock,
 * and closeSessionResourcesLocked is the one teardown path; it stops the core before any fd is
 * closed. Stops and cleared start failures store a pending result that onDestroy sends after
 * Android teardown. onCreate also restores a cached host-to-address map from disk.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services

import android.app.Service
import android.content.Intent
import android.net.InetAddresses
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import androidx.annotation.RequiresApi
import app.dodo.dalnetro.vpn.ToggleVpnReceiver
import dev.cydenor.flutter_v2ray_client.v2ray.core.V2rayCoreManager
import dev.cydenor.flutter_v2ray_client.v2ray.interfaces.V2rayServicesListener
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs.V2RAY_SERVICE_COMMANDS
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs.V2RAY_STATES
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoLocalSocksPolicy
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoTunDnsBridge
import dev.cydenor.flutter_v2ray_client.v2ray.utils.DodoTunMtu
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayConfig
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayOperationResult
import dev.cydenor.flutter_v2ray_client.v2ray.utils.V2rayRuntimeState
import app.network.LanSharingSettings
import org.json.JSONArray
import org.json.JSONObject
import app.json.AddressCache
import servers.AddressLiterals
import servers.CachedAddressComparator
import servers.CachedAddresses
import servers.RuntimeConfigBuilder
import app.vpn.ServiceAction
import app.vpn.V2rayConfigInjector
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale

/**
 * Acts as the core manager's services listener: getService exposes this instance, and onProtect
 * routes the core's sockets through VpnService.protect so their traffic leaves outside the tunnel.
 */
class V2rayVPNService : VpnService(), V2rayServicesListener {
    /**
     * Guards the session fields (vpnInterface, xrayTunFd, v2rayConfig, destroyed, cleaningUp);
     * closeSessionResourcesLocked assumes its caller already holds this lock.
     */
    private val lifecycleLock = Any()
    /**
     * Used only by onDestroy, to post the teardown acknowledgement and the surface refresh after
     * super.onDestroy has returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True only when onCreate both claimed foreground and registered this instance as the core
     * listener. START and STOP are refused while it is false, and onDestroy closes the session and
     * clears the listener only when it is true.
     */
    private var coreListenerReady = false
    /**
     * A later START that enters foreground also sets this; a failed attempt never clears an
     * earlier claim, and onDestroy resets it.
     */
    private var foregroundClaimed = false

    /**
     * Set by the first onDestroy that closes the session, so a second destroy does not close
     * again; startVpn clears it for a new session.
     */
    private var destroyed = false

    /**
     * Re-entrancy guard for closeSessionResourcesLocked: while one close is running, a nested call
     * on the same thread returns false instead of closing twice.
     */
    private var cleaningUp = false
    /**
     * The interface returned by establish(). It is closed only after the core has stopped.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Raw fd detached from a duplicate of vpnInterface and given to the core; -1 means none is
     * held.
     */
    private var xrayTunFd = -1

    private var v2rayConfig: V2rayConfig? = null
    /**
     * Operation generation whose acknowledgement waits for onDestroy; 0 means nothing is pending,
     * and onDestroy then sends no result.
     */
    private var pendingTerminalGeneration = 0L
    /**
     * The command (START or STOP) that the deferred result answers.
     */
    private var pendingTerminalCommand: V2RAY_SERVICE_COMMANDS? = null
    /**
     * Recorded outcome; onDestroy replaces it for STOP with whether its own close succeeded.
     */
    private var pendingTerminalSuccess = false
    private var pendingTerminalError: String? = null

    override fun getService(): Service = this

    /**
     * Restores the address cache, then claims foreground before registering as the core listener.
     * Registration is only attempted after foreground succeeds, so an instance that could not go
     * foreground never owns the core.
     */
    override fun onCreate() {
        super.onCreate()
        // Restore cached server addresses once per cache file, keeping only entries saved within the last 14 days.
        val cacheFile = File(noBackupFilesDir, "dodo-server-addresses-v1.json")
        // Holds the entries map's monitor for the whole restore, so the file check, the reads and
        // the inserts happen as one step.
        synchronized(AddressCache.entries) {
            // Restores only when the cache is not already bound to this file, so a service
            // recreated in the same process does not read the file again.
            if (AddressCache.file != cacheFile) {
                AddressCache.file = cacheFile
                // A missing or malformed file gives null and skips the restore; AddressCache.file
                // stays set, so this file is not retried.
                val root = runCatching { JSONObject(cacheFile.readText(Charsets.UTF_8)) }.getOrNull()
                if (root != null) {
                    val now = AddressCache.clock()
                    val restored = ArrayList<Pair<String, CachedAddresses>>()
                    // Labelled so the character check below can jump straight to the next host.
                    hosts@ for (host in root.keys()) {
                        val record = root.optJSONObject(host) ?: continue
                        val array = record.optJSONArray("addresses") ?: continue
                        // Non-string and non-IP-literal entries are dropped, and at most 16
                        // remain; for example, 20 valid literals become the first 16.
                        val addresses = (0 until array.length())
                            .mapNotNull { array.opt(it) as? String }
                            .filter { AddressLiterals.isIpLiteral(it) }
                            .take(16)
                        // -1 marks a missing timestamp, which the savedAt >= 0 test below rejects.
                        val savedAt = record.optLong("savedAt", -1L)
                        // A host must have 1 to 253 characters and, lowercased, contain only
                        // letters, digits, '-' and '.'; any other character skips the whole host.
                        if (host.length !in 1..253) continue
                        for (c in host.lowercase(Locale.ROOT)) {
                            if (c !in 'a'..'z' && c !in '0'..'9' && c != '-' && c != '.') continue@hosts
                        }
                        // Keys that are themselves IP literals, hosts with no surviving addresses
                        // and records without a timestamp are not restored.
                        if (!AddressLiterals.isIpLiteral(host) && addresses.isNotEmpty() && savedAt >= 0L) {
                            val age = now - savedAt
                            // A negative age (a timestamp ahead of the clock) also fails the
                            // range. Entries already in memory win over disk. For example, a
                            // record saved one day ago has an age of 86,400,000 ms and is kept.
                            if (age in 0L until 1209600000L && !AddressCache.entries.containsKey(host)) {
                                restored += host to CachedAddresses(savedAt, addresses)
                            }
                        }
                    }
                    // Sorts with CachedAddressComparator and keeps the last 256, so with 300
                    // candidates the first 44 in comparator order are dropped.
                    for ((host, entry) in restored.sortedWith(CachedAddressComparator()).takeLast(256)) {
                        AddressCache.entries[host] = entry
                    }
                    // Reached only when the file parsed as a JSON object, even if nothing was
                    // restored.
                    AddressCache.onRestored()
                }
            }
        }
        val coreManager = V2rayCoreManager.getInstance()
        foregroundClaimed = coreManager.enterForeground(this, null)
        // Writes DISCONNECTED only when no core is running, so a core still running from an
        // earlier instance keeps its stored state.
        if (!coreManager.isV2rayCoreRunning) {
            V2rayRuntimeState.write(this, V2RAY_STATES.V2RAY_DISCONNECTED)
        }
        // Short-circuit: setUpListener is not called at all when foreground failed.
        coreListenerReady = foregroundClaimed && coreManager.setUpListener(this)
        if (!foregroundClaimed) {
            Log.e(TAG, "Unable to claim foreground before native Xray initialization")
        }
        // Only the instance that owns the listener switches the connection mode to TUN.
        if (coreListenerReady) {
            AppConfigs.V2RAY_CONNECTION_MODE = AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN
        }
        Log.i(TAG, "Service created in process ${Process.myPid()}")
    }

    /**
     * Closes the session once if this instance owns the core, then captures and clears the
     * deferred result under the lock. It writes the live runtime state and posts the
     * acknowledgement after super.onDestroy, so the caller hears of completion only once Android
     * has finished teardown.
     */
    override fun onDestroy() {
        val closed: Boolean
        val generation: Long
        val command: V2RAY_SERVICE_COMMANDS?
        val success: Boolean
        val failure: String?
        synchronized(lifecycleLock) {
            // When this instance never owned the core or already closed, nothing is touched and
            // closed counts as true.
            closed = if (!destroyed && coreListenerReady) {
                destroyed = true
                closeSessionResourcesLocked()
            } else true
            generation = pendingTerminalGeneration
            command = pendingTerminalCommand
            // For a deferred STOP, success is recomputed from this close; a deferred START failure
            // keeps its recorded outcome.
            success = if (command == V2RAY_SERVICE_COMMANDS.STOP_SERVICE) closed else pendingTerminalSuccess
            // A STOP recorded as successful gets this message when teardown finds the core still
            // running.
            failure = if (command == V2RAY_SERVICE_COMMANDS.STOP_SERVICE &&
                !closed
            ) {
                "Native Xray core was still running during service teardown"
            } else pendingTerminalError
            // Cleared so a repeated onDestroy cannot send the same result again.
            pendingTerminalGeneration = 0L
            pendingTerminalCommand = null
            pendingTerminalError = null
        }
        // Unregisters only if onCreate registered this instance.
        if (coreListenerReady) V2rayCoreManager.getInstance().clearListener(this)
        // The state comes from the core's live status, not from closed.
        V2rayRuntimeState.write(
            this,
            if (V2rayCoreManager.getInstance().isV2rayCoreRunning) V2RAY_STATES.V2RAY_CONNECTED
            else V2RAY_STATES.V2RAY_DISCONNECTED,
        )
        foregroundClaimed = false
        Log.i(
            TAG,
            if (closed) "Service destroyed; all native TUN resources are closed"
            else "Service destroyed while the native Xray core still reported running",
        )
        super.onDestroy()
        // Captured now because the posted block runs after this service is destroyed.
        val commandContext = applicationContext
        val finalSuccess = success && closed
        // Also chooses the reported state: DISCONNECTED when closed, CONNECTED otherwise.
        val finalClosed = closed
        mainHandler.post {
            // Generation 0 (a revoke or an untracked stop) or no pending command means there is
            // nothing to acknowledge; the surface refresh still runs.
            if (generation > 0L && command != null) {
                V2rayOperationResult.sendFromTeardown(
                    commandContext,
                    generation,
                    command,
                    finalSuccess,
                    if (finalClosed) V2RAY_STATES.V2RAY_DISCONNECTED
                    else V2RAY_STATES.V2RAY_CONNECTED,
                    failure,
                    V2rayVPNService::class.java.name,
                )
                Log.i(
                    TAG,
                    "Terminal operation acknowledged after Android teardown, " +
                        "generation=$generation, command=$command",
                )
            }
            refreshAppVpnSurfaces()
        }
    }

    override fun onProtect(socket: Int): Boolean = protect(socket)

    /**
     * Android has taken the VPN away. The session stops with generation 0 and notify false, so no
     * result is sent or deferred.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked by Android")
        stopVpn(generation = 0L, notify = false)
        super.onRevoke()
    }

    /**
     * Dispatches on the COMMAND extra. A start without one comes from Android and resolves through
     * ServiceAction to stop, keep or hand off to the app. START_STICKY is returned only for an
     * accepted START.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        if (intent == null || !intent.hasExtra("COMMAND")) {
            val startedWithIntent = intent != null
            val intentAction = intent?.action
            // Read before choosing, so an always-on start that finds a live session keeps it
            // instead of handing off.
            val activeSession = hasActiveSession()
            val alwaysOn = isAlwaysOnVpn
            // A start with an intent must come from the VPN system service; a restart without one must be always-on.
            val stop = if (startedWithIntent) intentAction != "android.net.VpnService" else !alwaysOn
            // For example, a null intent with always-on enabled and no session maps to ASK_APP,
            // while an intent whose action is not the VPN system action maps to STOP whatever the
            // session state.
            return when (
                if (stop) ServiceAction.STOP
                else if (activeSession) ServiceAction.KEEP_SESSION
                else ServiceAction.ASK_APP
            ) {
                ServiceAction.ASK_APP -> startedUnderAndroidStart(startId)
                ServiceAction.KEEP_SESSION -> {
                    Log.i(TAG, "Started by Android (always-on VPN) while connected; keeping the session")
                    START_NOT_STICKY
                }
                else -> {
                    Log.w(
                        TAG,
                        if (intent == null) {
                            "System restart without a command; no safe config to restore"
                        } else {
                            "Missing or invalid service command"
                        },
                    )
                    // stopSelf(startId) stops only if no newer start has arrived since this one.
                    stopSelf(startId)
                    START_NOT_STICKY
                }
            }
        }
        // Null also covers an extra of the wrong type, because readCommand catches the failed
        // cast.
        val command = readCommand(intent)
        // Generation 0 means the caller tracks no result; the refusal paths report only when it is
        // above 0.
        val generation = intent.getLongExtra("OPERATION_GENERATION", 0L)
        if (command == null) {
            Log.e(TAG, "Missing or invalid service command, generation=$generation")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        V2rayOperationResult.registerDirectReceiver(intent, generation)
        when (command) {
            V2RAY_SERVICE_COMMANDS.START_SERVICE -> {
                // A missing extra gives null, which startVpn turns into a failed start.
                val config = intent.getSerializableExtra("V2RAY_CONFIG") as V2rayConfig?
                val foreground = V2rayCoreManager.getInstance().enterForeground(this, config)
                foregroundClaimed = foregroundClaimed || foreground
                if (!foreground) {
                    // The owner of the core fails through failStart, which also closes the
                    // session; a non-owner only reports and stops.
                    if (coreListenerReady) {
                        failStart(generation, "Android refused the Xray foreground notification")
                    } else {
                        rejectCommandWithoutCoreOwnership(
                            generation = generation,
                            command = command,
                            reason = "Android refused foreground startup and this service does not own Xray",
                        )
                    }
                    return START_NOT_STICKY
                }
                // Foreground succeeded, but onCreate never registered this instance as listener,
                // so it must not drive the core.
                if (!coreListenerReady) {
                    rejectCommandWithoutCoreOwnership(
                        generation = generation,
                        command = command,
                        reason = "Previous Xray service has not completed teardown",
                    )
                    return START_NOT_STICKY
                }
                startVpn(config, generation)
                // A restart of this sticky service arrives with a null intent and goes through the
                // Android-start branch above.
                return START_STICKY
            }

            V2RAY_SERVICE_COMMANDS.STOP_SERVICE -> {
                if (!coreListenerReady) {
                    rejectCommandWithoutCoreOwnership(
                        generation = generation,
                        command = command,
                        reason = "This service does not own the active Xray core",
                    )
                    return START_NOT_STICKY
                }
                // On success the acknowledgement is deferred to onDestroy.
                stopVpn(generation, notify = true)
            }

            // Returns START_NOT_STICKY at once; the service is not stopped.
            V2RAY_SERVICE_COMMANDS.MEASURE_DELAY -> measureConnectedDelay()
            else -> {
                Log.e(TAG, "Unsupported command=$command, generation=$generation")
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Builds the session under lifecycleLock as a chain of checks; any failed check or exception
     * becomes a message, the partial session is closed, and failStart reports after the lock is
     * released. Order matters: the old session closes before the new config is installed, and the
     * JSON rewrites precede establish() because MTU and DNS are read from the rewritten JSON.
     */
    private fun startVpn(
        config: V2rayConfig?,
        generation: Long,
    ) {
        // A missing config and a config without JSON report the same message.
        config ?: return failStart(generation, "V2RAY_CONFIG is missing")
        val message = config.V2RAY_FULL_JSON_CONFIG
        if (message == null) {
            failStart(generation, "V2RAY_CONFIG is missing")
            return
        }
        val coreManager = V2rayCoreManager.getInstance()
        val startupFailure = synchronized(lifecycleLock) {
            runCatching {
                // Re-arms onDestroy's one-time close for the new session.
                destroyed = false
                // A core that will not stop aborts the start instead of running a second session.
                check(closeSessionResourcesLocked()) {
                    "Previous Xray core did not stop cleanly"
                }
                v2rayConfig = config
                check(coreManager.prepareStart(config)) {
                    "Unable to keep the Xray VPN service in foreground"
                }
                // prepare returns an intent while user consent is still needed; the service cannot
                // show it, so the start fails.
                check(prepare(this) == null) { "VPN permission is not granted" }
                // Adds a tun inbound only when none exists; the flag is only logged.
                val nativeInboundAdded = ensureNativeTunInbound(config)
                config.V2RAY_FULL_JSON_CONFIG =
                    DodoLocalSocksPolicy.protectVpnRuntime(config.V2RAY_FULL_JSON_CONFIG)
                config.V2RAY_FULL_JSON_CONFIG = withAppTunnel(config)
                // Null when sharing is off, the port is invalid or the port is busy.
                val lanInbound = lanSharingInbound(config)
                val dnsBridge = DodoTunDnsBridge.adapt(config.V2RAY_FULL_JSON_CONFIG, false)
                // Built from the DNS-adapted JSON and the LAN inbound; its json and tunMtu are
                // applied only after the interface exists.
                val runtimeJson = RuntimeConfigBuilder.build(dnsBridge, lanInbound)
                config.V2RAY_FULL_JSON_CONFIG = dnsBridge
                // createVpnBuilder reads MTU and the DNS address from the DNS-adapted JSON
                // assigned just above.
                val fd = createVpnBuilder(config).establish()
                // Stored before the validity check so that an invalid interface is still closed on
                // the failure path.
                vpnInterface = fd
                check(fd != null && fd.fileDescriptor.valid()) {
                    "VpnService.Builder.establish() returned no valid interface"
                }
                // dup makes a second descriptor for the same TUN, and detachFd takes its raw int,
                // so use() closes only the wrapper. The core owns this copy while vpnInterface
                // keeps the original.
                xrayTunFd = ParcelFileDescriptor.dup(fd.fileDescriptor).use {
                    it.detachFd()
                }
                // 0 to 2 are the standard streams, so a detached fd of 2 or less cannot be the
                // TUN.
                check(xrayTunFd > 2) { "Invalid detached TUN fd=$xrayTunFd" }
                Log.i(
                    TAG,
                    "TUN ready: generation=$generation, fd=$xrayTunFd, " +
                        "nativeInboundInjected=$nativeInboundAdded",
                )
                config.V2RAY_FULL_JSON_CONFIG = runtimeJson.json
                config.TUN_MTU = runtimeJson.tunMtu
                // The core's own failure text is preferred for the error message.
                check(coreManager.startCore(config, xrayTunFd)) {
                    coreManager.lastStartFailure()
                        ?: "Xray core rejected the native TUN configuration"
                }
                // Re-checks after start: the core must report running and the interface must still
                // be valid.
                check(
                    coreManager.isV2rayCoreRunning &&
                        vpnInterface?.fileDescriptor?.valid() == true,
                ) { "Xray reported start without a ready TUN interface" }
            }.fold(
                onSuccess = { null },
                onFailure = { error ->
                    val failure = error.describe()
                    Log.e(TAG, "VPN startup failed, generation=$generation", error)
                    closeSessionResourcesLocked()
                    failure
                },
            )
        }
        // Only success is acknowledged right away; failures go through failStart, which may defer.
        if (startupFailure == null) {
            val state = V2RAY_STATES.V2RAY_CONNECTED
            V2rayRuntimeState.write(this, state)
            V2rayOperationResult.send(
                this,
                generation,
                V2RAY_SERVICE_COMMANDS.START_SERVICE,
                true,
                state,
                null,
            )
            refreshAppVpnSurfaces()
            Log.i(TAG, "VPN startup acknowledged, generation=$generation")
        } else {
            failStart(generation, startupFailure)
        }
    }

    /**
     * Reports a failed START. If the session closes, a tracked failure is stored as the pending
     * result and the service stops, so onDestroy sends it. If the core cannot be stopped, the
     * failure is sent now with state CONNECTED and the service stays alive.
     */
    private fun failStart(
        generation: Long,
        reason: String,
    ) {
        // After startVpn's own close on failure this normally finds nothing open and returns true.
        val cleared = synchronized(lifecycleLock) { closeSessionResourcesLocked() }
        if (!cleared) {
            V2rayOperationResult.send(
                this,
                generation,
                V2RAY_SERVICE_COMMANDS.START_SERVICE,
                false,
                V2RAY_STATES.V2RAY_CONNECTED,
                reason + "; previous native core is still running",
            )
            refreshAppVpnSurfaces()
        } else {
            if (generation > 0L) {
                setPendingTerminalResult(
                    generation,
                    V2RAY_SERVICE_COMMANDS.START_SERVICE,
                    success = false,
                    failure = reason,
                )
            }
            try {
                // Failures are ignored so that stopSelf still runs.
                stopForeground(true)
            } catch (_: Exception) {
            }
            stopSelf()
        }
    }

    /**
     * Closes the session and clears the config. Foreground is dropped and the service stops only
     * when the close succeeds, and a tracked successful STOP is deferred to onDestroy rather than
     * sent here.
     */
    private fun stopVpn(
        generation: Long,
        notify: Boolean,
    ) {
        val stopped = synchronized(lifecycleLock) {
            val stopped = closeSessionResourcesLocked()
            v2rayConfig = null
            // The shared AppConfigs copy is kept while the core still runs.
            if (stopped) AppConfigs.V2RAY_CONFIG = null
            stopped
        }
        // The service stays up and in foreground, and a new START fails at startVpn's close check
        // until the core stops.
        if (!stopped) {
            Log.e(
                TAG,
                "Native Xray core did not stop; restart is blocked, generation=$generation",
            )
            if (notify && generation > 0L) {
                V2rayOperationResult.send(
                    this,
                    generation,
                    V2RAY_SERVICE_COMMANDS.STOP_SERVICE,
                    false,
                    V2RAY_STATES.V2RAY_CONNECTED,
                    "Native Xray core did not stop; restart is blocked",
                )
            }
            refreshAppVpnSurfaces()
            return
        }
        // notify is false for a revoke, so nothing is recorded.
        if (notify && generation > 0L) {
            setPendingTerminalResult(
                generation,
                V2RAY_SERVICE_COMMANDS.STOP_SERVICE,
                success = true,
                failure = null,
            )
            Log.i(
                TAG,
                "VPN stop completed; acknowledgement deferred until teardown, " +
                    "generation=$generation",
            )
        }
        try {
            stopForeground(true)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to stop foreground state", error)
        }
        stopSelf()
    }

    /**
     * Overwrites any earlier pending result; only the latest one reaches onDestroy.
     */
    private fun setPendingTerminalResult(
        generation: Long,
        command: V2RAY_SERVICE_COMMANDS,
        success: Boolean,
        failure: String?,
    ) {
        pendingTerminalGeneration = generation
        pendingTerminalCommand = command
        pendingTerminalSuccess = success
        pendingTerminalError = failure
    }

    /**
     * For an instance that does not own the core: reports failure with the core's live state, then
     * stops without touching the session.
     */
    private fun rejectCommandWithoutCoreOwnership(
        generation: Long,
        command: V2RAY_SERVICE_COMMANDS,
        reason: String,
    ) {
        Log.e(TAG, "$reason, generation=$generation, command=$command")
        if (generation > 0L) {
            V2rayOperationResult.send(
                this,
                generation,
                command,
                false,
                if (V2rayCoreManager.getInstance().isV2rayCoreRunning) {
                    V2RAY_STATES.V2RAY_CONNECTED
                } else V2RAY_STATES.V2RAY_DISCONNECTED,
                reason,
            )
        }
        try {
            stopForeground(true)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    /**
     * Teardown shared by start, stop, failure and destroy. The caller holds lifecycleLock. The
     * core, which was given the detached fd, is stopped first; if it refuses, or a close is
     * already running, false is returned with nothing closed. Otherwise the detached fd and then
     * the interface are closed, and true is returned.
     */
    private fun closeSessionResourcesLocked(): Boolean {
        if (cleaningUp) return false
        cleaningUp = true
        try {
            val coreManager = V2rayCoreManager.getInstance()
            // stopCore runs when either the running flag or a non-DISCONNECTED state shows
            // activity; a false return aborts before any fd is closed.
            if (
                (coreManager.isV2rayCoreRunning ||
                    coreManager.V2RAY_STATE != V2RAY_STATES.V2RAY_DISCONNECTED) &&
                !coreManager.stopCore()
            ) {
                return false
            }
            val detachedFd = xrayTunFd
            // Reset before closing, so a failed close is never retried on the same number.
            xrayTunFd = -1
            if (detachedFd >= 0) {
                try {
                    // adoptFd wraps the raw int again so that close releases it.
                    ParcelFileDescriptor.adoptFd(detachedFd).close()
                    Log.i(TAG, "Closed detached Xray TUN fd=$detachedFd")
                } catch (error: Exception) {
                    Log.w(TAG, "Unable to close detached Xray TUN fd=$detachedFd", error)
                }
            }
            // Closed even when the detached fd failed to close; each close logs its own failure
            // and teardown still returns true.
            val tunnel = vpnInterface
            vpnInterface = null
            if (tunnel != null) {
                try {
                    tunnel.close()
                    Log.i(TAG, "Closed Android VPN interface")
                } catch (error: Exception) {
                    Log.w(TAG, "Unable to close Android VPN interface", error)
                }
            }
            return true
        } finally {
            // Cleared in finally, so an early return or exception does not leave later closes
            // refused.
            cleaningUp = false
        }
    }

    /**
     * Sets fixed IPv4 /30 and IPv6 /126 tunnel addresses, full routes minus bypass subnets, this
     * app and BLOCKED_APPS excluded, and the bridge DNS address as DNS server plus a host route.
     */
    private fun createVpnBuilder(config: V2rayConfig): Builder {
        val builder = Builder()
            .setSession(config.REMARK ?: "Xray")
            .setMtu(DodoTunMtu.fromConfiguration(config.V2RAY_FULL_JSON_CONFIG))
            .addAddress("26.26.26.1", 30)
            .addAddress("fdfe:dcba:9876::1", 126)
        addConfiguredRoutes(builder, config)
        val excludedPackages = HashSet<String>()
        // The app itself is excluded first, so its own traffic does not enter the tunnel.
        addDisallowedPackage(builder, packageName, excludedPackages)
        // Blanks and repeats, including this app's own name, are skipped through the shared set.
        config.BLOCKED_APPS?.forEach { packageName ->
            addDisallowedPackage(builder, packageName, excludedPackages)
        }

        val tunDns = DodoTunDnsBridge.systemDnsAddress(config.V2RAY_FULL_JSON_CONFIG)
        builder.addDnsServer(tunDns)
        builder.addRoute(tunDns, 32)

        // setMetered exists only from Android Q; older versions keep the system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        return builder
    }

    /**
     * Returns false with no change when any inbound already uses protocol tun (case-insensitive);
     * otherwise it appends one with sniffing and returns true. The tag is "tun" unless some
     * inbound already uses it, so a socks inbound tagged "tun" makes the new one
     * "dodo-native-tun".
     */
    private fun ensureNativeTunInbound(config: V2rayConfig): Boolean {
        val root = JSONObject(config.V2RAY_FULL_JSON_CONFIG)
        // A config without an inbounds array gets an empty one attached to root.
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
        val tags = HashSet<String>()
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.optJSONObject(index) ?: continue
            val tag = inbound.optString("tag", "").trim()
            if (tag.isNotEmpty()) tags += tag
            if (inbound.optString("protocol", "").equals("tun", ignoreCase = true)) {
                Log.i(TAG, "Using existing Xray TUN inbound at index=$index, tag=$tag")
                return false
            }
        }
        val tag = if ("tun" in tags) "dodo-native-tun" else "tun"
        val tun = JSONObject()
            .put("name", "xray0")
            .put("mtu", 1500)
            .put("userLevel", 8)
        val sniffingOverrides = JSONArray()
            .put("http")
            .put("tls")
            .put("quic")
        val sniffing = JSONObject()
            .put("enabled", true)
            .put("destOverride", sniffingOverrides)
        inbounds.put(
            JSONObject()
                .put("tag", tag)
                .put("protocol", "tun")
                .put("settings", tun)
                .put("sniffing", sniffing),
        )
        // Written back only when an inbound was added.
        config.V2RAY_FULL_JSON_CONFIG = root.toString()
        return true
    }

    /**
     * All IPv4 and IPv6 traffic is routed. Bypass subnets are cut out with excludeRoute, which
     * needs Android 13, so older versions keep the full tunnel.
     */
    private fun addConfiguredRoutes(
        builder: Builder,
        config: V2rayConfig,
    ) {
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)
        val subnets = config.BYPASS_SUBNETS
        if (!subnets.isNullOrEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addBypassRouteExclusions(builder, subnets)
            } else {
                Log.w(TAG, "Subnet bypass requires Android 13; retaining full-tunnel routes")
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun addBypassRouteExclusions(
        builder: Builder,
        subnets: Collection<String?>,
    ) {
        var added = 0
        for (entry in subnets) {
            if (entry == null) continue
            // limit 2 leaves any further slash in the prefix part, where toInt then fails.
            val parts = entry.trim().split("/", limit = 2)
            if (parts.size != 2) {
                Log.w(TAG, "Ignoring malformed bypass subnet: $entry")
                continue
            }
            try {
                val address = InetAddresses.parseNumericAddress(parts[0].trim())
                val prefix = parts[1].trim().toInt()
                require(prefix in 0..address.address.size * 8) { "prefix length $prefix" }
                builder.excludeRoute(IpPrefix(address, prefix))
                added++
            } catch (error: Exception) {
                Log.w(TAG, "Ignoring invalid bypass subnet: $entry", error)
            }
        }
        // With zero exclusions the routes from addConfiguredRoutes stay as they are.
        if (added == 0) Log.w(TAG, "No valid bypass subnets; retaining full-tunnel routes")
    }

    /**
     * Trims the name and excludes it once. The set records the name before the call, so a name
     * that fails to exclude, such as an uninstalled package, is not retried.
     */
    private fun addDisallowedPackage(
        builder: Builder,
        packageName: String?,
        added: MutableSet<String>,
    ) {
        if (packageName.isNullOrBlank() || !added.add(packageName.trim())) return
        try {
            builder.addDisallowedApplication(packageName.trim())
        } catch (error: Exception) {
            Log.w(TAG, "Unable to exclude package from VPN: $packageName", error)
        }
    }

    /**
     * Any failure while reading the extra, including a wrong type, gives null, which
     * onStartCommand treats as an invalid command.
     */
    private fun readCommand(intent: Intent): V2RAY_SERVICE_COMMANDS? =
        try {
            intent.getSerializableExtra("COMMAND") as V2RAY_SERVICE_COMMANDS?
        } catch (error: Exception) {
            Log.e(TAG, "Unable to decode service command", error)
            null
        }

    /**
     * Measures on a new thread so onStartCommand returns at once.
     */
    private fun measureConnectedDelay() {
        Thread(
            {
                sendConnectedDelay()
            },
            "MeasureConnectedXrayDelay",
        ).start()
    }

    /**
     * The delay is sent as a string, and the broadcast is limited to this app's package.
     */
    private fun sendConnectedDelay() {
        try {
            sendBroadcast(
                Intent("$packageName.CONNECTED_V2RAY_SERVER_DELAY")
                    .setPackage(packageName)
                    .putExtra("DELAY", V2rayCoreManager.getInstance().getConnectedV2rayServerDelay().toString()),
            )
        } catch (error: Exception) {
            Log.w(TAG, "Unable to send connected delay", error)
        }
    }

    /**
     * A session counts as active when the interface is open or the core still runs without one.
     */
    private fun hasActiveSession(): Boolean =
        synchronized(lifecycleLock) {
            vpnInterface != null || V2rayCoreManager.getInstance().isV2rayCoreRunning
        }

    /**
     * VpnService.isAlwaysOn exists from Q; older versions and any failure count as not always-on.
     */
    private val isAlwaysOnVpn: Boolean
        get() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            return try {
                isAlwaysOn
            } catch (_: Throwable) {
                false
            }
        }

    /**
     * For an always-on start without a command: asks the app's ToggleVpnReceiver to connect its
     * selected server, then stops unless a session is active by the time the broadcast has been
     * sent.
     */
    private fun startedUnderAndroidStart(startId: Int): Int {
        Log.i(TAG, "Started by Android (always-on VPN); the app connects the selected server")
        runCatching {
            sendBroadcast(
                Intent("app.dodo.dalnetro.action.ALWAYS_ON_CONNECT")
                    .setClassName(packageName, ToggleVpnReceiver::class.java.name),
            )
        }
            .onFailure { error ->
                Log.w(TAG, "Unable to hand the always-on start to the app (${error.javaClass.simpleName})")
            }
        if (hasActiveSession()) return START_NOT_STICKY
        try {
            stopForeground(true)
        } catch (_: Exception) {
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    /**
     * A failure here only logs and never affects the session.
     */
    private fun refreshAppVpnSurfaces() {
        try {
            sendBroadcast(
                Intent(packageName + ".action.REFRESH_VPN_SURFACES")
                    .setPackage(packageName),
            )
        } catch (error: Exception) {
            Log.w(TAG, "Unable to refresh app VPN surfaces", error)
        }
    }

    /**
     * Builds a socks inbound on all interfaces, or returns null when the port is 0 or less,
     * rejected by parsePort, or cannot be bound locally. Password auth is used only when both user
     * and password pass validCredential; otherwise it is noauth. UDP is off.
     */
    private fun lanSharingInbound(config: V2rayConfig): String? {
        val port = config.LAN_SHARING_PORT
        if (port <= 0) return null
        val user = config.LAN_SHARING_USER
        val password = config.LAN_SHARING_PASSWORD
        val safePort = LanSharingSettings.parsePort(port)
        val sanitized = safePort?.let { validPort ->
            val settings = JSONObject()
                .put("udp", false)
                .put("allowUnauthenticatedLan", true)
            val socksUser = LanSharingSettings.validCredential(user)
            val socksPassword = LanSharingSettings.validCredential(password)
            if (socksUser != null && socksPassword != null) {
                settings.put("auth", "password")
                settings.put(
                    "accounts",
                    JSONArray().put(JSONObject().put("user", socksUser).put("pass", socksPassword)),
                )
            } else {
                settings.put("auth", "noauth")
            }
            JSONObject()
                .put("tag", "dodo-lan-share")
                .put("protocol", "socks")
                .put("listen", "0.0.0.0")
                .put("port", validPort)
                .put("settings", settings)
        }
        if (sanitized == null) {
            Log.w(TAG, "LAN sharing: invalid port; this connection does not share")
            return null
        }
        // Checked after parsing, so an invalid port is reported as invalid rather than busy.
        if (!lanPortAvailable(config.LAN_SHARING_PORT)) {
            Log.w(TAG, "LAN sharing: port ${config.LAN_SHARING_PORT} is in use on this device; this connection does not share")
            return null
        }
        // Only the port and auth mode are logged, never the credentials.
        Log.i(
            TAG,
            "LAN sharing: proxy on port ${sanitized.opt("port")}, " +
                "${sanitized.optJSONObject("settings")?.optString("auth") ?: "-" }",
        )
        return sanitized.toString()
    }

    /**
     * Tries up to five binds on the wildcard address, 100 ms apart, and returns true on the first
     * success. For example, a port freed after 250 ms is bound on the fourth try, after 300 ms of
     * waits. An interrupt restores the flag and returns false at once.
     */
    private fun lanPortAvailable(port: Int): Boolean {
        return (0 until 5).any { attempt ->
            try {
                // The socket closes right after binding, so the port is probed, not held.
                ServerSocket().use { socket ->
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(port), 1)
                }
                true
            } catch (_: IOException) {
                try {
                    Thread.sleep(100L)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
                false
            }
        }
    }

    /**
     * Injects a socks inbound for the app tunnel only when the port is positive and user and
     * password are both set; on any error the JSON is returned unchanged.
     */
    private fun withAppTunnel(config: V2rayConfig): String {
        val original = config.V2RAY_FULL_JSON_CONFIG
        val port = config.APP_TUNNEL_PORT
        val user = config.APP_TUNNEL_USER
        val password = config.APP_TUNNEL_PASSWORD
        if (port <= 0 || user == null || password == null) return original
        return runCatching { V2rayConfigInjector.injectSocksInbound(original, port, user, password) }
            .onSuccess { injected ->
                Log.i(
                    TAG,
                    "App tunnel inbound ${if (injected == original) "not added" else "added"}",
                )
            }
            .getOrElse { error ->
                Log.w(TAG, "App tunnel inbound not added (${error.javaClass.simpleName})")
                original
            }
    }

    /**
     * Error text for results: the trimmed message, or the exception's class name when the message
     * is blank.
     */
    private fun Throwable.describe(): String {
        val detail = message?.trim()?.takeIf { it.isNotEmpty() }
        return detail ?: javaClass.simpleName
    }

    companion object {
        private const val TAG = "V2rayVPNService"
    }
}
