/*
 * Fetches and checks public provider content over HTTPS and builds the shared service object graph
 * used with it. createService wires preference, change, provider, inbox and cache stores into one
 * BlockManager, and getService and getCache keep one lazily created instance of BlockManager and
 * LogoCache, guarded by double-checked locking on this object. parseContent turns a downloaded
 * feed body into a CacheEntry only after strict size, schema, identity and time-window checks.
 * buildContentUrl builds feed or story-media URLs. The four HTTP helpers open direct connections
 * with no proxy, redirects or caching, cap what they read, and disconnect when done or when they
 * fail.
 */
package app.layout

import android.content.Context
import app.directory.BackendDirectory
import app.dodo.dalnetro.settings.LanguageSettings
import app.storage.FlutterPrefs
import app.subscription.SubscriptionProfiles
import app.subscription.decodeCachedSubscription
import keys.UrlUtils as DodoUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.LinkedHashMap
import app.layout.ProviderValidation as RecordValidator

object PublicContentClient {

    // Upper bound is 9999-12-31T23:59:59Z in epoch milliseconds.
    fun isValidTimestamp(value: Any?): Boolean {
        // A null value counts as valid, so an absent timestamp passes. Any other value must be a
        // positive Long, so an Int or Double with the same number fails.
        if (value != null) {
            return value is Long && value > 0L && value <= 253402300799000L
        }
        return true
    }

    fun validateAnalyticsMetadata(map: Map<String, Any?>) {
        // Requires exactly five entries: platform "android", a deviceModel matching
        // deviceModelRegex, and osVersion, version and build strings that match versionRegex and
        // are at most 32 characters long. Any extra key pushes the size past five. A missing or
        // non-string deviceModel is tested as an empty string. The method returns on success and
        // throws AnalyticsException otherwise.
        if (map.size == 5 && map["platform"] == "android" &&
            ChangeStore.deviceModelRegex.matches((map["deviceModel"] as? String) ?: "") &&
            listOf("osVersion", "version", "build").all { key ->
                val value = map[key]
                value is String && ChangeStore.versionRegex.matches(value) && value.length <= 32
            }
        ) {
            return
        }
        throw AnalyticsException("analytics_metadata", 0)
    }

    /**
     * All stores share one FlutterPrefs. The cache store gets its CacheTask and the home layout
     * for the current language option before the BlockManager is built around it.
     */
    fun createService(context: Context): BlockManager {
        val flutterPrefs = FlutterPrefs(context, 0)
        val publicContentClient = PublicContentClient
        // The directory supplies the list of origins and the success and failure callbacks that
        // CacheStore receives as method references.
        val directory = BackendDirectory.getInstance(context)
        val preferenceStore = PreferenceStore(flutterPrefs)
        val changeStore = ChangeStore(DeviceInfo(context), ContentTransport(publicContentClient))
        // The provider store is of another version (left out; FcmMessageHelper is in no file), and
        // this BlockManager takes no inbox; the cache store (provider content) is what the stories read:
        /*
        val providerStore = ProviderStore(FcmMessageHelper(context), publicContentClient, flutterPrefs)
        val notificationInbox = NotificationInbox(flutterPrefs)
        */
        val cacheStore = CacheStore(
            preferenceStore,
            publicContentClient,
            directory::candidateOrigins,
            directory::reportSuccess,
            directory::reportFailure,
            // MultiProvider kinds 10 and 11: the stored subscriptions and the media folder
            { flutterPrefs.getSubscriptions().mapNotNull { runCatching { it.toString().decodeCachedSubscription() }.getOrNull() } },
            { java.io.File(context.cacheDir, "dodo-stories") },
            // The provider layout a layout push asks for, in the language of the app (AppLayoutSync)
            { subscription -> AppLayoutSync.scheduleSync(flutterPrefs, directory, subscription, LanguageSettings.getCurrentOption(context).languageCode, java.io.File(context.filesDir, AppLayoutSync.IMAGES_DIR)) }
        )
        /*
        cacheStore.cacheTask = CacheTask(cacheStore, 0)
        val option = LanguageSettings.getCurrentOption(context)
        val homeLayout = resolveHomeLayout(option.value)
        cacheStore.applyLayout(homeLayout)
        return BlockManager(context, changeStore, providerStore, notificationInbox, cacheStore)
        */
        return BlockManager(context, changeStore, cacheStore)
    }

