/*
 * The analytics snapshot store (DoDo analytics, Settings → Privacy Policy). With the user's consent
 * (the privacy page's analytics switch, core.AppContainer) it builds the snapshot of the stored
 * subscriptions that carry a public service name: the device metadata (DeviceInfo) and one
 * projection row per provider scope, or per title and support contact, with the number of saved
 * configurations. It signs the body with this installation's Ed25519 key and posts it through
 * AnalyticsClient, at most once in 12 hours and only while the app is open. When consent is turned
 * off it sends a withdraw for the installation and forgets the installation; until the server
 * acknowledges it the deletion stays pending and no snapshot is sent. Without consent nothing is
 * sent. Written from its callers (PublicContentClient.createService, validateAnalyticsMetadata,
 * validateProjection and buildRowKey, AnalyticsClient, UploadStatus, BackgroundWorkDispatcher kind
 * 2's status and clearState) and the privacy policy's analytics section.
 */
package app.layout

import L2.AnalyticsResult
import android.util.Base64
import app.diagnostics.DiagnosticMetadata
import app.diagnostics.DiagnosticsCodec
import app.net.parseUriOrNull
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfiles
import app.subscription.toUtf8Bytes
import core.AppContainer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import org.json.JSONObject

// The transport createService hands the store: the signed analytics post.
typealias ContentTransport = AnalyticsClient

class ChangeStore(val deviceInfo: DeviceInfo, val transport: ContentTransport) {
    val lock = Any()
    private val prefs = FlutterPrefs(deviceInfo.context, 0)
    var clock: () -> Long = System::currentTimeMillis

    @Volatile
    var status: UploadStatus = prefs.getString(STATUS_KEY)?.let { name -> UploadStatus.entries.find { it.name == name } } ?: UploadStatus.off
    private var started = false

    /** Follows the consent switch from now on and runs one pass on the BlockManager's executor. */
    fun start() {
        synchronized(lock) {
            if (!started) {
                started = true
                AppContainer.get(deviceInfo.context).settings.addChangeListener { BlockManager.runInBackground { sync() } }
            }
        }
        BlockManager.runInBackground { sync() }
    }

    /**
     * One pass. A pending deletion, or consent that is not on while an installation exists, sends
     * the withdraw; consent on sends a snapshot when one is due; anything else sends nothing.
     */
    fun sync() = synchronized(lock) {
        val consent = AppContainer.get(deviceInfo.context).settings.notificationAnalyticsConsent()
        try {
            if (status == UploadStatus.pendingDeletion || (consent != true && prefs.getString(INSTALLATION_KEY) != null)) {
                withdraw()
            } else if (consent == true) {
                upload()
            }
        } catch (e: Exception) {
            // Refused input or transport: nothing is retried before the next due pass.
            if (status == UploadStatus.sending) status = UploadStatus.ready
            persist()
        }
    }

    /**
     * The projection rows of the stored subscriptions: one per provider scope, or per title and
     * support contact (buildRowKey), counting the saved configurations; at most 32.
     */
    fun snapshot(): List<Map<String, Any?>> {
        val rows = LinkedHashMap<String, LinkedHashMap<String, Any?>>()
        for (json in prefs.getSubscriptions()) {
            val title = (json.opt("serviceName") as? String)?.takeIf { it.isNotBlank() }
                ?: continue
            if (title.toUtf8Bytes().size > 80) continue
            val row = linkedMapOf<String, Any?>("title" to title, "supportContact" to supportContact(json.opt("supportUrl") as? String), "savedConfigurationCount" to 1L)
            // The provider scope SubscriptionProfile.toJson writes (origin "https://host")
            json.optJSONObject("androidProviderAnalyticsScopeV2")?.let { scope: JSONObject ->
                linkedMapOf("providerId" to scope.opt("providerId"), "host" to (scope.opt("origin") as? String)?.removePrefix("https://"))
            }?.takeIf { ScopeParser.parse(it) != null }?.let { row["scope"] = it }
            val key = PublicContentClient.buildRowKey(row)
            val same = rows[key]
            if (same != null) {
                same["savedConfigurationCount"] = minOf(10_000L, same["savedConfigurationCount"] as Long + 1L)
            } else if (rows.size < 32) {
                rows[key] = row
            }
        }
        return rows.values.toList()
    }

    /**
     * The sanitized support contact the privacy policy names ({"url": …}, as the first commit's
     * projectProviders groups it): the support URL's https address without user info, query or
     * fragment; anything else is no contact.
     */
    private fun supportContact(value: String?): Map<String, Any?>? {
        val uri = value?.trim()?.parseUriOrNull() ?: return null
        if (uri.scheme != "https" || uri.host.isEmpty() || uri.userInfo.isNotEmpty()) return null
        return linkedMapOf("url" to "https://" + uri.host + (uri.port?.let { ":$it" } ?: "") + uri.path)
    }

