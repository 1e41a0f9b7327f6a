/*
 * Keeps one parsed directory envelope in memory and in preferences, and combines it with the
 * built-in origins into an ordered origin list. refresh walks that list over HTTP, stores any
 * envelope saveEnvelope accepts, and records the first origin with a non-retryable status as
 * last-good, which candidateOrigins then ranks first. The mutex guards the envelope and the
 * checking flag, while network calls run outside it. Preferences hold the raw envelope text, the
 * last-good origin and the last check time.
 */
package app.directory

import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import java.io.IOException

/**
 * Persists verified directory envelopes and exposes ordered backend API origin candidates.
 *
 * @property clock epoch-millisecond clock; defaults to the system clock.
 * @property publicKeys directory signing keys.
 */
internal class BackendDirectory(
    private val prefs: FlutterPrefs,
    private val clock: () -> Long = CurrentTimeMillis,
    private val publicKeys: Map<String, String> = Directory.trustedKeys
) {
    /**
     * Guards envelope and checking; candidateOrigins, saveEnvelope and the start and end of
     * refresh all lock on it.
     */
    private val mutex = Any()
    private var envelope: SignedDirectory? = null
    /**
     * Stays true while a refresh runs, so a concurrent refresh call returns at once.
     */
    private var checking = false

    init {
        // Restore the saved envelope, dropping it when it is rejected.
        val saved = prefs.getString(PREF_ENVELOPE)
        if (saved != null) {
            envelope = try {
                Directory.parseDirectory(
                    saved.toByteArray(Charsets.UTF_8), clock(), lastVersion = 0, publicKeys = publicKeys
                )
            } catch (e: Exception) { null }
            if (envelope == null) {
                // Removing the rejected text stops it from being parsed again on every later
                // start.
                val editor = prefs.prefs.edit(); PrefsEditor(editor).remove(PREF_ENVELOPE); editor.apply()
            }
        }
    }

    /**
     * Parse and persist a directory envelope; ignored when parsing rejects it.
     */
    fun saveEnvelope(bytes: ByteArray) {
        synchronized(mutex) {
            val parsed = try {
                Directory.parseDirectory(
                    bytes, clock(), lastVersion = envelope?.serial ?: 0, publicKeys = publicKeys
                )
            } catch (e: Exception) { return }
            envelope = parsed
            // Stores the exact bytes as UTF-8 text, which the constructor encodes back to the same
            // bytes on restore.
            val editor = prefs.prefs.edit(); PrefsEditor(editor).putString(PREF_ENVELOPE, String(bytes, Charsets.UTF_8)); editor.apply()
        }
    }

    /**
     * Ordered, de-duplicated backend origin candidates; the cached last-good origin, if
     * still present, ranks first.
     */
    fun candidateOrigins(): ArrayList<String> {
        synchronized(mutex) {
            val dir = envelope
            val ordered = ArrayList<String>()
            // An envelope at or past expiresAt contributes nothing, and then only built-in origins
            // remain.
            val fromDir = dir?.takeIf { it.expiresAt > clock() }?.origins ?: emptyList()
            // Cached last-good first, then directory origins, then built-in origins.
            val cached = prefs.getString(PREF_LAST_GOOD)
            val all = fromDir + Directory.CANONICAL_API_ORIGINS
            // A cached origin ranks first only while it is still listed; for example, directory
            // [A, B], built-ins [B, C] and cached C give [C, A, B].
            if (cached != null && cached in all) ordered.add(cached)
            for (origin in all) if (origin !in ordered) ordered.add(origin)
            return ordered
        }
    }

    // An origin that answered (the block list's fetch) ranks first; one that failed loses that
    fun reportSuccess(origin: String) = markGoodOrigin(origin)

    fun reportFailure(origin: String) = forgetOrigin(origin)

    fun forgetOrigin(origin: String) {
        val last = prefs.getString(PREF_LAST_GOOD)
        // Only clears the cache when it names this origin, so another cached origin is left in
        // place.
        if (last == origin) prefs.applyConfig { remove(PREF_LAST_GOOD) }
    }

    /**
     * Record a validated origin at the front of future candidates.
     */
    fun markGoodOrigin(origin: String) {
        // Origins outside the current candidate list are never cached.
        if (origin !in candidateOrigins()) return
        val editor = prefs.prefs.edit(); PrefsEditor(editor).putString(PREF_LAST_GOOD, origin); editor.apply()
    }

    /**
     * Fetch new directory candidates at most once per 24 hours through backend API origins.
     * The freshness timestamp moves only after a response, never on launch.
     */
    fun refresh(http: Fetcher) {
        synchronized(mutex) {
            val last = prefs.getLong(PREF_CHECKED_AT) ?: 0L
            // A missing timestamp reads as 0. For example, with last = 1000, a check at 86_400_999
            // is skipped and one at 86_401_000 proceeds.
            if (checking || clock() - last < DODO_DIRECTORY_CHECK_INTERVAL_MILLIS) return
            checking = true
        }
        try {
            // The candidate list is built once at the start, so origins saved during this loop are
            // not tried in this run.
            for (origin in candidateOrigins()) {
                val response = try {
                    // The system property dodo.provider_content.url (a base such as
                    // http://127.0.0.1:8080) receives the request in place of the origin, as for
                    // the block list.
                    http.fetch(DODO_DIRECTORY_MAX_BYTES, DODO_DIRECTORY_TIMEOUT_MILLIS, "${System.getProperty("dodo.provider_content.url") ?: origin}/.well-known/dodo/backend-directory.json")
                } catch (e: IOException) {
                    // On an I/O failure the origin loses last-good status and the next one is
                    // tried. Other exceptions end the walk, but finally still clears checking.
                    forgetOrigin(origin)
                    continue
                }
                val editor = prefs.prefs.edit()
                // The check time is written for any response, before its status is judged, so
                // failed statuses also count toward the interval.
                PrefsEditor(editor).putLong(clock(), PREF_CHECKED_AT)
                editor.apply()
                // An envelope that parsing rejects is dropped silently, and the loop goes on as if
                // none had come.
                if (response.offset == HTTP_OK && response.data.size <= DODO_DIRECTORY_MAX_BYTES) saveEnvelope(response.data)
                // A retryable status moves on to the next origin. Any other status stops the walk
                // and marks the origin good, even when no envelope was saved.
                if (!Directory.isRetryableStatus(response.offset)) {
                    markGoodOrigin(origin)
                    break
                }
            }
        } finally {
            synchronized(mutex) { checking = false }
        }
    }

    companion object {
        private const val PREF_ENVELOPE = "dodo.android.backend_directory.envelope.v1"
        private const val PREF_LAST_GOOD = "dodo.android.backend_directory.last_good.v1"
        private const val PREF_CHECKED_AT = "dodo.android.backend_directory.checked_at.v1"
        private const val DODO_DIRECTORY_CHECK_INTERVAL_MILLIS = 86_400_000L
        private const val DODO_DIRECTORY_MAX_BYTES = 4096
        private const val DODO_DIRECTORY_TIMEOUT_MILLIS = 8000
        private const val HTTP_OK = 200

        private val lock = Any()

        @Volatile
        private var instance: BackendDirectory? = null

        // One directory for the app, over the application's Flutter preferences
        @JvmStatic
        fun getInstance(context: android.content.Context): BackendDirectory =
            instance ?: synchronized(lock) {
                instance ?: BackendDirectory(FlutterPrefs(context.applicationContext, 0)).also { instance = it }
            }
    }
}
