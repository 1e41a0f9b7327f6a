/*
 * The cancellation handle of one public content request (PublicContentClient.fetchResource): the
 * request registers the task that disconnects it, and cancel runs them. Written from its callers.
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
}
