/*
 * Runs a worker's doWork and completes the worker's future with the result, or with any Throwable
 * thrown, cancellation included.
 */
package work

import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope

class DoWorkCoroutine(
    val worker: CoroutineWorker,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val future = worker.future
        try {
            val result = worker.doWork()
            future.set(result)
        } catch (error: Throwable) {
            future.setException(error)
        }
    }
}
