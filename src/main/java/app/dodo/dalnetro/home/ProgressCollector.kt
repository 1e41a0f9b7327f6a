/*
 * Mirrors probe progress into banner state. Each revision emission reads a fresh snapshot and
 * shows a progress banner while probes run or an error banner after a failure. Otherwise it clears
 * the banner. collectLatest drops a handler still running when a newer revision arrives.
 */
package app.dodo.dalnetro.home

import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.geo.ProbeScheduler
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectBanner(
    progress: ProbeScheduler,
    bannerDelegate: MutableState<PingRefreshBanner?>,
) {
    progress.revision.collectLatest {
        val snap = progress.snapshot()
        bannerDelegate.value = when {
            snap.isRunning -> {
                // coerceAtLeast(1) stops a division by zero when total is 0.
                PingRefreshBanner(
                    text = "در حال به‌روزرسانی پینگ ${snap.completed}/${snap.total}",
                    progress = snap.completed.toFloat() / snap.total.coerceAtLeast(1),
                )
            }
            snap.error != null -> PingRefreshBanner(text = snap.error)
            else -> null
        }
    }
}
