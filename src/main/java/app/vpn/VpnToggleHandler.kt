/*
 * Runs once the VPN service reports the outcome of a start or stop, and decides what happens next.
 * For a successful start, it first checks that the requested backend is the only one running and
 * that it is connected. If not, it issues the start again. Otherwise it takes the pending request
 * fields from VpnToggle under VpnToggle.lock. A conflicting request is then run as the next
 * command, and anything else ends the command and completes the waiting callbacks outside the
 * lock.
 */
package app.vpn

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

// Continued after the VPN service reports a final running state/result.
internal class VpnToggleHandler(
    private val requestedEnabled: Boolean,
    private val runningBackendName: String?,
    private val claimed: AtomicBoolean,
    private val context: Context,
    private val generation: Long,
    private val onResult: ((Boolean) -> Unit)?,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success && requestedEnabled) {
            // If reading a backend set fails, the set is treated as empty, so an exception from
            // getConnectedBackends leads to the start being issued again.
            val activeBackends =
                runCatching { VpnToggle.getRunningBackends(context) }.getOrDefault(emptySet())
            val connectedBackends =
                runCatching { VpnToggle.getConnectedBackends(context) }.getOrDefault(emptySet())
            // Example: the requested backend is "v2ray" and the running set is {"v2ray", "other"};
            // the any check is true, so the start is issued again.
            if (runningBackendName == null ||
                !connectedBackends.contains(runningBackendName) ||
                activeBackends.any { it != runningBackendName }
            ) {
                // The requested backend is not the only one up and connected: start it again.
                if (claimed.compareAndSet(false, true)) {
                    // The shared claimed flag allows the start to be issued again only once; later
                    // calls skip straight to the return.
                    VpnToggle.executeCommand(
                        context = context,
                        enabled = true,
                        generation = generation,
                        backendName = runningBackendName,
                        addBreakerBeforeStop = true,
                        onResult = onResult,
                    )
                }
                // Returns without touching the pending fields or any callbacks; onResult is passed
                // on to the start that was issued again.
                return
            }
        }

        // Take the queued request under the lock and decide whether it has to run next.
        var nextEnabled: Boolean? = null
        var nextGeneration: Long? = null
        var nextBackendName: String? = null
        var nextAddBreakerBeforeStop = false
        var nextOnResult: ((Boolean) -> Unit)? = null
        var nextDelay = 0L
        var completedCallback: ((Boolean) -> Unit)? = null

        // The pending fields are read and cleared in the same locked block, so each queued request
        // is taken exactly once.
        synchronized(VpnToggle.lock) {
            nextEnabled = VpnToggle.desiredRunning
            nextGeneration = VpnToggle.pendingGeneration
            nextBackendName = VpnToggle.pendingBackend
            nextAddBreakerBeforeStop = VpnToggle.pendingRequiresRestart
            nextOnResult = VpnToggle.pendingCallback
            VpnToggle.desiredRunning = null
            VpnToggle.pendingGeneration = null
            VpnToggle.pendingBackend = null
            VpnToggle.pendingRequiresRestart = false
            VpnToggle.pendingCallback = null

            // A pending request conflicts if it is for the other direction, if it is a start for a
            // different backend, or if it needs a restart. Example: pending true, same backend, no
            // restart, with this handler's start → not a conflict.
            val hasConflictingPending = nextEnabled?.let { pendingEnabled ->
                pendingEnabled != requestedEnabled ||
                    (pendingEnabled && nextBackendName != runningBackendName) ||
                    nextAddBreakerBeforeStop
            } == true

            if (hasConflictingPending) {
                VpnToggle.lastRequestedEnabled = nextEnabled
                // The pending generation, or this handler's own if none is pending, becomes the
                // generation argument of the chained command.
                nextDelay = nextGeneration ?: generation
                nextGeneration = null
            } else {
                recordTerminalState(context, nextGeneration ?: generation, requestedEnabled, success)
                VpnToggle.lastRequestedEnabled = null
                // commandInFlight is cleared only on this branch, so it stays set while a chained
                // command runs.
                VpnToggle.commandInFlight.set(false)
                nextDelay = 0L
                nextAddBreakerBeforeStop = false
                // A matching pending request is answered by this result instead of running its own
                // command.
                completedCallback = nextOnResult
                nextEnabled = null
                nextBackendName = null
                nextOnResult = null
            }
        }

        if (requestedEnabled) VpnToggle.dispatchPendingCallback(generation, success)
        VpnToggle.dispatchPendingCallback(nextGeneration, success)
        // onResult gets true only when the command succeeded and no further command follows.
        onResult?.invoke(success && nextEnabled == null)
        if (nextEnabled == null) completedCallback?.invoke(success)
        if (nextEnabled == null) refreshVpnSurfaces(context)
        else VpnToggle.executeCommand(
            context = context,
            enabled = nextEnabled,
            generation = nextDelay,
            backendName = nextBackendName,
            addBreakerBeforeStop = nextAddBreakerBeforeStop,
            onResult = nextOnResult,
        )
    }
}
