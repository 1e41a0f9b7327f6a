/*
 * Runs a single cache check and possible request, then a clock loop that never returns on its own.
 */
package app.dodo.dalnetro.home

import androidx.compose.runtime.MutableLongState
import app.layout.BlockManager
import app.layout.CacheStore
import kotlinx.coroutines.delay

/**
 * Requests the subscription when it is not cached yet, then writes the
 * current time to [nowState] every second.
 */
suspend fun pollSubscription(
    service: CacheStore,
    subscriptionId: String,
    services: BlockManager,
    nowState: MutableLongState,
) {
    // The check runs once per launch, so a later cache miss is not requested again here.
    if (service.findCached(subscriptionId) == null) {
        BlockManager.runOnExecutor(TimedActionRunner(service, subscriptionId, 0))
    }
    // Runs until the coroutine is cancelled.
    while (true) {
        // The first write lands one second after start, and cancellation ends the loop by throwing
        // from delay.
        delay(1000L)
        nowState.longValue = System.currentTimeMillis()
    }
}
