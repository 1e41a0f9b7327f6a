/*
 * Runs as a composition effect that adds a ProbeTask to the GeoManager's listeners and queues a
 * TunnelSettingsInitTask on LinkSplitter.executor, then returns a DisposeEffect that holds the
 * probe for cleanup.
 */
package app.dodo.dalnetro.settings

import actions.DisposeEffect
import androidx.compose.runtime.P_2
import androidx.compose.runtime.n0_2
import app.dodo.dalnetro.geo.GeoManager
import callbacks.UnaryCallback
import ping2.ProbeTask

class TunnelSettingsEffect(
    val mtuState: n0_2,
    val hostState: n0_2,
    val protocolState: n0_2,
    val dnsState: n0_2,
    val viewModel: GeoManager,
    val enabled: Boolean
) : UnaryCallback {
    override fun invoke(o: Any): Any {
        val scope = o as P_2
        val probe = ProbeTask(viewModel, mtuState, hostState, protocolState, 3)

        // The probe is added before the init task is queued, so it is already registered by the
        // time that task runs on the executor.
        viewModel.listeners.add(probe)

        LinkSplitter.executor.execute(
            TunnelSettingsInitTask(
                scope,
                viewModel,
                enabled,
                dnsState,
                mtuState,
                hostState,
                protocolState
            )
        )

        // Removes the probe again when the effect leaves the composition
        return DisposeEffect(12, viewModel, probe)
    }
}