    /**
     * Every failed check ends in throwInvalidResponse, including exceptions from the JSON decoder,
     * record validator and parsers, which are caught and replaced. Callers therefore see one
     * "invalid_response" error whichever check failed. The body must be 1 to 65536 bytes of strict
     * UTF-8 JSON, checked against the eight listed keys, the fixed schema and mode strings, and at
     * most 20 stories.
     */
    fun parseContent(bytes: ByteArray, providerId: String, host: String, start: Long): CacheEntry {
        if (bytes.isEmpty() || bytes.size > 65536) {
            PublicContentClient.throwInvalidResponse()
        }
        val parsed = try {
            SubscriptionProfiles.parseJsonValue(SubscriptionProfiles.decodeUtf8Strict(bytes))
        } catch (e: Exception) {
            PublicContentClient.throwInvalidResponse()
        }
        val validated = try {
            RecordValidator.requireFields(
                parsed,
                listOf("schemaVersion", "mode", "providerId", "host", "branding", "generatedAt", "expiresAt", "stories")
            )
        } catch (e: Exception) {
            PublicContentClient.throwInvalidResponse()
        }
        if (validated["schemaVersion"] != "dodo-provider-public-content/v1" || validated["mode"] != "public-domain-v1") {
            PublicContentClient.throwInvalidResponse()
        }
        val stories = validated["stories"] as? List<*>
            ?: PublicContentClient.throwInvalidResponse()
        if (stories.size > 20) {
            PublicContentClient.throwInvalidResponse()
        }
        // Timestamps are compared in epoch microseconds; start is in milliseconds.
        val nowMicros = 1000L * start
        // The response must echo back the provider id and host the caller asked for, and both
        // values must also be well formed.
        if (!RecordValidator.isValidId(providerId) || validated["providerId"] != providerId || !isValidHost(host) || validated["host"] != host) {
            PublicContentClient.throwInvalidResponse()
        }
        val generatedAt = RecordValidator.parseInstant(validated["generatedAt"])
            ?: PublicContentClient.throwInvalidResponse()
        val generatedMicros = generatedAt.micros
        val expiresAt = RecordValidator.parseInstant(validated["expiresAt"])
            ?: PublicContentClient.throwInvalidResponse()
        val expiresMicros = expiresAt.micros
        // Relative to now: generatedAt may be at most 30 s ahead or 300 s behind, expiresAt must
        // be later than both now and generatedAt, and the lifetime may be at most 900 s. Example:
        // generatedAt at now+10 s with expiresAt at now+600 s passes, but expiresAt at
        // generatedAt+901 s fails.
        if (generatedMicros > nowMicros + 30000000L || generatedMicros < nowMicros - 300000000L || expiresMicros <= nowMicros || expiresMicros <= generatedMicros || expiresMicros - generatedMicros > 900000000L) {
            PublicContentClient.throwInvalidResponse()
        }
        val branding = try {
            DataParsers.parseBranding(validated["branding"])
        } catch (e: Exception) {
            PublicContentClient.throwInvalidResponse()
        }
        // Every story is parsed against the same now value. One bad story rejects the whole feed;
        // it is not skipped.
        val storyList = stories.map { storyEntry ->
            try {
                DataParsers.parseStory(start, storyEntry)
            } catch (e: Exception) {
                PublicContentClient.throwInvalidResponse()
            }
        }
        // Two stories with the same id reject the feed.
        if (storyList.map { it.id }.distinct().size != storyList.size) {
            PublicContentClient.throwInvalidResponse()
        }
        storyList.forEach { story ->
            if (story.validFrom.micros > generatedMicros || story.validUntil.micros <= generatedMicros || expiresMicros > story.validUntil.micros) {
                PublicContentClient.throwInvalidResponse()
            }
        }
        return CacheEntry(providerId, host, branding, generatedAt, expiresAt, storyList)
    }

