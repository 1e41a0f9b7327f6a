/*
 * Keeps the current BlockList in memory, mirrored to a JSON file that is read at construction and
 * rewritten after each fetch. fetch decides under lock whether a refresh is due, starts at most
 * one background request with the stored etag and queues waiters; update applies the result under
 * the same lock, then writes the file, notifies listeners and runs the waiters outside it.
 */
package app.layout

import app.directory.BackendDirectory
import app.directory.Directory
import app.json.JsonParser
import app.subscription.SubscriptionProfiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class Cache(
	private val file: NotificationInbox,
) {
	@Volatile
	// The refresh request: the BackendDirectory whose origins serve the block list
	// (ProviderRepository binds it; actions.ActionRunner2 carried it)
	var request: Any? = null
	private val clock: () -> Long = CurrentTimeMillis
	val lock = Any()
	var state = BlockList.EMPTY
		private set
	private var body: String? = null
	private var etag: String? = null
	private var fetchedAt: Long? = null
	private var refreshing = false
	private val waiters = ArrayList<() -> Unit>()
	val listeners = CopyOnWriteArrayList<(BlockList) -> Unit>()

	init {
		val cacheFile = file.storage as File
		val text = runCatching {
			// A file over 2,101,248 bytes, or any read or parse failure, leaves the empty state.
			if (cacheFile.isFile && cacheFile.length() <= 2_101_248L) cacheFile.readText(Charsets.UTF_8) else null
		}.getOrNull()
		if (text != null) {
			runCatching { parseCacheEntry(text) }.getOrNull()?.let { e ->
				state = e.blockList
				body = e.body
				etag = e.etag
				fetchedAt = e.fetchedAt
			}
		}
	}

	private fun parseCacheEntry(text: String): CacheEntry4? {
		val parser = JsonParser(text, 2)
		parser.skipWhitespace()
		val value = parser.parseValue(0)
		parser.skipWhitespace()
		// Anything after the top-level value is malformed
		if (parser.position != text.length) JsonParser.fail()
		val fields = value as? Map<*, *> ?: return null
		// Only version 1 is accepted; an unparseable body or missing timestamp rejects the entry,
		// while an etag over 200 bytes is merely dropped.
		if (fields["v"] != 1L) return null
		val body = fields["body"] as? String ?: return null
		val blockList = BlockRules.parseRules(body.toByteArray(Charsets.UTF_8)) ?: return null
		val fetchedAt = fields["fetchedAt"] as? Long ?: return null
		val etag = (fields["etag"] as? String)
			?.takeIf { it.toByteArray(Charsets.UTF_8).size <= 200 }
		return CacheEntry4(
			blockList,
			body,
			etag,
			fetchedAt,
		)
	}

	fun
		update
	(
		event: CacheEvent,
	): Unit {
		var json: String? = null
		var notify: BlockList? = null
		val waiters = synchronized(lock) {
			val ts = clock()
			when (event) {
				is RuleRecord -> {
					// Listeners hear only real changes, but body, etag and timestamp are always
					// replaced.
					if (event.blockList != state) notify = event.blockList
					state = event.blockList
					body = event.tag
					etag = event.value
					fetchedAt = ts
					json = serialize(ts, event.tag, event.value)
				}
				// Keeps the old data but renews its timestamp, saving only if a body was ever
				// stored.
				SimpleRule.SECONDARY -> {
					val body = body
					if (body != null) {
						fetchedAt = ts
						json = serialize(ts, body, etag)
					}
				}
				SimpleRule.PRIMARY ->
					Unit
			}
			// Every outcome ends the refresh and releases queued waiters, so a failed fetch never
			// strands them.
			refreshing = false
			ArrayList(this.waiters).also {
				this.waiters.clear()
			}
		}
		json?.let {
			try {
				file.writeFileAtomically(it)
			} catch (_: Throwable) {
			}
		}
		notify?.let {
			for (l in listeners) runCatching { l(it) }
		}
		waiters.forEach { runCatching { it() } }
	}

	fun isExpired(maxAge: Long): Boolean {
		val stamp = fetchedAt
		// Fresh means age in [0, maxAge): with maxAge 60000, 59999 ms is fresh; 60000 ms, a future
		// stamp or no stamp is expired.
		val fresh = stamp != null && (clock() - stamp) in 0 until maxAge
		return !fresh
	}

	fun fetch(maxAge: Long, waiter: (() -> Unit)?) {
		var req: Any?
		var queued = false
		var tag: String? = null
		synchronized(lock) {
			req = request
			if (req != null && (refreshing || isExpired(maxAge))) {
				waiter?.let(waiters::add)
				queued = true
				if (!refreshing) {
					refreshing = true
					tag = etag
				} else {
					// A refresh already in flight takes the waiter but starts no second request.
					req = null
				}
			} else {
				req = null
			}
		}
		// Nothing to wait for: the waiter runs right away
		if (!queued) {
			waiter?.invoke()
			return
		}
		val pending = req ?: return
			try {
				// BackgroundTask2 kind 2 with SwitchFunction2 kind 6 as its callback (both grab-bag
				// classes stay out of the build): the request runs on the provider-blocks thread
				// and its outcome goes to update.
				ProviderRepository.executor.execute { update(fetchBlocks(pending as BackendDirectory, tag)) }
			} catch (
				_: Throwable,
			) {
				// If submission fails, PRIMARY ends the refresh and releases waiters without
				// touching data.
				update(SimpleRule.PRIMARY)
			}
	}

	companion object {
		/**
		 * BackgroundTask2 kind 2: tries each candidate origin in turn. The first response with a
		 * non-retryable status decides the result. Only https origins are contacted; the system
		 * property dodo.provider_content.url (a base such as http://127.0.0.1:8080) sends the
		 * request for such an origin to that base instead, for local runs and tests.
		 */
		internal fun fetchBlocks(bootstrapClient: BackendDirectory, backendId: String?): CacheEvent {
			val origins = bootstrapClient.candidateOrigins()
			val markSuccess: (String) -> Unit = bootstrapClient::reportSuccess
			val markFailure: (String) -> Unit = bootstrapClient::reportFailure
			// Stays PRIMARY if no origin yields a usable answer, for example when every origin
			// fails or none of them uses https.
			var latest: CacheEvent = SimpleRule.PRIMARY
			for (origin in origins) {
				// Only https origins are contacted; any other origin is skipped without being
				// reported as a success or a failure.
				if (!origin.startsWith("https://")) {
					continue
				}
				// The origin is a bare https://host (Directory.isValidOrigin); the path follows it.
				val endpoint = (System.getProperty("dodo.provider_content.url") ?: origin) +
					"/api/provider-content/v1/blocks"
				val response = try {
					fetch(endpoint, ProviderRepository.buildHeaders(backendId))
				} catch (_: java.io.IOException) {
					// An I/O error counts against this origin, and the loop moves on to the
					// next candidate.
					markFailure(origin)
					continue
				} catch (_: Exception) {
					// Any other exception stops the whole loop and reports whatever latest
					// holds at that point.
					break
				}
				if (Directory.isRetryableStatus(response.first)) {
					// A retryable status is treated like a network failure, so the next origin
					// is tried.
					markFailure(origin)
					continue
				}
				markSuccess(origin)
				val body = response.second
				latest = when {
					response.first == 304 -> SimpleRule.SECONDARY
					response.first == 200 && body != null -> {
						BlockRules.parseRules(body)?.let {
							RuleRecord(it, body.toString(Charsets.UTF_8), response.third?.takeIf { tag -> tag.toByteArray(Charsets.UTF_8).size <= 200 })
						} ?: SimpleRule.PRIMARY
					}
					else -> SimpleRule.PRIMARY
				}
				// Any origin that reaches this point ends the search, even when the result is
				// PRIMARY.
				break
			}
			return latest
		}

		/**
		 * One GET for one origin of the directory, as the provider syncs (AppLayoutSync,
		 * ProviderNetworkSync) ask it: null after an I/O error or a retryable status, which count
		 * against the origin; otherwise the origin is reported good and the response returned.
		 */
		internal fun fetchFromOrigin(directory: BackendDirectory, origin: String, url: String): Triple<Int, ByteArray?, String?>? {
			val response = try {
				fetch(url, ProviderRepository.buildHeaders(null))
			} catch (_: java.io.IOException) {
				directory.reportFailure(origin)
				return null
			}
			if (Directory.isRetryableStatus(response.first)) {
				directory.reportFailure(origin)
				return null
			}
			directory.reportSuccess(origin)
			return response
		}

		/**
		 * PublicContentClient.fetchBytes with a Triple result: a direct GET, no proxy,
		 * redirects or caching, 10 s timeouts; status, body (null unless 200 and at most 1 MiB)
		 * and ETag.
		 */
		internal fun fetch(url: String, headers: Map<String, String>): Triple<Int, ByteArray?, String?> {
			val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
			try {
				connection.instanceFollowRedirects = false
				connection.useCaches = false
				connection.connectTimeout = 10000
				connection.readTimeout = 10000
				connection.setRequestProperty("Accept-Encoding", "identity")
				for ((key, value) in headers) connection.setRequestProperty(key, value)
				val code = connection.responseCode
				val etag = connection.getHeaderField("ETag")
				if (code != 200) return Triple(code, null, etag)
				val length = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
				if (length > 1048576L) return Triple(code, null, etag)
				val out = ByteArrayOutputStream()
				connection.inputStream.use { input ->
					val buffer = ByteArray(16384)
					while (true) {
						val read = input.read(buffer)
						if (read < 0) break
						if (out.size() + read > 1048576) return Triple(code, null, etag)
						out.write(buffer, 0, read)
					}
				}
				return Triple(code, out.toByteArray(), etag)
			} finally {
				connection.disconnect()
			}
		}

		@JvmStatic
		fun
			serialize
		(
			now: Long,
			body: String,
			etag: String?,
		): String {
			val fields = mutableMapOf<String, Any>(
				"v" to 1L,
				"body" to body,
				"fetchedAt" to now,
			)
			etag?.let { fields["etag"] = it }
			val sb = StringBuilder()
			SubscriptionProfiles.appendJson(sb, fields)
			return sb.toString()
		}
	}
}
