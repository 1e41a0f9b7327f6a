/*
 * The cancellation handle of one public content request (PublicContentClient.fetchResource): the
 * request registers the task that disconnects it, and cancel runs them (also when the analytics
 * post's timer fires or its response is too long). Written from its callers.
 */
package app.layout

import java.util.concurrent.CopyOnWriteArrayList

class Listener {
    val disconnectTasks = CopyOnWriteArrayList<() -> Any?>()

    @Volatile
    var cancelled = false

    fun cancel() {
        cancelled = true
        disconnectTasks.forEach { runCatching { it() } }
    }

    // The analytics post's watchdog (TimerCallbackTask) and its response cap end the request.
    fun onTimer() = cancel()

    fun onLimitExceeded() = cancel()
}
