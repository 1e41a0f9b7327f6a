/*
 * Turns the Android VPN on and off and keeps the app's surfaces in step, letting only one command
 * execute at a time through a lock and an in-flight flag. startVpn, stopVpn and restartVpn go
 * through reconcileVpnState, which opens a numbered transition in NorroFenState and then either
 * executes it or parks it in the pending fields behind the running command. syncVpnState later
 * picks up a stored transition once nothing is in flight. executeCommand checks that the
 * generation still matches, then stops, reuses, restarts or starts the v2ray backend, with
 * dispatch gated by NorroFenState.completeTransitionIfMatches. State is split between these
 * fields and the "FlutterSharedPreferences" store.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.util.Log
import actions.ActionRunner4
import actions.ActionTask
import actions.SwitchFunction2
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R
import app.json.NamedThreadFactory
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import ping2.BackgroundTask2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object VpnToggle {
    private const val TAG = "DoDoVpnToggle"

    /**
     * Volatile so that the unsynchronized first check in initV2ray sees the write made inside
     * synchronized(this).
     */
    @Volatile private var v2rayInitialized = false

    /**
     * Set to true, under lock, when reconcileVpnState or syncVpnState claims a command. While it
     * is set, new requests only overwrite the pending fields, and syncVpnState returns at once.
     */
    val commandInFlight = AtomicBoolean(false)
    val lock = Object()
    /**
     * Keyed by transition generation. dispatchPendingCallback removes an entry before calling it,
     * so each callback answers at most once.
     */
    val pendingCallbacks = ConcurrentHashMap<Long, ((Boolean) -> Unit)>()
    /**
     * Desired state of the last command that was actually claimed for execution. A value of false
     * makes the next start require a restart of the runtime.
     */
    var lastRequestedEnabled: Boolean? = null
    /**
     * Queued desired state, written only while a command is in flight and reset to null when
     * syncVpnState claims a transition. A value of false counts as an explicit switch to stop,
     * which forces a restart on the next start.
     */
    var desiredRunning: Boolean? = null
    var pendingGeneration: Long? = null
    var pendingBackend: String? = null
    var pendingRequiresRestart = false
    var pendingCallback: ((Boolean) -> Unit)? = null
    /**
     * Cleared by startVpn and restartVpn, and set by startConnect when the system still needs VPN
     * consent.
     */
    @Volatile var permissionError: String? = null
        private set

    /**
     * Single-thread executor, so BackgroundTask2 jobs run one at a time in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor(NamedThreadFactory(19))

    fun startVpn(context: Context, callback: ((Boolean) -> Unit)? = null) {
        permissionError = null
        reconcileVpnState(context = context, requestedDesired = true, callback = callback)
    }

    /**
     * Unlike the start paths, this leaves permissionError untouched.
     */
    fun stopVpn(context: Context, callback: ((Boolean) -> Unit)? = null) {
        reconcileVpnState(context = context, requestedDesired = false, callback = callback)
    }

    /**
     * forceRestart makes requiresRestart true even when the chosen backend is already connected,
     * so the running runtime is stopped first.
     */
    fun restartVpn(context: Context, callback: ((Boolean) -> Unit)? = null) {
        permissionError = null
        reconcileVpnState(
            context = context,
            requestedDesired = true,
            callback = callback,
            forceRestart = true,
        )
    }

    /**
     * Passes the subscription removal to NorroFenState without a surface refresh. It then calls
     * syncVpnState, so any transition stored by that call runs at once if no command is in flight.
     * Returns the generation that NorroFenState produced.
     */
    fun saveSubscriptionSelection(
        context: Context,
        subscriptionId: String,
        selectedServerLinks: Set<String>,
    ): Long {
        val generation = NorroFenState.stopForSubscriptionDeletion(
            context = context.applicationContext,
            subscriptionId = subscriptionId,
            selectedServerLinks = selectedServerLinks,
            refresh = false,
        )
        syncVpnState(context.applicationContext)
        return generation
    }

    /**
     * Decides under the lock whether a stored transition is already satisfied or must be executed.
     * It returns early when a command is in flight, when no transition is stored, or when a start
     * is still PREPARING, because that start is waiting on the permission prompt.
     */
    fun syncVpnState(context: Context) {
        val appContext = context.applicationContext
        val desiredCommand: CommandSnapshot = synchronized(lock) {
            if (commandInFlight.get()) return
            val transition = NorroFenState.getPendingTransition(appContext, null)
                ?: return
            val startStillWaitingForPermission =
                transition.phase == PendingNorroFenCommand.TransitionPhase.PREPARING &&
                    transition.desiredRunning
            if (startStillWaitingForPermission) return
            // Only a start falls back to the restorable backend; a stop with no recorded backend
            // keeps null.
            val backend = transition.backend ?: if (transition.desiredRunning) {
                findRestorableBackend(getPrefs(appContext))
            } else {
                null
            }
            // Probe failures count as an empty set instead of throwing out of the synchronized
            // block.
            val running = runCatching { getRunningBackends(appContext) }.getOrDefault(emptySet())
            val connected = runCatching { getConnectedBackends(appContext) }.getOrDefault(emptySet())
            // While the old runtime is being stopped for a restart, a runtime that is already up
            // must not be taken as the result of the start.
            val restartStillInProgress =
                transition.phase == PendingNorroFenCommand.TransitionPhase.RESTART_STOPPING ||
                    (
                        transition.phase == PendingNorroFenCommand.TransitionPhase.PENDING &&
                            transition.requiresRestart
                        )
            if (transition.desiredRunning) {
                // Done when the target is connected and nothing else runs. For example, backend
                // "v2ray" with connected {"v2ray"} and running {"v2ray"} marks the VPN enabled and
                // clears the transition.
                if (
                    !restartStillInProgress &&
                    backend != null &&
                    backend in connected &&
                    running.all { it == backend }
                ) {
                    markVpnEnabled(appContext, backend)
                    NorroFenState.clearTransitionForGeneration(appContext, transition.generation)
                    NorroFenState.refreshVpnSurfaces(appContext)
                    return
                }
                // Running but not yet connected: the transition stays pending and only the
                // surfaces refresh, so a later sync can see the connection finish.
                if (
                    !restartStillInProgress &&
                    backend != null &&
                    backend in running &&
                    running.all { it == backend }
                ) {
                    NorroFenState.refreshVpnSurfaces(appContext)
                    return
                }
                // A start was dispatched but no runtime is up. The transition is cleared instead
                // of being dispatched a second time.
                if (
                    transition.phase ==
                    PendingNorroFenCommand.TransitionPhase.START_DISPATCHED &&
                    running.isEmpty()
                ) {
                    NorroFenState.clearTransitionForGeneration(appContext, transition.generation)
                    NorroFenState.refreshVpnSurfaces(appContext)
                    return
                }
            } else {
                // A stop is satisfied once nothing runs.
                if (running.isEmpty()) {
                    markVpnDisabled(appContext)
                    NorroFenState.clearTransitionForGeneration(appContext, transition.generation)
                    NorroFenState.refreshVpnSurfaces(appContext)
                    return
                }
            }
            // Reads the transition again by generation, so the command is claimed only if that
            // same transition is still the pending one.
            val current = NorroFenState.getPendingTransition(
                appContext,
                expectedGeneration = transition.generation,
            ) ?: return
            // Claims the in-flight slot and resets the queued request fields. The stored
            // transition replaces them, and the queued callback is discarded without being called.
            commandInFlight.set(true)
            lastRequestedEnabled = current.desiredRunning
            desiredRunning = null
            pendingGeneration = null
            pendingBackend = null
            pendingRequiresRestart = false
            pendingCallback = null
            CommandSnapshot(
                desired = transition.desiredRunning,
                generation = transition.generation,
                backend = current.backend ?: backend,
                forceRestart = transition.requiresRestart,
            )
        }

        // Runs outside the lock so that v2ray calls do not hold it. No caller callback exists on
        // this path.
        executeCommand(
            context = appContext,
            requestedDesired = desiredCommand.desired,
            generation = desiredCommand.generation,
            backend = desiredCommand.backend,
            forceRestart = desiredCommand.forceRestart,
            callback = null,
        )
    }

    /**
     * A null requestedDesired means toggle. For example, with nothing queued or stored,
     * lastRequestedEnabled null and v2ray running, the desired state becomes false.
     */
    private fun reconcileVpnState(
        context: Context,
        requestedDesired: Boolean?,
        callback: ((Boolean) -> Unit)?,
        forceRestart: Boolean = false,
    ) {
        val appContext = context.applicationContext
        val command: CommandSnapshot
        val verifiedRunningNow: Boolean
        val displacedCallback: ((Boolean) -> Unit)?
        val displacedGeneration: Long?
        val queuedBehindRunningCommand: Boolean
        synchronized(lock) {
            val pendingDesired = NorroFenState.getPendingTransition(appContext, null)?.desiredRunning
            // The most recent intent wins: first the queued request, then the stored transition,
            // then the last executed command.
            val activeDesired = desiredRunning ?: pendingDesired ?: lastRequestedEnabled
            verifiedRunningNow = runCatching { getRunningBackends(appContext).isNotEmpty() }
                .getOrDefault(false)
            // Without an explicit request, flip the most recent desired state.
            val desired = requestedDesired ?: !(activeDesired ?: verifiedRunningNow)
            val disconnectedByUserSinceLastStart = lastRequestedEnabled == false
            val explicitlyConvertedToStop = desiredRunning == false
            // A start requires a restart when it is forced, when the user stopped since the last
            // start, when a queued stop is being turned back into a start, or when the surfaces
            // currently read as STOPPING.
            val restartPreviousRuntime =
                desired &&
                (
                    forceRestart ||
                        disconnectedByUserSinceLastStart ||
                        explicitlyConvertedToStop ||
                        NorroFenState.resolveSurfaceState(
                            appContext,
                            verifiedRunningNow = false,
                        ).state == ProtocolEntry.STOPPING
                    )
            val prefs = getPrefs(appContext)
            // A stop targets the backend that is actually running, then the active backend, then
            // the last one recorded in preferences.
            val backend = if (desired) {
                findRestorableBackend(prefs)
            } else {
                runCatching { getRunningBackends(appContext).firstOrNull() }.getOrNull()
                    ?: prefs.getString("flutter.active_android_vpn_backend", null)
                    ?: prefs.getString("flutter.last_android_vpn_backend", null)
            }
            // Every request opens a fresh transition; its generation identifies this request from
            // here on.
            val generation = NorroFenState.startTransition(
                context = appContext,
                backend = backend,
                desiredRunning = desired,
                requiresRestart = restartPreviousRuntime,
            )
            command = CommandSnapshot(desired, generation, backend, restartPreviousRuntime)
            // Another command is executing, so this request replaces the queued one. The replaced
            // callback, and any pendingCallbacks entry for its generation, are answered false
            // after the lock is released.
            if (commandInFlight.get()) {
                displacedCallback = pendingCallback
                displacedGeneration = pendingGeneration
                pendingCallback = null
                desiredRunning = desired
                pendingGeneration = generation
                pendingBackend = backend
                pendingRequiresRestart = restartPreviousRuntime
                queuedBehindRunningCommand = true
            } else {
                commandInFlight.set(true)
                lastRequestedEnabled = desired
                displacedCallback = null
                displacedGeneration = null
                queuedBehindRunningCommand = false
            }
        }
        // Called outside the lock so that callbacks never run while it is held.
        displacedCallback?.invoke(false)
        dispatchPendingCallback(displacedGeneration, false)
        // The running command picks up the queued request; answer the caller right away.
        if (queuedBehindRunningCommand) {
            callback?.invoke(true)
            return
        }

        executeCommand(
            context = appContext,
            requestedDesired = command.desired,
            generation = command.generation,
            backend = command.backend,
            forceRestart = command.forceRestart,
            callback = callback,
        )
    }

    /**
     * Every path ends by calling complete or by handing it to a task, so each command reports its
     * outcome through the one VpnTaskCallback.
     */
    private fun executeCommand(
        context: Context,
        requestedDesired: Boolean,
        generation: Long,
        backend: String?,
        forceRestart: Boolean,
        callback: ((Boolean) -> Unit)?,
    ) {
        val allowCompletion = AtomicBoolean(false)
        val complete = VpnTaskCallback(
            requestedDesired,
            backend,
            allowCompletion,
            context,
            generation,
            callback,
        )
        try {
            initV2ray(context)
            val transition = NorroFenState.getPendingTransition(context, generation)
            // Rejects the command if its generation no longer matches a pending transition, or if
            // that transition now wants the opposite state or a different backend.
            if (
                transition == null ||
                transition.desiredRunning != requestedDesired ||
                (
                    backend != null &&
                        transition.backend != backend
                    )
            ) {
                Log.i(
                    TAG,
                    "connect_execution_rejected reason=pending_command_mismatch generation=$generation",
                )
                complete(false)
                return
            }
            val running = getRunningBackends(context)
            if (!requestedDesired) {
                // Written with commit, so the stop request time is stored before the stop
                // proceeds. markVpnEnabled removes this key.
                getPrefs(context).edit()
                    .putLong("flutter.native_disconnect_requested_at_ms", System.currentTimeMillis())
                    .commit()
                // Nothing to stop: the VPN is marked disabled and the command succeeds at once.
                if (running.isEmpty()) {
                    markVpnDisabled(context)
                    complete(true)
                    return
                }
                // The stop runs only if the transition still matches; the phase is then marked
                // STOP_DISPATCHED.
                if (
                    !NorroFenState.completeTransitionIfMatches(
                        context = context,
                        generation = generation,
                        expectedDesiredRunning = false,
                        expectedBackend = backend,
                        markPhase = PendingNorroFenCommand.TransitionPhase.STOP_DISPATCHED,
                        action = ActionRunner4(context, running, complete, 9),
                    )
                ) {
                    complete(false)
                }
                return
            }

            // The command's backend comes first, then the transition's, then the one that can be
            // restored from preferences.
            val target = backend ?: transition.backend ?: findRestorableBackend(getPrefs(context))
            if (target == null) {
                // No usable backend, but a runtime is up: it is stopped under RESTART_STOPPING
                // with no expected backend.
                if (running.isNotEmpty()) {
                    if (
                        !NorroFenState.completeTransitionIfMatches(
                            context = context,
                            generation = generation,
                            expectedDesiredRunning = true,
                            expectedBackend = null,
                            markPhase = PendingNorroFenCommand.TransitionPhase.RESTART_STOPPING,
                            action = VpnTaskRunner(context, running, generation, complete, 0),
                        )
                    ) {
                        complete(false)
                    }
                    return
                }
                // No backend and nothing running: the app is opened with no backend, and this
                // command fails.
                requestVpnPermission(context, generation, null)
                complete(false)
                return
            }

            val connected = getConnectedBackends(context)
            // Already connected with nothing else running and no forced restart: the command
            // succeeds without touching the runtime.
            if (target in connected && !forceRestart && running.all { it == target }) {
                markVpnEnabled(context, target)
                dispatchPendingCallback(generation, true)
                complete(true)
                return
            }
            // Running but not yet connected: waiting callbacks get true now, and the target passes
            // to the worker thread.
            if (target in running && !forceRestart && running.all { it == target }) {
                dispatchPendingCallback(generation, true)
                worker.execute(BackgroundTask2(context, target, complete, 7))
                return
            }

            // Another runtime is up, or a restart is forced: the runtime is stopped under
            // RESTART_STOPPING, and the target is carried along to start afterwards.
            if (running.isNotEmpty()) {
                if (
                    !NorroFenState.completeTransitionIfMatches(
                        context = context,
                        generation = generation,
                        expectedDesiredRunning = true,
                        expectedBackend = target,
                        markPhase = PendingNorroFenCommand.TransitionPhase.RESTART_STOPPING,
                        action = VpnToggleTask(context, running, target, generation, complete),
                    )
                ) {
                    complete(false)
                }
                return
            }

            startConnect(context, target, generation, complete)
        } catch (ex: Exception) {
            // Any exception, including one from a V2rayController probe, ends the command with
            // false.
            Log.w(TAG, "VPN surface action failed", ex)
            complete(false)
        }
    }

    fun startConnect(
        context: Context,
        backend: String,
        generation: Long,
        callback: VpnTaskCallback,
    ) {
        // A non-null prepare intent means the user has not yet granted VPN consent, so the start
        // cannot go ahead.
        if (VpnService.prepare(context) != null) {
            Log.i(
                TAG,
                "connect_start_rejected reason=vpn_permission_missing generation=$generation",
            )
            permissionError = "VPN permission is not granted"
            requestVpnPermission(context, generation, backend)
            callback(false)
            return
        }
        val prefs = getPrefs(context)
        // Dispatch happens only if the transition still matches. The callbacks waiting on this
        // generation receive this dispatch result, not the later connection result.
        val dispatched = NorroFenState.completeTransitionIfMatches(
            context = context,
            generation = generation,
            expectedDesiredRunning = true,
            expectedBackend = backend,
            markPhase = PendingNorroFenCommand.TransitionPhase.START_DISPATCHED,
            action = VpnToggleTask(backend, context, prefs, generation, SwitchFunction2(10, callback)),
        )
        dispatchPendingCallback(generation, dispatched)
        Log.i(TAG, "connect_start_dispatch generation=$generation accepted=$dispatched")
        if (!dispatched) callback(false)
    }

    /**
     * When "v2ray" is not in running, handler is called directly; otherwise it is passed along
     * with callback through StopV2ray.
     */
    fun stopBackends(context: Context, running: Set<String>, callback: (Boolean) -> Unit) {
        val handler = ActionTask(9, context, callback)
        if ("v2ray" !in running) {
            handler()
            return
        }
        V2rayController.StopV2ray(context, StopCallback(handler, callback))
    }

    /**
     * Double-checked, so only the first call pays for the lock. The flag is set even when init
     * throws, so init is tried once per process.
     */
    private fun initV2ray(context: Context) {
        if (v2rayInitialized) return
        synchronized(this) {
            if (!v2rayInitialized) {
                try {
                    val appName = context.getString(R.string.app_name)
                    V2rayController.init(
                        context.applicationContext,
                        R.drawable.ic_stat_dodo,
                        appName,
                    )
                } catch (ex: Exception) {
                    Log.w(TAG, "Failed to init V2rayController", ex)
                }
                v2rayInitialized = true
            }
        }
    }

    /**
     * Only "v2ray" is probed, so the set holds at most one element. Callers' running.all checks
     * then only confirm that no other backend is listed.
     */
    private fun getRunningBackends(context: Context): Set<String> {
        return buildSet {
            if (V2rayController.isV2rayRunning(context)) add("v2ray")
        }
    }

    /**
     * Connected means both running and reporting V2RAY_CONNECTED; connected is therefore always a
     * subset of running.
     */
    private fun getConnectedBackends(context: Context): Set<String> {
        return buildSet {
            if (V2rayController.isV2rayRunning(context) &&
                V2rayController.getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED
            ) {
                add("v2ray")
            }
        }
    }

    /**
     * Does nothing unless generation is still the latest intent generation; otherwise a newer
     * request has taken over.
     */
    private fun requestVpnPermission(context: Context, generation: Long, backend: String?) {
        val appContext = context.applicationContext.applicationContext
        val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val requestedGeneration = synchronized(NorroFenState) {
            val latest = prefs.getLong("flutter.vpn_surface_latest_intent_generation", 0L)
            if (latest != generation) {
                null
            } else {
                val now = System.currentTimeMillis()
                // The new id is strictly greater than generation and not below the clock. For
                // example, generation 1000 with now 5000 gives 5000, and generation 9000 with now
                // 5000 gives 9001.
                val requestGeneration = maxOf(now, generation + 1L)
                val editor = prefs.edit()
                    // Reserve the permission-request id before opening the app.
                    .putLong("flutter.vpn_surface_latest_intent_generation", requestGeneration)
                    .putString("flutter.vpn_surface_transition", ProtocolEntry.STARTING.value)
                    .putLong("flutter.vpn_surface_transition_started_at_ms", now)
                    .putLong("flutter.vpn_surface_transition_generation", requestGeneration)
                    .putBoolean("flutter.vpn_surface_transition_requires_restart", true)
                    .putString(
                        "flutter.vpn_surface_transition_phase",
                        PendingNorroFenCommand.TransitionPhase.PREPARING.value,
                    )
                    .remove("flutter.vpn_surface_terminal_generation")
                    .remove("flutter.vpn_surface_terminal_desired_running")
                    .remove("flutter.vpn_surface_terminal_success")
                // A null or blank backend removes any stale backend from the stored transition.
                if (backend.isNullOrBlank()) {
                    editor.remove("flutter.vpn_surface_transition_backend")
                } else {
                    editor.putString("flutter.vpn_surface_transition_backend", backend)
                }
                // Committed synchronously, so the PREPARING state is stored before the activity
                // opens.
                editor.commit()
                requestGeneration
            }
        } ?: return
        NorroFenState.refreshVpnSurfaces(appContext)

        val openedPermissionPrompt = try {
            if (requestedGeneration > 0L) {
                // NEW_TASK is required to start an activity from a non-activity context.
                // SINGLE_TOP lets a running MainActivity receive the intent instead of stacking a
                // new one.
                val intent = Intent(context, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    data = buildVpnPermissionUri(requestedGeneration)
                }
                context.startActivity(intent)
                true
            } else {
                false
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Unable to open the app for VPN permission", ex)
            false
        }
        // Without this, a PREPARING start would stay stored, and syncVpnState would keep returning
        // early on it.
        if (!openedPermissionPrompt) {
            NorroFenState.clearPreparingTransition(context, requestedGeneration)
        }
    }

    private fun dispatchPendingCallback(generation: Long?, success: Boolean) {
        // Zero, negative or null generations carry no waiting callback.
        if (generation == null || generation <= 0L) return
        val callback = pendingCallbacks.remove(generation) ?: return
        // A failing callback is logged, so it cannot break the caller's path.
        runCatching { callback(success) }.onFailure { error ->
            Log.w(TAG, "Start dispatch callback failed", error)
        }
    }

    private fun buildVpnPermissionUri(generation: Long) = Uri.Builder()
        .scheme("dodoapp")
        .authority("vpn-permission")
        .appendQueryParameter("generation", generation.toString())
        .build()

    private fun getPrefs(context: Context) =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Returns "v2ray" only when the last connection can be replayed. The stored source link must
     * equal the current, non-empty server link. If a current subscription id exists, it must match
     * the stored one. The backend must be null or "v2ray", and a non-blank config JSON and remark
     * must both exist. For example, with an empty current subscription id, the stored subscription
     * id is not checked.
     */
    private fun findRestorableBackend(prefs: SharedPreferences): String? {
        val currentServerLink = prefs.getString("flutter.last_server_link", null)?.trim().orEmpty()
        val sourceLink = prefs.getString("flutter.last_android_vpn_source_link", null)
            ?.trim()
            .orEmpty()
        if (currentServerLink.isEmpty() || sourceLink != currentServerLink) return null
        val currentSubscriptionId =
            prefs.getString("flutter.last_server_subscription_id", null)?.trim().orEmpty()
        val sourceSubscriptionId =
            prefs.getString("flutter.last_android_vpn_subscription_id", null)?.trim().orEmpty()
        if (currentSubscriptionId.isNotEmpty() &&
            currentSubscriptionId != sourceSubscriptionId
        ) {
            return null
        }

        val backend = prefs.getString("flutter.last_android_vpn_backend", null)
            ?: prefs.getString("flutter.active_android_vpn_backend", null)
        return when (backend) {
            null, "v2ray" ->
                prefs.getString("flutter.last_v2ray_config_json", null)
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        prefs.getString("flutter.last_v2ray_remark", null)
                            ?.takeIf { remark -> remark.isNotBlank() }
                            ?.let { "v2ray" }
                    }
            else -> null
        }
    }

    /**
     * Written with apply, so the write is asynchronous; it also removes the pending disconnect
     * timestamp.
     */
    private fun markVpnEnabled(context: Context, backend: String) {
        getPrefs(context).edit()
            .putBoolean("flutter.vpn_enabled", true)
            .putString("flutter.active_android_vpn_backend", backend)
            .putString("flutter.last_android_vpn_backend", backend)
            .remove("flutter.native_disconnect_requested_at_ms")
            .apply()
    }

    /**
     * Keeps last_android_vpn_backend, so later stops and restores can still fall back to it.
     */
    private fun markVpnDisabled(context: Context) {
        getPrefs(context).edit()
            .putBoolean("flutter.vpn_enabled", false)
            .remove("flutter.active_android_vpn_backend")
            .apply()
    }

    /**
     * Captured inside the lock so that execution after release uses one consistent set of values.
     */
    private data class CommandSnapshot(
        val desired: Boolean,
        val generation: Long,
        val backend: String?,
        val forceRestart: Boolean,
    )
}
