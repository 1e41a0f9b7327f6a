/*
 * Polls a ProbeScheduler every 250 ms and publishes nextProbe() to the banner state. It stops once
 * nothing is queued and the active probe is absent or expired.
 */
package app.dodo.dalnetro.home

import app.dodo.dalnetro.geo.ProbeScheduler
import kotlinx.coroutines.delay

class BannerProgressCollector(
    val progress: ProbeScheduler,
    val bannerDelegate: androidx.compose.runtime.n0_2<String?>,
) : suspend (Long) -> Unit {
    override suspend fun invoke(p1: Long) {
        do {
            // The do-while publishes once before any check, so the banner updates even when the
            // queue is already empty.
            bannerDelegate.value = progress.nextProbe()
            // Keep polling while probes are queued or the active one has not yet expired.
            val inFlight = synchronized(progress.lock) {
                !(progress.pendingProbes.isEmpty() &&
                    (progress.activeProbe == null || progress.clock() >= progress.activeUntil))
            }
            if (!inFlight) return
            delay(250L)
        } while (true)
    }
}
