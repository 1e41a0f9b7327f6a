/*
 * Holds a running subscription task: its coroutine job and the executor it uses. MainActivity's
 * onDestroy marks it cancelled, cancels the job and stops the executor with shutdownNow, which
 * interrupts running work.
 */
package subscription

import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Job

class SubscriptionTask(
    @JvmField val job: Job,
    @JvmField val executor: ExecutorService,
) {
    /** Set once the task is released; work still running checks it before it reports. */
    @JvmField
    @Volatile
    var cancelled: Boolean = false
}
