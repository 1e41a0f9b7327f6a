/*
 * Publishes this app's sent and received bytes per second, sampling once a second without end.
 * When inactive, it sets zero once and returns.
 */
package app.dodo.dalnetro.home.layout

import android.net.TrafficStats
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun trafficSpeedSampler(active: Boolean, state: MutableState<Pair<Long, Long>?>) {
    if (!active) { state.value = 0L to 0L; return }
    val uid = android.os.Process.myUid()
    var lastTx = TrafficStats.getUidTxBytes(uid); var lastRx = TrafficStats.getUidRxBytes(uid)
    delay(1_000L)
    while (true) {
        val tx = TrafficStats.getUidTxBytes(uid); val rx = TrafficStats.getUidRxBytes(uid)
        // If either counter is negative or has dropped since the last sample, the update is
        // skipped and the previous pair is kept.
        if (lastTx >= 0L && lastRx >= 0L && tx >= lastTx && rx >= lastRx) state.value = (tx - lastTx) to (rx - lastRx)
        lastTx = tx; lastRx = rx
        delay(1_000L)
    }
}
