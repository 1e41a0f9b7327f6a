/*
 * Written from DiagnosticsManager's calls: the two roles of the shrinker-merged
 * dodo.support.ServiceHolder that the manager uses. As its scheduler, primary is the
 * ScheduledExecutorService that runs uploads and retries and secondary the Handler that listeners
 * are posted to; as a request (kind 8), primary is the cancellation flag and secondary the list
 * of cancel actions.
 */
package app.diagnostics

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

class TaskHolder(val primary: Any?, val secondary: Any?) {
    constructor(kind: Int) : this(AtomicBoolean(false), ArrayList<Any?>())

    // Posts the listener to the handler in secondary
    fun notifyListener(listener: () -> Unit) {
        (secondary as Handler).post { listener() }
    }
}
