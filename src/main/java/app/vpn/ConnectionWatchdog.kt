/*
 * Checks whether the current VPN link actually reaches the internet and records links that fail in
 * persistent storage. checkConnection does nothing unless the caller has set sessionId and
 * connected for the session being checked. It probes fixed URLs, retries through the injected
 * scheduler while attempts remain, and stops silently once the session, connected flag or selected
 * link changes. updateFailedLinks rewrites a stored JSON map of link to failure time under a lock
 * shared by all instances, then tells the listener.
 */
package app.vpn

import app.geo.install.ComposeUtils
import app.dodo.dalnetro.geo.ConnectionChecker
import encoding.JsonWriter
import app.storage.PrefsEditor
import app.storage.FlutterPrefs as KeyValueStore

internal class ConnectionWatchdog(
    private val storage: KeyValueStore,
    private val prober: (url: String) -> Boolean,
    private val restartAllowed: () -> Boolean,
    private val selectedLink: () -> String?,
    private val scheduler: (delayMs: Long, task: () -> Unit) -> Unit,
    private val listener: (link: String, valid: Boolean) -> Unit,
) {
    companion object {
        val PROBE_URLS: List<String> =
            listOf(
                "https://cp.cloudflare.com/generate_204",
                "https://connectivitycheck.gstatic.com/generate_204",
            )

        private val LOCK = Any()
    }

    private val clock: () -> Long = System::currentTimeMillis
    private val initialDelayMs = 2_000L
    private val restartDelayMs = 2_000L
    private val sessionLock = Any()

    var connected: Boolean = false
    var currentLink: String? = null
    var sessionId: Int = 0

    // The status loop's names for the session (ConnectionStatusLoop): a new connected tunnel
    // identity takes the next sequence and delivers the selected link to check, with two attempts
    // (the privacy text: "at most two attempts"); the probes go through the probe setting
    // dodo.connection_check.url (ConnectionChecker.probeUrl).
    internal val lock: Any get() = sessionLock
    internal var tunnelUp: Boolean by ::connected
    internal var sequence: Int by ::sessionId
    internal var lastIdentity: String? by ::currentLink
    internal fun actionSource(): String? = selectedLink()
    internal fun deliver(link: String, session: Int) = checkConnection(session, 2, link)

    fun checkConnection(session: Int, attempt: Int, link: String) {
        if (!isCurrentSession(session, link)) return

        // A probe that throws counts as failed, and any() stops at the first success.
        val anyProbeSucceeded = PROBE_URLS.any { url -> runCatching { prober(ConnectionChecker.probeUrl(url)) }.getOrDefault(false) }

        // Rechecked because probing can take a while and the session may end meanwhile.
        if (!isCurrentSession(session, link)) return

        if (anyProbeSucceeded) {
            updateFailedLinks(link, valid = true)
            return
        }

        // For example, attempt 3 leads to two more checks 2 seconds apart, and only the call with
        // attempt 1 can record a failure.
        if (attempt > 1) {
            scheduler(restartDelayMs) { checkConnection(session, attempt - 1, link) }
            return
        }

        // When restart is not allowed, a final failure records nothing and the listener is not
        // called.
        if (restartAllowed()) {
            updateFailedLinks(link, valid = false)
        }
    }

    /**
     * sessionId and connected are read together under sessionLock, while selectedLink is called
     * outside it.
     */
    private fun isCurrentSession(session: Int, link: String): Boolean =
        synchronized(sessionLock) { sessionId == session && connected } &&
            selectedLink() == link

    fun updateFailedLinks(link: String, valid: Boolean) {
        // LOCK lives in the companion, so every instance serializes its read-modify-write of the
        // stored map.
        synchronized(LOCK) {
            val failedLinks = ComposeUtils
                .loadConnectionFailedLinks(storage, clock())
                .toMutableMap()

            if (valid) {
                failedLinks.remove(link)
            } else {
                // The failure time is stored in seconds, so 1500 ms becomes 1.5.
                failedLinks[link] = clock().toDouble() / 1000.0
            }

            // Stored sorted by link; an empty map removes the entry.
            val serialized = if (failedLinks.isEmpty()) {
                null
            } else {
                val builder = StringBuilder()
                JsonWriter.write(builder, LinkedHashMap(failedLinks.toSortedMap()))
                builder.toString()
            }
            val editor = storage.prefs.edit()
            val prefsEditor = PrefsEditor(editor)
            if (serialized == null) {
                prefsEditor.remove("dodo.connection_failed_links.v1")
            } else {
                prefsEditor.putString("dodo.connection_failed_links.v1", serialized)
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        }

        // The listener runs outside LOCK, after the write has been queued.
        listener(link, valid)
    }
}