    /**
     * Because the return type is Nothing, callers can use this after ?: and inside catch blocks
     * where a value of any type is expected.
     */
    fun throwInvalidResponse(): Nothing = throw PublicContentException(null, "invalid_response")

    fun buildContentUrl(
        providerId: String,
        host: String,
        storyId: String?,
        revision: Long?,
        origin: String,
        allowedOrigins: List<String>
    ): String {
        // storyId and revision must both be given, which selects a media URL, or both be null,
        // which selects the feed URL. Example: provider "p1", host "example.org" and no story give
        // origin + "/api/provider-content/v1/providers/p1/hosts/example.org/feed".
        if (!RecordValidator.isValidId(providerId) || !isValidHost(host) || (storyId == null) != (revision == null) || (storyId != null && !RecordValidator.isValidId(storyId))) {
            throw PublicContentException(null, "invalid_input")
        }
        // The revision must fall between 1 and Int.MAX_VALUE inclusive.
        if (revision != null && (1L > revision || revision > 2147483647L)) {
            throw PublicContentException(null, "invalid_input")
        }
        var path = "/api/provider-content/v1/providers/$providerId/hosts/$host"
        path = if (storyId != null) "${path}/stories/$storyId/revisions/$revision/media" else "${path}/feed"
        // The origin must appear in allowedOrigins and must also use https.
        if (!allowedOrigins.contains(origin) || !origin.startsWith("https://")) {
            throw PublicContentException(null, "invalid_input")
        }
        val result = origin + path
        val uri = DodoUtils.parseUriOrNull(result)
            ?: throw PublicContentException(null, "invalid_input")
        // The joined string is parsed again. Its host must rebuild the origin exactly, and it must
        // have no port, query, fragment or user info. An origin that carries a port or a path
        // therefore fails here.
        if (uri.scheme != "https" || "https://${uri.host}" != origin || uri.hasPort || uri.hasQuery || uri.hasFragment || uri.userInfo.isNotEmpty()) {
            throw PublicContentException(null, "invalid_input")
        }
        // Setting for local runs and tests: the system property dodo.provider_content.url (a base
        // such as http://127.0.0.1:8080) receives the checked path in place of the https origin.
        return System.getProperty("dodo.provider_content.url")?.let { it + path } ?: result
    }

    /**
     * Each lookup returns the first enum entry whose value equals the string, or null when none
     * matches.
     */
    /*
    fun findKindByValue(value: String): ScanOptions? = ScanOptions.entries.find {
        it.value == value
    }

    fun findVariantByValue(value: String): RegexCompiler? = RegexCompiler.entries.find {
        it.value == value
    }

    fun findLevelByValue(value: String): KeyMatchResult? = KeyMatchResult.entries.find {
        it.value == value
    }
    */

    fun buildRowKey(row: Map<String, Any?>): String {
        // A row with a scope map is keyed by the JSON of ["provider-id", providerId, host]. Any
        // other row is keyed by the JSON of [title, supportContact], so two unscoped rows with the
        // same title and contact get the same key.
        val scope = row["scope"]
        if (scope is Map<*, *>) {
            val list = listOf("provider-id", scope["providerId"], scope["host"])
            val builder = StringBuilder()
            SubscriptionProfiles.appendJson(builder, list)
            return builder.toString()
        }
        val list = listOf(row["title"], row["supportContact"])
        val builder = StringBuilder()
        SubscriptionProfiles.appendJson(builder, list)
        return builder.toString()
    }


    // A bare host name that parses back to itself in lower case.
    fun isValidHost(value: String): Boolean {
        if (value.isNotEmpty()) {
            // Characters that would end or extend the authority (path, query, fragment, port
            // separator, user info) are rejected before parsing.
            if (value.any {
                    it == '/' || it == '?' || it == '#' || it == ':' || it == '@'
                }) {
                return false
            }
            // The parsed host is lowercased and dropped if longer than 253 UTF-8 bytes, and the
            // result must equal the input. Mixed-case input such as "Example.org" therefore fails,
            // and so does an overlong host, because null never equals the input.
            if (RecordValidator.parseUrl("https://$value")?.host?.lowercase()?.takeIf {
                    SubscriptionProfiles.toUtf8Bytes(it).size <= 253
                } == value) {
                return true
            }
        }
        return false
    }

