/*
 * Network helpers shared by the HTTP code. asFailure wraps a caught Throwable as a failed Result,
 * as runCatching would; callers use it to swallow a failing close.
 */
package app.log

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object NetworkHelper {
    /**
     * Set once per process by the first IntentHandlerTask that wires the push listeners; later
     * ones only restart the sync.
     */
    @Volatile
    @JvmField
    var initialized = false

    /** Waits for a Play-services task at most the given seconds; its failure is thrown. */
    @JvmStatic
    fun awaitTaskTimeout(task: Task<*>, seconds: Long): Any? = Tasks.await(task, seconds, TimeUnit.SECONDS)

    @JvmStatic
    fun asFailure(error: Throwable): Any = Result.failure<Any?>(error)

    /**
     * The rescue channels an import may try (ConfigImporter): a refresh with an https host takes
     * the host's verified channels first, then every import the global ones; duplicates once.
     */
    @JvmStatic
    fun collectRefreshCandidates(action: app.rescue.UpdateAction, hostName: String?, store: app.rescue.RescueChannelStore): List<Any?> {
        val hostChannels = if (action == app.rescue.UpdateAction.REFRESH && hostName != null) store.loadEnvelopes(app.rescue.Host(hostName)) else emptyList()
        return (hostChannels + store.loadEnvelopes(app.rescue.SubscriptionErrorEvent.GLOBAL)).distinct()
    }
}
