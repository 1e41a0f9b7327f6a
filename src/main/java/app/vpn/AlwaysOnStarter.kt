/*
 * A Runnable that either starts the VPN for always-on or waits for it to stop, and reports the
 * outcome through the callback while blocking the calling thread. In start mode it reads the last
 * selected link from the Flutter shared preferences and asks AlwaysOnSupport.decideStartAction
 * what to do. When the answer is PREPARE, it connects the server and asks again, now with the
 * prepare result and whether VpnToggle has a restorable backend. In stop mode it polls VpnToggle
 * until no backend runs, a restart is requested under VpnToggle.lock, or the poll budget runs out.
 */
package app.vpn

import android.content.Context
import android.util.Log
import app.dodo.dalnetro.vpn.BridgeVpnService
import connect.FailedResult
import connect.ReadyResult
import connect.ServerConnector
import vpn.control.VpnToggle

/**
 * Always-on entry point. Mode 0 starts the last selected server, mode 1 waits
 * for the running service to stop.
 */
internal class AlwaysOnStarter private constructor(
    private val mode: Int,
    private val context: Context,
    private val callback: (Boolean) -> Unit,
) : Runnable {
    /** Bounded wait for the running service to stop. */
    constructor(context: Context, callback: (Boolean) -> Unit) : this(
        1,
        context,
        callback,
    )

    /** Presence-only enable decision: missing/blank selected link ⇒ no-op. */
    constructor(callback: (Boolean) -> Unit, context: Context) : this(
        0,
        context,
        callback,
    )

    override fun run() {
        // The mode comes from which public constructor was used: (context, callback) gives 1 and
        // (callback, context) gives 0.
        when (mode) {
            0 -> {
                // A read failure, a missing key or a non-string value all give null. A link
                // starting with either fixed prefix is dropped as well, so each of these cases
                // ends as NOTHING_SELECTED.
                val lastLink = runCatching {
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .all["flutter.last_server_link"] as? String
                }.getOrNull()?.takeUnless {
                    it.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") ||
                        it.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu")
                }
                // If the running check throws, the service is taken as not running.
                val alreadyRunning = runCatching { VpnToggle.isRunning(context) }
                    .getOrDefault(false)
                // On this first pass prepareSucceeded is null, so a non-blank link with no running
                // service yields PREPARE.
                var decision = AlwaysOnSupport.decideStartAction(
                    lastSelectedLink = lastLink,
                    isRunning = alreadyRunning,
                    prepareSucceeded = null,
                    hasStoredConfig = false,
                )
                if (decision == StartOutcome.PREPARE) {
                    // An exception from connect becomes a failure instead of escaping run, so the
                    // callback is still called.
                    val result = runCatching {
                        ServerConnector.connect(
                            context, AlwaysOnSupport.getLocalizedLabel(context),
                        )
                    }.getOrElse { FailedResult("unexpected") }
                    if (result is FailedResult) {
                        Log.w("DodoAlwaysOn", "always-on start: prepare failed (${result.reason})")
                    }
                    // Even after a failed prepare, a restorable stored backend lets the second
                    // decision return CONNECT.
                    val hasConfig = runCatching {
                        VpnToggle.resolveLastBackend(VpnToggle.getPreferences(context.applicationContext)) != null
                    }.getOrDefault(false)
                    // isRunning is false because the first pass already ruled out ALREADY_RUNNING.
                    // For example, a failed prepare with no stored config gives NO_CONFIG.
                    decision = AlwaysOnSupport.decideStartAction(
                        lastSelectedLink = lastLink,
                        isRunning = false,
                        prepareSucceeded = result is ReadyResult,
                        hasStoredConfig = hasConfig,
                    )
                }
                Log.i("DodoAlwaysOn", "always-on start: ${decision.name.lowercase()}")
                // Only CONNECT hands the callback on to VpnToggle.startVpn. Every other outcome
                // answers at once, with true only when the service was already running.
                if (decision == StartOutcome.CONNECT) {
                    BridgeVpnService.start(context, false) { connected, _ -> callback(connected) }
                } else {
                    callback(decision == StartOutcome.ALREADY_RUNNING)
                }
            }
            else -> { // 1 — polls every 100 ms, at most 300 times.
                // Starts as TIMED_OUT, so using up all 300 polls (about 30 seconds of sleeping) or
                // being interrupted reports false.
                var reason = StopReason.TIMED_OUT
                for (poll in 0 until 300) {
                    // Checked before the restart flag, so a backend that has already stopped wins
                    // over a concurrent restart request.
                    if (VpnToggle.runningBackends(context).isEmpty()) {
                        reason = StopReason.STOPPED
                        break
                    }
                    // Both flags are read under VpnToggle.lock so they come from one consistent
                    // moment.
                    val restartRequested = synchronized(VpnToggle.lock) {
                        VpnToggle.requestedOverride == false && VpnToggle.desiredRunning == true
                    }
                    if (restartRequested) {
                        reason = StopReason.RESTART_REQUESTED
                        break
                    }
                    try {
                        Thread.sleep(100L)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag for the caller's thread and ends the loop
                        // with reason TIMED_OUT.
                        Thread.currentThread().interrupt()
                        break
                    }
                }
                when (reason) {
                    // The service stopped: record the disabled state.
                    StopReason.STOPPED -> {
                        VpnToggle.markVpnDisabled(context)
                        callback(true)
                    }
                    // A restart was requested meanwhile, or the wait ran out:
                    // the disabled state is not recorded.
                    StopReason.RESTART_REQUESTED,
                    StopReason.TIMED_OUT,
                    -> callback(false)
                }
            }
        }
    }
}
