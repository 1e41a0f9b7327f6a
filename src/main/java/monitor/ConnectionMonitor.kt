/*
 * Holds the background work of the connection monitor: a coroutine job and the executor it runs
 * on. MainActivity.onDestroy marks it cancelled, cancels the job and shuts the executor down,
 * letting queued tasks finish.
 */
package monitor

import java.util.concurrent.ExecutorService
import kotlinx.coroutines.Job

class ConnectionMonitor(
    @JvmField val job: Job,
    @JvmField val executor: ExecutorService,
) {
    /** Set once the monitor is released; running tasks check it before they report. */
    @JvmField
    @Volatile
    var cancelled: Boolean = false
}
