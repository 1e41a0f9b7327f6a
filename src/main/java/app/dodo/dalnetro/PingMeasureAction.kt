/*
 * One instance is built per measurement and holds the measured keys and the start time. On invoke
 * it updates ping state, refreshes home and runs the optional finish callback before reading the
 * ping cache, so the callback runs whatever the outcome.
 */
package app.dodo.dalnetro

import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.settings.SettingsStore
import app.dodo.dalnetro.ui.UiText
import ping.ServerKey

/** Runs when a ping measurement ends: clears the subscription's measuring mark and reports whether any ping was updated. */
internal class PingMeasureAction(
    private val activity: MainActivity,
    private val item: SubscriptionItem,
    private val onFinished: (() -> Unit)?,
    private val keys: ArrayList<ServerKey>,
    private val showResult: Boolean,
    private val startedAt: Long,
) : () -> Unit {

    override fun invoke() {
        val pingState = activity.pingState()
        activity.setPingState(
            pingState.copy(measuringIds = kotlin.collections.B_2.M(item.id, pingState.measuringIds)),
        )
        activity.refreshHome()
        onFinished?.invoke()

        // A key counts as updated when it has a latency measured at or after the start time.
        val success = keys.any {
            val result = activity.pingCache().get(it)
            result.latency != null && (result.measuredAt ?: 0L) >= startedAt
        }

        // The snackbar appears only when showResult is true. With showResult false, no message is
        // shown here.
        if (showResult) {
            val messageKey =
                if (success) "pingUpdated"
                else "pingMeasureFailed"
            activity.showSnackbar(UiText.get(SettingsStore.load(activity).language, messageKey))
        }
        activity.window.decorView.postDelayed(androidx.activity.d_2(9, activity), 80L)
    }
}
