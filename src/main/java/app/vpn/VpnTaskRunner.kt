/*
 * Runs one of two deferred jobs, chosen by kind. Kind 0 stops the backends held in target and
 * passes a CacheUpdateTask built from the delay and a VpnToggleHandler payload. Any other kind
 * runs an auto-select on MainActivity: if this target is still the activity's pending token, it
 * switches to the fastest visible server of the captured entry. It then requests a VPN start if
 * the activity is disconnected.
 */
package app.vpn

import actions.findFastestServer
import android.content.Context
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.SubscriptionActionHandler
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.SubscriptionItem
import app.layout.CacheUpdateTask
import util.bufmap.BackendList

internal class VpnTaskRunner(
    private val context: Context,
    private val target: Any?,
    private val delayMillis: Long,
    private val payload: Any?,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Here target must be a BackendList and payload a VpnToggleHandler, or the casts
                // throw ClassCastException.
                VpnToggle.stopBackends(
                    context,
                    target as BackendList,
                    CacheUpdateTask(context, delayMillis, payload as VpnToggleHandler),
                )
            }

            else -> {
                val activity = context as MainActivity
                val capturedEntry = payload as SubscriptionItem
                // The identity check skips a run whose token has since been replaced or cleared,
                // as well as a run on an activity that is finishing or destroyed.
                if (activity.pendingAutoSelect !== target || activity.isFinishing || activity.isDestroyed) return
                activity.pendingAutoSelect = null
                val subscription = activity.subscription ?: return

                // The server test runs only if the entry selected now still has the captured id.
                MainActivity.findSelectedEntry(subscription)
                    ?.takeIf { it.id == capturedEntry.id }
                    ?.let { entry ->
                        val candidates = entry.getVisibleServers(activity.getNetworkType())
                            .filter { it.link !in activity.getExcludedServerLinks() }
                        // delayMillis is used here as the timeout for each server test, and
                        // excluded links are never tested.
                        findFastestServer(
                            servers = candidates,
                            testTimeoutMs = delayMillis,
                            progressCallback = SubscriptionActionHandler(activity, entry, 0),
                        )?.second?.let { fastest ->
                            if (fastest.link != subscription.selectedLink) {
                                activity.selectServer(entry, fastest)
                            }
                        }
                    }

                // The start request is made even when no server was found or the entry no longer
                // matched.
                if (activity.connectionState == ConnectionState.DISCONNECTED) {
                    activity.requestVpnStart()
                }
            }
        }
    }
}
