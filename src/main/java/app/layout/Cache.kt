/*
 * Keeps the current BlockList in memory, mirrored to a JSON file that is read at construction and
 * rewritten after each fetch. fetch decides under lock whether a refresh is due, starts at most
 * one background request with the stored etag and queues waiters; update applies the result under
 * the same lock, then writes the file, notifies listeners and runs the waiters outside it.
 */
package app.layout

import app.json.JsonParser
import app.subscription.SubscriptionProfiles
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class Cache(
	private val file: NotificationInbox,
) {
	@Volatile
	// The refresh request (actions.ActionRunner2 over the backend directory) joins with app.directory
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

	private fun parseCacheEntry(s: String): CacheEntry4? {
		val parser = JsonParser(s, 2)
		parser.skipWhitespace()
		val m = parser.parseValue(0)
		parser.skipWhitespace()
		// Anything after the top-level value is malformed
		if (parser.position != s.length) JsonParser.fail()
		val o = m as? Map<*, *> ?: return null
		// Only version 1 is accepted; an unparseable body or missing timestamp rejects the entry,
		// while an etag over 200 bytes is merely dropped.
		if (o["v"] != 1L) return null
		val b = o["body"] as? String ?: return null
		val p = BlockRules.parseRules(b.toByteArray(Charsets.UTF_8)) ?: return null
		val f = o["fetchedAt"] as? Long ?: return null
		val e = (o["etag"] as? String)
			?.takeIf { it.toByteArray(Charsets.UTF_8).size <= 200 }
		return CacheEntry4(
			p,
			b,
			e,
			f,
		)
	}

	fun
		update
	(
		r: CacheEvent,
	): Unit {
		var json: String? = null
		var notify: BlockList? = null
		val waiters = synchronized(lock) {
			val ts = clock()
			when (r) {
				is RuleRecord -> {
					// Listeners hear only real changes, but body, etag and timestamp are always
					// replaced.
					if (r.blockList != state) notify = r.blockList
					state = r.blockList
					body = r.tag
					etag = r.value
					fetchedAt = ts
					json = serialize(ts, r.tag, r.value)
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
		val be = fetchedAt
		// Fresh means age in [0, maxAge): with maxAge 60000, 59999 ms is fresh; 60000 ms, a future
		// stamp or no stamp is expired.
		val b = be != null && (clock() - be) in 0 until maxAge
		return !b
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
		// The request (BackgroundTask2 kind 2: GET /api/provider-content/v1/blocks over the backend
		// directory's origins, answered through SwitchFunction2 kind 6) joins with app.directory,
		// which is not in the build; until then a due refresh ends as PRIMARY and keeps the list.
		/*
			try {
				val callback = SwitchFunction2(6, this)
				FetchExecutor.executor.execute(BackgroundTask2(callback, pending.payload as BackendDirectory, tag))
			} catch (
				_: Throwable,
			) {
		*/
				// If submission fails, PRIMARY ends the refresh and releases waiters without
				// touching data.
				update(SimpleRule.PRIMARY)
		//	}
	}

	companion object {
		@JvmStatic
		fun
			serialize
		(
			now: Long,
			body: String,
			etag: String?,
		): String {
			val m = mutableMapOf<String, Any>(
				"v" to 1L,
				"body" to body,
				"fetchedAt" to now,
			)
			etag?.let { m["etag"] = it }
			val sb = StringBuilder()
			SubscriptionProfiles.appendJson(sb, m)
			return sb.toString()
		}
	}
}
