/*
 * Downloads logo images, stores them as PNG files with a JSON index in a directory, and serves
 * them from an in-memory bitmap cache. Every result goes to a callback on the main looper.
 * loadLogo does all the work. On its first call it loads the index and matches it against the
 * files on disk. It then tries memory, then disk, and decides whether the stored copy is still
 * fresh. If not, it makes a conditional HTTP request that follows a bounded number of redirects. A
 * second request for a key whose fetch is running only joins that fetch's waiting list. Index
 * writes happen at once or are deferred to a single scheduler thread.
 */
package app.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.subscription.SubscriptionProfiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class LogoCache(
    private val directory: File?,
) {
    private val clock: Clock = MillisClock.instance
    // One daemon thread named as app.json.NamedThreadFactory kind 14 names it
    val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "dodo-logo-cache").apply { isDaemon = true } }
    /**
     * Results always reach callbacks through this handler, so even a cache hit is delivered after
     * loadLogo returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    val bitmapCache = BitmapCache(8_388_608, 0)
    @JvmField var index = CacheIndex()
    /**
     * A key present here means a fetch for it is running; the list holds every callback waiting on
     * that fetch's outcome.
     */
    @JvmField val pendingCallbacks = HashMap<String, MutableList<(Any?) -> Any?>>()
    /**
     * Time of the last failed fetch for a key that has no stored entry; it blocks new fetches for
     * that key for 300,000 clock units and is never saved.
     */
    @JvmField val failedAt = HashMap<String, Long>()
    @JvmField var initialized = false
    /**
     * Collapses many scheduleSave calls into one delayed write; saveIndex clears it.
     */
    private var saveScheduled = false
    /**
     * Each fetch copies this value; if it changes before the fetch ends, the result is dropped and
     * waiters get nothing more.
     */
    @JvmField var generation = 0

    fun loadLogo(url: String, key: String, size: Int, callback: (Any?) -> Any?) {
        if (!initialized) synchronized(this) {
            initialized = true
            val dir = cacheDir()
            if (dir != null) {
                // An index larger than 65,536 UTF-8 bytes is ignored, so every file on disk then
                // lacks an entry and is deleted below.
                val text = runCatching { File(dir, "index.json").readText(Charsets.UTF_8) }.getOrNull()
                index =
                    if (text != null && SubscriptionProfiles.toUtf8Bytes(text).size <= 65_536) {
                        parseIndex(text)
                    } else {
                        CacheIndex()
                    }
                val files = dir.list() ?: emptyArray<String>()
                val keysOnDisk =
                    buildSet {
                        files.forEach { if (it.endsWith(".png")) add(it.removeSuffix(".png")) }
                    }
                // Drop index entries without a file and files without an index entry.
                var changed = false
                for (staleKey in index.entries.keys.toList()) {
                    if (staleKey !in keysOnDisk) {
                        index.entries.remove(staleKey)
                        changed = true
                    }
                }
                // Besides index.json, any file that does not map to an index key, such as a .tmp
                // left by an interrupted write, is removed.
                for (name in files) {
                    if (name == "index.json") continue
                    val fileKey = if (name.endsWith(".png")) name.removeSuffix(".png") else ""
                    if (fileKey !in index.entries) {
                        File(dir, name).delete()
                        changed = true
                    }
                }
                // trimExcept returns the keys it dropped from the index, and their files are
                // deleted to match.
                for (evictedKey in index.trimExcept()) {
                    fileFor(evictedKey)?.delete()
                    changed = true
                }
                if (changed) saveIndex()
            }
        }
        var cached: CacheEntry3? = null
        var cacheDeliveredThisCall = false
        val memory = bitmapCache.get(key)
        if (memory != null) {
            // The index entry is looked up even on a memory hit, so that lastUsed is updated and
            // the freshness check below can apply.
            cached = index.entries[key]
            deliver(LogoResult.Ready(memory), callback)
            cacheDeliveredThisCall = true
        } else {
            cached = index.entries[key]
            if (cached != null) {
                // An unreadable or non-PNG file drops both the entry and the file, and the key is
                // then handled as uncached.
                val bitmap = readPng(fileFor(key))
                if (bitmap != null) {
                    bitmapCache.put(key, bitmap)
                    deliver(LogoResult.Ready(bitmap), callback)
                    cacheDeliveredThisCall = true
                } else {
                    synchronized(this) { index.entries.remove(key) }
                    fileFor(key)?.delete()
                    scheduleSave()
                    cached = null
                }
            }
        }
        cached?.let { entry ->
            synchronized(this) { index.entries[key] = entry.copy(lastUsed = clock.now()) }
            scheduleSave()
        }
        val cachedNow = cached
        if (cachedNow != null) {
            val age = clock.now() - cachedNow.checkedAt
            // A copy counts as fresh if it was checked within 86,400,000 units of now, in either
            // direction, and was stored at least as large as requested. Example: stored at 128 and
            // requested at 64 returns here; requested at 256 goes on to a full download.
            if (age < 86_400_000L && age >= -86_400_000L && cachedNow.pixels >= size) {
                if (!cacheDeliveredThisCall) {
                    deliver(LogoResult.Disabled, callback)
                }
                return
            }
        }
        if (!cacheDeliveredThisCall) {
            // A recent failure only blocks the request when nothing was delivered from cache on
            // this call.
            val failedAtMs = failedAt[key]
            if (failedAtMs != null && clock.now() - failedAtMs < 300_000L) {
                deliver(LogoResult.Disabled, callback)
                return
            }
        }
        val pending = pendingCallbacks[key]
        // A joining callback gets no Loading result and only hears the running fetch's outcome.
        if (pending != null) {
            pending.add(callback)
            return
        }
        pendingCallbacks[key] = mutableListOf(callback)
        if (!cacheDeliveredThisCall) {
            deliver(LogoResult.Loading, callback)
        }
        // Conditional headers are sent only when the stored copy is large enough. Otherwise the
        // whole image is downloaded again.
        val usableCache = if (cached != null && cached.pixels >= size) cached else null
        val generation = this.generation
        val etag = usableCache?.etag
        val lastModified = usableCache?.lastModified
        var currentUrl = url
        var redirects = 0
        var r: Any = IdleState.instance
        // Up to four requests are made, so at most three redirects are fully followed. A fourth
        // redirect, a URL that LogoRules.isHttpUrl rejects, or a failed connection leaves r as
        // IdleState, which is treated as a failure.
        redirectLoop@ while (redirects < 4 && LogoRules.isHttpUrl(currentUrl)) {
            val connection = openConnection(currentUrl) ?: break
            val step = fetchFrom(connection, currentUrl, etag, lastModified)
            when (step) {
                is String -> {
                    currentUrl = step
                    redirects += 1
                }

                else -> {
                    r = step
                    break@redirectLoop
                }
            }
        }
        // Waiters are removed before the generation check, so a stale fetch still frees the key
        // for later calls.
        val waiting = pendingCallbacks.remove(key) ?: emptyList<(Any?) -> Any?>()
        if (generation != this.generation) return
        val time = clock.now()
        when (r) {
            is RawMessage -> {
                val placed =
                    encodeLogo(r.data, size)?.takeIf { storeFile(key, it.first) }
                if (placed == null) {
                    finish(key, time, cacheDeliveredThisCall, waiting)
                    return
                } else synchronized(this) {
                    failedAt.remove(key)
                    index.entries[key] =
                        CacheEntry3(
                            storedAt = time,
                            checkedAt = time,
                            lastUsed = time,
                            bytes = placed.first.size,
                            pixels = size,
                            etag = r.keyId,
                            lastModified = r.mimeType,
                        )
                    // The new key is kept out of eviction. Evicted keys lose their file and their
                    // in-memory bitmap.
                    for (evictedKey in index.trimExcept(key)) {
                        fileFor(evictedKey)?.delete()
                        bitmapCache.remove(evictedKey)
                    }
                    saveIndex()
                    bitmapCache.put(key, placed.second)
                    // The waiting list includes the first caller, so a caller that already got the
                    // stored image also receives the new one.
                    for (waiter in waiting) deliver(LogoResult.Ready(placed.second), waiter)
                }
            }

            is StringPairResult -> {
                val existing = index.entries[key]
                // This is a 304 with no stored entry, for example after it was evicted. It is
                // reported as Disabled unless an image already went out.
                if (existing == null) {
                    if (!cacheDeliveredThisCall) {
                        for (waiter in waiting) deliver(LogoResult.Disabled, waiter)
                    }
                } else synchronized(this) {
                    index.entries[key] =
                        existing.copy(
                            checkedAt = time,
                            etag = r.key ?: existing.etag,
                            lastModified = r.value ?: existing.lastModified,
                        )
                    scheduleSave()
                }
            }

            else -> {
                if (r != IdleState.instance) throw IllegalStateException()
                // IdleState is the remaining failure outcome from fetchFrom.
                finish(key, time, cacheDeliveredThisCall, waiting)
            }
        }
    }

    private fun parseIndex(text: String): CacheIndex =
        runCatching {
            // Any failed cast, missing map or version other than 1 makes the whole index empty.
            // Single entries are dropped when their key fails LogoRules.isSafeKey or their byte
            // count is negative.
            val root = SubscriptionProfiles.parseJsonValue(text) as Map<*, *>
            if (root["version"] != 1L) return@runCatching CacheIndex()
            val entries =
                (root["entries"] as Map<*, *>)
                    .entries
                    .mapNotNull { (key, value) ->
                        key as String
                        val m = value as Map<*, *>
                        val entry =
                            CacheEntry3(
                                storedAt = DataParsers.toLongValue(m["storedAt"]),
                                checkedAt = DataParsers.toLongValue(m["checkedAt"]),
                                lastUsed = DataParsers.toLongValue(m["lastUsed"]),
                                bytes = DataParsers.toLongValue(m["bytes"]).toInt(),
                                pixels = DataParsers.toLongValue(m["pixels"]).toInt(),
                                etag = m["etag"] as String?,
                                lastModified = m["lastModified"] as String?,
                            )
                        if (LogoRules.isSafeKey(key) && entry.bytes >= 0) key to entry else null
                    }
                    .toMap()
            CacheIndex(entries)
        }.getOrElse { CacheIndex() }

    /**
     * If a stored entry exists, a failed check still sets checkedAt, so the copy counts as fresh
     * again for the next window. Without an entry, the failure is recorded in failedAt.
     */
    private fun finish(
        key: String,
        time: Long,
        delivered: Boolean,
        callbacks: List<(Any?) -> Any?>,
    ) {
        val existing = index.entries[key]
        if (existing != null) synchronized(this) {
            index.entries[key] = existing.copy(checkedAt = time)
            scheduleSave()
        } else {
            failedAt[key] = time
            if (!delivered) {
                for (callback in callbacks) deliver(LogoResult.Disabled, callback)
            }
        }
    }

    private fun deliver(
        result: LogoResult,
        callback: (Any?) -> Any?,
    ) {
        mainHandler.post { callback(result) }
    }

    @Synchronized
    private fun scheduleSave() {
        if (saveScheduled) return
        saveScheduled = true
        // The write runs on the scheduler thread two seconds later and picks up every change made
        // in the meantime.
        scheduler.schedule({ saveIndex() }, 2, TimeUnit.SECONDS)
    }

    @Synchronized
    fun saveIndex() {
        // The flag is cleared first so that any later change can schedule a new write.
        saveScheduled = false
        val dir = cacheDir() ?: return
        val file = File(dir, "index.json")
        // An empty index is kept as no file at all rather than as an empty JSON document.
        if (index.entries.isEmpty()) return file.delete().let {}
        runCatching {
            dir.mkdirs()
            val temp = File(dir, "index.json.tmp")
            // The JSON goes to a temporary file that then replaces index.json by rename. If the
            // rename fails, the old index stays and the temporary file is removed. IO errors are
            // swallowed.
            temp.writeText(index.toJson())
            if (!temp.renameTo(file)) {
                temp.delete()
                return
            }
        }
    }

    fun cacheDir(): File? {
        // With no directory, all disk work stops: fileFor returns null, storeFile fails and
        // saveIndex does nothing.
        val root = directory ?: return null
        return File(root, "dodo-logos")
    }

    private fun fileFor(key: String): File? {
        // Keys that fail LogoRules.isSafeKey never map to a path, so they are never read from or
        // written to disk.
        if (!LogoRules.isSafeKey(key)) return null
        val dir = cacheDir() ?: return null
        return File(dir, "$key.png")
    }

    private fun readPng(file: File?): Bitmap? {
        if (file == null || !file.isFile) return null
        // Files over 2,097,152 bytes are rejected before they are read.
        if (file.length() > 2_097_152L) return null
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        // The bounds-only decode reads the MIME type without allocating pixels. Only PNG is
        // accepted, the format encodeLogo writes.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outMimeType != "image/png") return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun storeFile(
        key: String,
        bytes: ByteArray,
    ): Boolean {
        val target = fileFor(key) ?: return false
        val parent = target.parentFile
        return runCatching {
            parent?.mkdirs()
            // The bytes are written to a key.tmp file next to the target and renamed over it. Any
            // exception or a failed rename returns false.
            val temp = File(parent, "$key.tmp")
            temp.writeBytes(bytes)
            if (!temp.renameTo(target)) {
                temp.delete()
                return false
            }
            true
        }.getOrDefault(false)
    }

    private fun openConnection(url: String): HttpURLConnection? =
        try {
            // The system proxy is bypassed. A URL that is invalid or does not give an
            // HttpURLConnection makes the cast or constructor throw, which yields null.
            URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        } catch (e: Exception) {
            null
        }

    // Returns the redirect target as a String, a fetch result, or IdleState on failure.
    private fun fetchFrom(
        connection: HttpURLConnection,
        url: String,
        etag: String?,
        lastModified: String?,
    ): Any {
        return try {
            // Redirects are handled by hand so that loadLogo can count each hop and check it with
            // LogoRules.isHttpUrl.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty(
                "Accept",
                "image/png, image/jpeg, image/webp, image/heic, image/gif",
            )
            connection.setRequestProperty("User-Agent", "DoDoApp")
            // These validators let the server answer 304, which keeps the stored file and only
            // refreshes its metadata.
            if (etag != null) connection.setRequestProperty("If-None-Match", etag)
            if (lastModified != null) connection.setRequestProperty("If-Modified-Since", lastModified)
            when (val code = connection.responseCode) {
                304 ->
                    StringPairResult(
                        safeHeader(connection, "ETag"),
                        safeHeader(connection, "Last-Modified"),
                    )

                in 300..399 -> {
                    val location = connection.getHeaderField("Location") ?: return IdleState.instance
                    // A relative Location such as /img/a.png is resolved against the current URL.
                    // A value that cannot be resolved counts as a failure.
                    runCatching { java.net.URL(java.net.URL(url), location).toString() }.getOrElse { null }
                        ?: IdleState.instance
                }

                200 -> {
                    val type = connection.contentType
                    // A missing or non-numeric Content-Length becomes -1, so only the streaming
                    // limit below applies.
                    val declared = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
                    if (!LogoRules.isAllowedContentType(type) || declared > 2_097_152L) {
                        IdleState.instance
                    } else {
                        val output = ByteArrayOutputStream()
                        val exceeded =
                            connection.inputStream.use { input ->
                                val buffer = ByteArray(16_384)
                                var tooBig = false
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The size is checked before each write. Example: 2,090,000
                                    // bytes buffered plus a 16,384-byte read gives 2,106,384,
                                    // which is over the limit and stops the read. A negative total
                                    // catches Int overflow.
                                    val total = output.size() + read
                                    if (total < 0 || total > 2_097_152) {
                                        tooBig = true
                                        break
                                    }
                                    output.write(buffer, 0, read)
                                }
                                tooBig
                            }
                        // An empty body counts as a failure even with status 200.
                        if (exceeded || output.size() == 0) {
                            IdleState.instance
                        } else {
                            RawMessage(
                                safeHeader(connection, "ETag"),
                                safeHeader(connection, "Last-Modified"),
                                output.toByteArray(),
                            )
                        }
                    }
                }

                else -> IdleState.instance
            }
        } catch (e: IOException) {
            IdleState.instance
        } finally {
            connection.disconnect()
        }
    }

    private fun encodeLogo(
        bytes: ByteArray,
        size: Int,
    ): Pair<ByteArray, Bitmap>? {
        // The image is decoded at a power-of-two sample size, then scaled so its longer side
        // equals the target. Example: 1000x600 at size 100 gives 1000/100 = 10, which becomes
        // sample size 8. That decodes to 125x75, which scales by 0.8 to 100x60.
        if (bytes.isEmpty() || bytes.size > 2_097_152) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outMimeType?.lowercase() !in LogoRules.allowedMimes) return null
        val width = options.outWidth
        val height = options.outHeight
        if (width !in 1..4096 || height !in 1..4096) return null
        // Requests above 256 are capped. Size 300 on the same 1000x600 image uses sample size 2,
        // giving 500x300, then scales to 256x153.
        val target = size.coerceIn(1, 256)
        options.inJustDecodeBounds = false
        options.inSampleSize = Integer.highestOneBit(maxOf(width, height) / target).coerceAtLeast(1)
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        val maxSide = maxOf(bitmap.width, bitmap.height)
        if (maxSide > target) {
            val ratio = target.toFloat() / maxSide
            val scaled =
                Bitmap.createScaledBitmap(
                    bitmap,
                    maxOf(1, (bitmap.width * ratio).toInt()),
                    maxOf(1, (bitmap.height * ratio).toInt()),
                    true,
                )
            // The original bitmap is recycled only when scaling actually produced a new object.
            if (scaled != bitmap) bitmap.recycle()
            bitmap = scaled
        }
        val output = ByteArrayOutputStream()
        // Whatever the source format, the stored copy is a PNG at quality 100, matching what
        // readPng accepts.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) return null
        return output.toByteArray() to bitmap
    }

    companion object {
        val LOCK = HttpTransport()

        @Volatile
        var instance: LogoCache? = null

        private fun safeHeader(
            connection: HttpURLConnection,
            name: String,
        ): String? =
            connection.getHeaderField(name)?.takeIf {
                // Empty values, values over 256 UTF-8 bytes, and values with control characters
                // (code below 32 or 127) are dropped. This keeps the validators that are stored
                // and later sent back as request headers short and on a single line.
                it.isNotEmpty() && SubscriptionProfiles.toUtf8Bytes(it).size <= 256 && it.none { c -> c.code < 32 || c.code == 127 }
            }
    }
}