    /** Posts the signed snapshot when 12 hours have passed since the last attempt. */
    fun upload() {
        val now = clock()
        if (now - (prefs.getLong(ATTEMPT_KEY) ?: 0L) < ATTEMPT_INTERVAL_MILLIS) return
        val rows = snapshot()
        if (rows.isEmpty()) return
        val metadata = deviceInfo.metadata()
        PublicContentClient.validateAnalyticsMetadata(metadata)
        PublicContentClient.validateProjection(rows)
        val installation = installation()
        status = UploadStatus.sending
        prefs.applyConfig { putLong(now, ATTEMPT_KEY) }
        persist()
        val body = linkedMapOf("installationId" to installation.first, "publicKey" to installation.second, "metadata" to metadata, "projection" to rows)
        val result = post(SNAPSHOT_PATH, body)
        status = if (result.status in 200..299) UploadStatus.waiting else UploadStatus.rejected
        persist()
    }

    /** Asks the server to delete this installation's statistics; forgets it once acknowledged. */
    fun withdraw() {
        val id = prefs.getString(INSTALLATION_KEY)
        if (id == null) {
            clearState()
            return
        }
        status = UploadStatus.pendingDeletion
        persist()
        val result = post(WITHDRAW_PATH, linkedMapOf("installationId" to id, "publicKey" to installation().second))
        if (result.status in 200..299) clearState()
    }

    fun clearState() {
        status = UploadStatus.off
        prefs.applyConfig {
            remove(INSTALLATION_KEY)
            remove(KEY_KEY)
            remove(PUBLIC_KEY)
        }
        persist()
    }

    fun persist() {
        prefs.applyConfig { putString(STATUS_KEY, status.name) }
    }

    // The installation id and the public key (raw, URL-safe Base64), made once with the private
    // key and kept with it until a withdraw is acknowledged.
    private fun installation(): Pair<String, String> {
        signingKey()
        return prefs.getString(INSTALLATION_KEY)!! to prefs.getString(PUBLIC_KEY)!!
    }

    private fun signingKey(): PrivateKey {
        val stored = prefs.getString(KEY_KEY)
        if (stored == null || prefs.getString(INSTALLATION_KEY) == null || prefs.getString(PUBLIC_KEY) == null) {
            val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            val publicKey = pair.public.encoded
            prefs.applyConfig {
                putString(INSTALLATION_KEY, UUID.randomUUID().toString())
                putString(KEY_KEY, encode(pair.private.encoded))
                // The X.509 form ends with the raw 32-byte key.
                putString(PUBLIC_KEY, encode(publicKey.copyOfRange(publicKey.size - 32, publicKey.size)))
            }
            return pair.private
        }
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(stored, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    }

    // Signs "path\ntimestamp\nnonce\n" and the body; the timestamp is in seconds, the nonce 32
    // random bytes.
    private fun post(path: String, body: Map<String, Any?>): AnalyticsResult {
        val text = SubscriptionProfiles.toJsonString(body)
        val timestamp = (clock() / 1000L).toString()
        val nonce = encode(ByteArray(32).also(random::nextBytes))
        val signer = Signature.getInstance("Ed25519")
        signer.initSign(signingKey())
        signer.update("$path\n$timestamp\n$nonce\n".toUtf8Bytes() + text.toUtf8Bytes())
        val headers = linkedMapOf("timestamp" to timestamp, "nonce" to nonce, "signature" to encode(signer.sign()))
        return transport.sendAnalytics(path, text, headers, Listener(), 20_000L)
    }

    companion object {
        val random = SecureRandom()
        val deviceModelRegex: Regex = DiagnosticsCodec.namePattern
        val versionRegex: Regex = DiagnosticMetadata.versionPattern

        const val SNAPSHOT_PATH = "/analytics/app/v1/snapshots"
        const val WITHDRAW_PATH = "/analytics/app/v1/withdraw"
        const val ATTEMPT_INTERVAL_MILLIS = 12L * 60 * 60 * 1000
        const val STATUS_KEY = "dodo.analytics.status.v1"
        const val ATTEMPT_KEY = "dodo.analytics.last_attempt.v1"
        const val INSTALLATION_KEY = "dodo.analytics.installation_id.v1"
        const val KEY_KEY = "dodo.analytics.installation_key.v1"
        const val PUBLIC_KEY = "dodo.analytics.installation_public_key.v1"

        fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
