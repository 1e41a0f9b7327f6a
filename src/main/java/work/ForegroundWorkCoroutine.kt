package work

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.JobListenableFuture
import kotlinx.coroutines.CoroutineScope

/**
 * Completes jobFuture's underlying future; anything thrown leaves invoke instead of reaching that
 * future.
 */
class ForegroundWorkCoroutine(
    val jobFuture: JobListenableFuture<ForegroundInfo>,
    val worker: CoroutineWorker,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val target = jobFuture
        // No foreground info is available, so this always fails before the future is completed.
        val info: ForegroundInfo = throw IllegalStateException("Not implemented")
        target.underlying.set(info)
    }
}