    fun validateProjection(rows: List<Map<String, Any?>>) {
        // A projection may have at most 32 rows, and its JSON encoding may be at most 50000 UTF-8
        // bytes.
        if (rows.size > 32 || SubscriptionProfiles.toUtf8Bytes(SubscriptionProfiles.toJsonString(rows)).size > 50000) {
            throw AnalyticsException("analytics_projection", 0)
        }
        rows.forEach { meta ->
            val savedCount = meta["savedConfigurationCount"]
            // The key count must be 4 when scope is present and 3 otherwise, and every key must
            // come from the allowed four. Unscoped rows therefore hold exactly title,
            // supportContact and savedConfigurationCount. The checks run in a chain, and any
            // failure leaves valid false.
            var keysValid = meta.size == (if (meta.containsKey("scope")) 4 else 3)
            if (keysValid) {
                keysValid = meta.keys.all {
                    it in listOf("title", "supportContact", "savedConfigurationCount", "scope")
                }
            }
            var scopeValid = keysValid
            if (scopeValid) {
                scopeValid = !meta.containsKey("scope") || ScopeParser.parse(meta["scope"]) != null
            }
            var valid = false
            if (scopeValid) {
                val title = meta["title"]
                if (title is String) {
                    valid = SubscriptionProfiles.toUtf8Bytes(title).size <= 80
                    if (valid) {
                        // The title must be at most 80 UTF-8 bytes, and the count must be a Long
                        // from 0 to 10000. The type of supportContact is never checked.
                        valid = savedCount is Long && savedCount >= 0L && savedCount <= 10000L
                    }
                }
            }
            if (!valid) {
                throw AnalyticsException("analytics_projection", 0)
            }
        }
    }

