/*
 * Tracks one HTTPS fetch at a time through client.fetchUrl and exposes connecting, failed and
 * result flags to registered listeners. Both reset and connect raise a generation counter, which
 * lets an in-flight fetch detect that it was superseded and leave newer state untouched.
 */
package app.dodo.dalnetro.geo

import app.dodo.fcm.FcmMessageHelper
import keys.UrlUtils
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionTracker(val client: FcmMessageHelper) {
    val lock = Any()
    var generation = 0
    @Volatile
    var connecting = false

    @Volatile
    var failed = false

    @Volatile
    var result: Int? = null

    val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun reset() {
        val changed = synchronized(lock) {
            generation++
            val changed = connecting || failed || result != null
            connecting = false
            failed = false
            result = null
            changed
        }
        // Whatever client.tertiary held is closed outside the lock, and errors from close are
        // ignored.
        client.tertiary.getAndSet(null)?.runCatching { close() }
        if (changed) notifyListeners()
    }

    fun notifyListeners() {
        // Each listener's exception is swallowed so one failing listener cannot stop the rest.
        listeners.forEach { runCatching { it() } }
    }

    fun connect(url: String) {
        val currentGeneration = synchronized(lock) {
            // A second connect while one is running is ignored, and so are non-https URLs, empty
            // hosts and URLs carrying user info.
            if (connecting) return
            val uri = UrlUtils.parseUriOrNull(url) ?: return
            if (uri.scheme != "https" || uri.host.isEmpty() || uri.userInfo.isNotEmpty()) return
            connecting = true
            failed = false
            result = null
            ++generation
        }
        notifyListeners()
        var notify = true
        try {
            try {
                // The fetch runs outside the lock, so a blocking call does not hold up reset.
                val value = client.fetchUrl(6, url)
                synchronized(lock) {
                    if (generation == currentGeneration) result = value
                }
            } catch (_: Exception) {
                synchronized(lock) {
                    if (generation == currentGeneration) failed = true
                }
            }
        } finally {
            // A newer reset or connect owns the state; only the current generation clears the flag.
            synchronized(lock) {
                if (generation == currentGeneration) connecting = false else notify = false
            }
            if (notify) notifyListeners()
        }
    }
}