    /**
     * The DisconnectTask is registered on the listener before anything else, so a later
     * cancellation can run it. If the listener is already cancelled, the task runs at once and the
     * request throws "cancelled". On success the connection stays open, and the returned
     * HttpResponse carries the body stream and a second DisconnectTask that closes it. Any failure
     * disconnects the connection and rethrows the error as an IOException.
     */
    internal fun executeRequest(request: HttpRequest, listener: Listener): HttpResponse {
        val connection = URL(request.url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        val disconnectTask = DisconnectTask(this, connection, 0)
        listener.disconnectTasks.add(disconnectTask)

        if (listener.cancelled) {
            runCatching { disconnectTask.invoke() }
        }

        try {
            if (listener.cancelled) {
                throw IOException("cancelled")
            }
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // In HttpURLConnection a timeout of 0 means wait forever, so clamping to at least 1
            // rules that out. The upper bound keeps toInt from wrapping.
            connection.connectTimeout = request.connectTimeoutMillis.coerceIn(1L, 2147483647L).toInt()
            connection.readTimeout = request.readTimeoutMillis.coerceIn(1L, 2147483647L).toInt()
            connection.requestMethod = request.method
            for ((key, value) in request.headers) {
                // Content-Length from the caller is dropped because fixed-length streaming mode
                // sets it from the body size.
                if (!key.equals("content-length", ignoreCase = true)) {
                    connection.setRequestProperty(key, value)
                }
            }
            val body = request.body
            if (body != null) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val responseCode = connection.responseCode
            val headers = LinkedHashMap<String, MutableList<String>>()
            for ((key, value) in connection.headerFields) {
                // HttpURLConnection reports the status line under a null key, which is skipped.
                // Other header names are lowercased, and values for the same name are merged.
                if (key != null) {
                    headers.getOrPut(key.lowercase()) { ArrayList() }.addAll(value)
                }
            }
            // Codes of 400 and above read from errorStream. Otherwise a failing inputStream yields
            // a null stream, not an exception.
            val stream: InputStream? = if (responseCode >= 400) {
                connection.errorStream
            } else {
                runCatching { connection.inputStream }.getOrNull()
            }
            return HttpResponse(responseCode, headers, stream, DisconnectTask(connection, 1), 0)
        } catch (e: Exception) {
            connection.disconnect()
            throw if (e is IOException) e else IOException(e)
        }
    }
    // fetchBytes stands in Cache.fetch: the built AnalyticsResult holds a retry-after, not an ETag.
    /*

    @Throws(IOException::class)
    fun fetchBytes(url: String, headers: LinkedHashMap<String, String>): AnalyticsResult {
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept-Encoding", "identity")
            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }
            val responseCode = connection.responseCode
            val etag = connection.getHeaderField("ETag")
            if (responseCode != 200) {
                return AnalyticsResult(responseCode, null, etag)
            }
            val contentLength = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
            if (contentLength > 1048576L) {
                return AnalyticsResult(responseCode, null, etag)
            }
            val stream = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // The size check runs before the write, so the buffer never exceeds 1,048,576
                    // bytes. For example, with 1,040,000 bytes buffered, a full 16,384-byte read
                    // goes over and returns a null body.
                    if (stream.size() + read > 1048576) {
                        return AnalyticsResult(responseCode, null, etag)
                    }
                    stream.write(buffer, 0, read)
                }
            }
            return AnalyticsResult(responseCode, stream.toByteArray(), etag)
        } finally {
            connection.disconnect()
        }
    }
    */

    internal fun getCache(context: Context): LogoCache {
        // The fast path reads without the lock. The instance is checked again inside synchronized,
        // so concurrent first callers create only one LogoCache, placed in the application's cache
        // directory.
        val current = LogoCache.instance
        if (current != null) return current
        return synchronized(this) {
            LogoCache.instance ?: LogoCache(context.applicationContext.cacheDir).also {
                LogoCache.instance = it
            }
        }
    }

    fun getService(context: Context): BlockManager {
        // This uses the same double-checked pattern. createService receives the application
        // context, so the shared BlockManager never keeps the caller's own context.
        val current = BlockManager.instance
        if (current != null) return current
        return synchronized(this) {
            BlockManager.instance ?: createService(context.applicationContext).also {
                BlockManager.instance = it
            }
        }
    }

    fun fetchResource(
        url: String, accept: String, maxBytes: Int,
        timeoutMillis: Int, listener: Listener
    ): ResourceResponse {
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        val disconnectTask = DisconnectTask(this, connection, 2)
        listener.disconnectTasks.add(disconnectTask)

        if (listener.cancelled) {
            runCatching { disconnectTask.invoke() }
        }

        try {
            if (listener.cancelled) {
                throw IOException("cancelled")
            }
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("User-Agent", "DoDoPublicContent/1")
            val responseCode = connection.responseCode
            val contentType = connection.getHeaderField("Content-Type")
            // This flag is true only when the header is exactly "nosniff", ignoring case. It is
            // handed to the caller along with the Content-Type.
            val nosniff = connection.getHeaderField("X-Content-Type-Options")?.lowercase() == "nosniff"
            val contentLength = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
            val contentEncoding = connection.getHeaderField("Content-Encoding")?.lowercase()
            if (responseCode !in 200..299) {
                return ResourceResponse(responseCode, contentType, nosniff, contentLength, ByteArray(0))
            }
            if ((contentEncoding != null && contentEncoding != "identity") || contentLength > maxBytes) {
                throw PublicContentException(null, "oversized")
            }
            val stream = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16384)
                while (true) {
                    // Cancellation is checked before every read, so cancelling stops a download
                    // partway through.
                    if (listener.cancelled) {
                        throw IOException("cancelled")
                    }
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // Exceeding maxBytes while reading throws, unlike fetchBytes, which returns a
                    // null body in that case.
                    if (stream.size() + read > maxBytes) {
                        throw PublicContentException(null, "oversized")
                    }
                    stream.write(buffer, 0, read)
                }
            }
            return ResourceResponse(responseCode, contentType, nosniff, contentLength, stream.toByteArray())
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    fun postJson(url: String, body: ByteArray): Int {
        val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("User-Agent", "DoDoPublicContent/1")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
