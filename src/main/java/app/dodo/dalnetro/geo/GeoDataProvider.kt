/*
 * Downloads two geo data files into a work directory, checks them and returns a manifest map
 * describing them. fetch handles the two file names in order. A local copy whose pinned SHA-256
 * matches the digest published next to the URL is copied instead of downloaded. Otherwise a
 * partial left in GeoFileCache may be resumed, and downloadFile fetches the bytes over HTTPS after
 * checking the host's resolved addresses. All steps share one deadline and cancel signal, and
 * every file is capped at 67,108,864 bytes (64 MiB).
 */
package app.dodo.dalnetro.geo

import actions.ActionRunner4
import app.diagnostics.PendingEntry
import app.network.BackgroundWorkDispatcher
import app.rescue.ChannelBatch
import app.routing.Url
import app.subscription.ProxyFunction
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

class GeoDataProvider {
    companion object {
        /**
         * Reports cancellation before timeout; elapsed time is whole milliseconds since startedAt,
         * so a start 5,000,000,000 ns ago with timeoutMs 5000 gives 5000 and throws.
         */
        @JvmStatic
        fun checkDeadline(cancelSignal: () -> Boolean, startedAt: Long, timeoutMs: Long) {
            if (cancelSignal()) throw GeoException("provider_geo_cancelled")
            if ((System.nanoTime() - startedAt) / 1_000_000L >= timeoutMs) throw GeoException("provider_geo_timeout")
        }

        /**
         * deadline is an absolute System.nanoTime value; returns the milliseconds left capped by
         * limit(), so 3,500 left with a limit of 1000 yields 1000, and throws the timeout code
         * when none remain.
         */
        @JvmStatic
        fun remainingMillis(deadline: Long, limit: () -> Int): Int
        {
            val leftMs = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
            if (leftMs <= 0) throw GeoException("provider_geo_timeout")

            return kotlin.math.min(leftMs, limit())
        }
    }
    /**
     * The result holds schema, source, release and a files map keyed by file name, each with
     * sha256 hex, size and the GeoManifest description; failures surface as GeoException codes or
     * IOException.
     */
    fun fetch(entry: PendingEntry, cancelSignal: ActionRunner4): LinkedHashMap<String, Any?>
    {
        val startedAt = System.nanoTime()
        // The entry's timestampMs serves as the overall timeout, passed through Exceptions.clamp
        // with bounds 1 and 900,000 ms.
        val timeoutMs = Exceptions.clamp(entry.timestampMs, 1L, 900_000L)

        // Resolve cache directory
        val work = File(entry.id)
        // Without an hwid path there is no cache, so nothing is resumed or saved for resumption.
        val cache = entry.hwid?.let { GeoFileCache(File(it)) }

        // The first name takes its URL from entry.source and geosite.dat from entry.profile; a
        // file with no URL is skipped here but must still be in the work directory for the
        // verification loop.
        for (fileName in listOf("", "geosite.dat"))
        {
            checkDeadline(cancelSignal, startedAt, timeoutMs)
            val rawUrl = if (fileName == "") entry.source else entry.profile
            if (rawUrl.isNullOrEmpty()) continue

            // Parse and validate URL
            val originalUrl = GeoUrls.parseSafeUrl(rawUrl)
                ?: throw GeoException("provider_geo_invalid_url")

            // Check pinned SHA256
            val pin = (entry.callback as Map<*, *>)[fileName] as GeoTextPair?
            if (pin != null)
            {
                // The pin's key is a local file path and its value the expected lowercase hex
                // SHA-256; the local file is used only when the digest published at the URL plus
                // .sha256 equals it.
                val downloadFile = File(work, fileName)
                val remaining = RemainingTimeMillisFunction(timeoutMs, startedAt, cancelSignal)
                val expectedHash = try {
                    // Any failure fetching or parsing the published digest becomes null and falls
                    // through to the download path.
                    Sha256Parser.parseSha256(fetchPinnedDigest("$rawUrl.sha256", remaining))
                } catch (e: Exception) { null }
                val verified = if (expectedHash != null && expectedHash == pin.value) {
                    try {
                        val digest = MessageDigest.getInstance("SHA-256")
                        var totalSize = 0L
                        // The copy is hashed while written, stopped past 64 MiB, and remaining()
                        // checks the deadline on each 32 KiB chunk.
                        FileInputStream(File(pin.key)).use { input ->
                            FileOutputStream(downloadFile).use { output ->
                                val buffer = ByteArray(32768)
                                while (true) {
                                    remaining()
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    totalSize += n
                                    if (totalSize > 67_108_864L) throw GeoException("provider_geo_oversized")
                                    digest.update(buffer, 0, n)
                                    output.write(buffer, 0, n)
                                }
                            }
                        }
                        val digestHex = digest.digest().joinToString("") { "%02x".format(it) }
                        // An empty copy never counts as verified, and a rejected copy is deleted
                        // so the download starts from nothing.
                        val matches = totalSize > 0 && digestHex == pin.value
                        if (!matches) downloadFile.delete()
                        matches
                    } catch (e: Exception) {
                        downloadFile.delete()
                        false
                    }
                } else {
                    downloadFile.delete()
                    false
                }

                if (verified)
                {
                    // A verified local copy makes any cached partial for this file stale.
                    cache?.delete2(fileName)
                    continue
                }
            }

            // Check cached download
            val downloadFile = File(work, fileName)
            var cached = if (cache != null)
            {
                // Only names in GeoFileCache.GEO_FILES may be cached; any other name fails here
                // with IllegalArgumentException.
                require(fileName in GeoFileCache.GEO_FILES)
                val cacheFile = cache.dataFile(fileName)
                val metaFile = cache.metaFile(fileName)

                // Data and metadata must both exist; a lone file is leftover state and is cleared.
                if (!cacheFile.isFile || !metaFile.isFile)
                {
                    cache.delete2(fileName)
                    null
                }
                else
                {
                    val meta = runCatching {
                        // Metadata over 8192 bytes is not read and counts as missing.
                        if (metaFile.length() > 8192) null
                        else metaFile.readText(Charsets.UTF_8).split(*charArrayOf())
                    }.getOrNull()

                    val etag = meta?.getOrNull(1)
                    val size = cacheFile.length()
                    val age = cache.clock() - cacheFile.lastModified()

                    // The partial is kept only if meta[0] equals this URL, meta[1] is a valid
                    // ETag, its size is 1 byte to 64 MiB, its age is 0 to under 172,800,000 ms (48
                    // hours) and no download file already exists.
                    if (meta == null || meta[0] != rawUrl || !RangeResponses.isValidEtag(etag) || size <= 0 || size > 67_108_864L || age !in 0 until 172_800_000L || downloadFile.exists())
                    {
                        cache.delete2(fileName)
                        null
                    }
                    else if (!cacheFile.renameTo(downloadFile))
                    {
                        // If moving the partial into the work directory fails, both copies are
                        // removed and the download starts fresh.
                        cache.delete2(fileName)
                        downloadFile.delete()
                        null
                    }
                    else
                    {
                        // Once the data has moved, the cache holds nothing for this file while the
                        // download runs.
                        metaFile.delete()
                        // downloadFile reads timestamp as the resume offset and payload as the
                        // If-Range ETag.
                        ChannelBatch(size, etag!!)
                    }
                }
            } else null

            // Download the GeoData file
            for (attempt in 0..1)
            {
                // downloadFile overwrites resumeEtagRef with the ETag of the response it actually
                // wrote.
                val resumeEtag = cached?.payload as String?
                val resumeEtagRef = GeoTextMatchFilter().apply { value = resumeEtag }
                try {
                    val recorder = entry.stats as EntryUpdater
                    downloadFile(
                        originalUrl, fileName, downloadFile, cached, resumeEtagRef, recorder,
                        DownloadDeadlineCheck(startedAt, timeoutMs, cancelSignal),
                        RemainingTimeSecondsFunction(timeoutMs, startedAt, cancelSignal)
                    )
                    cache?.delete2(fileName)
                    break
                } catch (e: ProviderGeoChangedAction) {
                    // The partial and resume state are discarded so the second attempt starts from
                    // zero; a second such failure becomes provider_geo_response.
                    downloadFile.delete()
                    cached = null
                    if (attempt != 0) throw GeoException("provider_geo_response")
                } catch (e: Exception) {
                    val youngEtag = resumeEtagRef.value
                    if (cache != null && youngEtag != null)
                    {
                        // Cancels, timeouts, network codes and any IOException, including a
                        // truncated body, count as retryable.
                        val retryable = e !is ProviderGeoChangedAction && when (e) {
                            is GeoException -> setOf("provider_geo_cancelled", "provider_geo_timeout", "provider_geo_network").contains(e.code)
                            is IOException -> true
                            else -> false
                        }
                        if (retryable && downloadFile.isFile && downloadFile.length() > 0)
                        {
                            // Cache temp file for resumption
                            val root = cache.dir
                            require(fileName in GeoFileCache.GEO_FILES)
                            if (RangeResponses.isValidEtag(youngEtag) && downloadFile.isFile && downloadFile.length() > 0)
                            {
                                try {
                                    if (root.isDirectory || root.mkdirs())
                                    {
                                        cache.delete2(fileName)
                                        val m = cache.metaFile(fileName)
                                        // Metadata goes to a temporary file and is renamed into
                                        // place only after the data file has moved; any failed
                                        // step clears the entry.
                                        val tmp = File(root, "$fileName.meta.tmp")
                                        tmp.writeText("$rawUrl\n$youngEtag")

                                        if (downloadFile.renameTo(cache.dataFile(fileName)))
                                        {
                                            // Resetting the modification time makes the 48-hour
                                            // age limit count from this save.
                                            cache.dataFile(fileName).setLastModified(cache.clock())
                                            if (!tmp.renameTo(m))
                                            {
                                                cache.delete2(fileName)
                                            }
                                        }
                                        else
                                        {
                                            tmp.delete()
                                        }
                                    }
                                } catch (e2: Exception) {
                                    cache.delete2(fileName)
                                }
                            }
                            else cache.delete2(fileName)
                        }
                        else cache.delete2(fileName)
                    }
                    else cache?.delete2(fileName)

                    // Failures that are not GeoException are reported as provider_geo_network
                    // after the cache handling.
                    throw if (e is GeoException) e else GeoException("provider_geo_network")
                }
            }
        }

        // Verify the downloaded files and describe them
        val release = entry.release
        val expected = entry.expected
        val budget = DownloadBudgetCheck(startedAt, timeoutMs, cancelSignal)
        val files = LinkedHashMap<String, Any?>()
        // Each file is read whole, size-checked, parsed (as geosite only for geosite.dat) and
        // described by SHA-256 hex, size and manifest fields, in file order.
        for (fileName in listOf("", "geosite.dat"))
        {
            // The deadline is checked before and after the read so a slow read is caught before
            // parsing.
            budget()
            val file = File(work, fileName)
            if (!file.isFile) throw IOException("missing")
            val length = file.length()
            if (length < 1L || length > 67_108_864L) throw GeoException("provider_geo_oversized")
            val bytes = file.readBytes()
            budget()
            val database = GeoDatabaseParser.parse(bytes, fileName == "geosite.dat")
            val info = LinkedHashMap<String, Any?>()
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            info["sha256"] = digest.joinToString("") { "%02x".format(it) }
            info["size"] = length
            info.putAll(GeoManifest.describe(database))
            files[fileName] = info
        }
        budget()
        // verify receives the expected values, then the geosite.dat entry, then the other file's
        // entry.
        GeoManifest.verify(expected, GeoManifest.entryOf(files["geosite.dat"]), GeoManifest.entryOf(files[""]))

        // The release label is prefixed, so release 7 becomes provider-7.
        return linkedMapOf(
            "schema" to 1L,
            "source" to "Examplify/provider-geodata",
            "release" to "provider-$release",
            "files" to files
        )
    }

    val resolver: Function1<Any?, Any?> = ProxyFunction(22)

    /**
     * Downloads one file over HTTPS, resuming when start carries an offset and ETag, following
     * redirects and reporting progress to recorder as name, bytes written and total; seenValue
     * receives the ETag fetch uses to save a failed partial.
     */
    fun downloadFile(
        initialUrl: Url, fileName: String, downloadFile: File, start: ChannelBatch?,
        seenValue: GeoTextMatchFilter, recorder: EntryUpdater, timeout: DownloadDeadlineCheck, budget: RemainingTimeSecondsFunction)
    {
        var url = initialUrl
        val seen = hashSetOf<String>()
        // The offset is the byte count of the partial already in downloadFile, or 0 for a fresh
        // download.
        var offset = start?.timestamp ?: 0L
        var redirects = 0

        while (true)
        {
            timeout()
            // redirects reaches 4 only after three redirects were followed, so a fourth fails, as
            // does any URL already seen in this call.
            if (redirects > 3 || !seen.add(url.toString()))
                throw GeoException("provider_geo_redirect")

            val remainingMs = BackgroundWorkDispatcher(15, budget)
            val addresses = GeoDataUtil.resolveAddresses(remainingMs() as Int, resolver, url.host)
            timeout()
            // One to eight addresses are allowed and each must be public, otherwise the host is
            // refused before connecting.
            if (addresses.isEmpty() || addresses.size > 8 || addresses.any { !GeoUrls.isPublicAddress(it) })
                throw GeoException("provider_geo_forbidden_address")

            // The target is the path, or / when empty, plus ?query when present, e.g. /a/b?x=1.
            val target = url.path.ifEmpty { "/" }
                .let { p -> url.query?.let { "$p?$it" } ?: p }

            val headers = linkedMapOf(
                "Accept" to "application/octet-stream",
                "Accept-Encoding" to "identity",
                "User-Agent" to "ExamplifyClient-Provider-GeoData/1"
            )
            // Range and If-Range are sent only when resuming with a valid ETag; offset and ETag
            // stay the same across redirects.
            val etag = start?.payload as String?

            val range = if (offset > 0 && RangeResponses.isValidEtag(etag)) mapOf("Range" to "bytes=$offset-", "If-Range" to etag!!) else emptyMap()
            headers.putAll(range)

            // The connection goes to the first checked address on port 443, with the host name
            // passed alongside.
            val response = GeoDataUtil.request(addresses.first(), url.host, 443, "GET", target, headers, null, remainingMs, ProxyFunction(21))
            try
            {
                val status = response.status
                timeout()
                if (status in listOf(301, 302, 303, 307, 308))
                {
                    // A redirect needs exactly one Location header, resolved against the current
                    // URL and validated again by parseSafeUrl.
                    val locations = response.values("location") ?: throw GeoException("provider_geo_redirect")
                    if (locations.size != 1) throw GeoException("provider_geo_redirect")
                    val nextUrl = url.resolve(locations.last()) ?: throw GeoException("provider_geo_redirect")
                    val validNext = GeoUrls.parseSafeUrl(nextUrl.toString()) ?: throw GeoException("provider_geo_redirect")
                    url = validNext
                    redirects++
                    continue
                }

                // The offset is passed to classify only when resuming, so a fresh download expects
                // a full response.
                val parsed = RangeResponses.classify(status, response::values, if (start != null && offset > 0) offset else 0, start?.payload as String?)
                val newEtag = RangeResponses.etagOf(response::values)

                var written: Long
                val total: Long?
                val append: Boolean

                when (parsed)
                {
                    is ContentRange -> {
                        append = true
                        // A partial response must continue exactly where the bytes on disk end:
                        // 1,000 bytes on disk need a range starting at 1,000.
                        if (downloadFile.length() != parsed.offset) throw GeoException("provider_geo_response")
                        written = parsed.offset
                        total = parsed.total
                        // A partial response without an ETag keeps the earlier value, while a full
                        // response replaces it even with null, which stops fetch from saving this
                        // partial.
                        if (newEtag != null) seenValue.value = newEtag
                    }
                    is FullResponse -> {
                        append = false
                        written = 0
                        total = parsed.total
                        seenValue.value = newEtag
                    }
                }
                // Progress is reported before the body, at most every 200 ms while reading, and
                // again in finally even when reading fails.
                recorder.invoke(fileName, written, total)

                try {
                    FileOutputStream(downloadFile, append).use { output ->
                        val buffer = ByteArray(32768)
                        var lastRecord = System.nanoTime()
                        while (true)
                        {
                            budget()
                            val read = response.body.read(buffer)
                            if (read < 0) {
                                output.flush()
                                break
                            }
                            timeout()
                            val nextWritten = written + read
                            // The cap counts resumed bytes too, so a 60 MiB partial can take at
                            // most 4 MiB more.
                            if (nextWritten > 67_108_864L) throw GeoException("provider_geo_oversized")
                            output.write(buffer, 0, read)
                            written = nextWritten
                            val now = System.nanoTime()
                            if (now - lastRecord >= 200_000_000L) { lastRecord = now; recorder.invoke(fileName, written, total) }
                        }
                    }
                } finally {
                    recorder.invoke(fileName, written, total)
                }
                // With total 5,000 and 3,000 written, IOException truncated is thrown and fetch
                // treats it as retryable; nothing written or more than total gives
                // provider_geo_response.
                if (written == 0L || total != null && written != total)
                {
                    if (total != null && written in 1 until total) throw IOException("truncated")
                    throw GeoException("provider_geo_response")
                }
            }
            finally { response.close() }
            // The loop repeats only for redirects; a completed response ends it.
            break
        }
    }
}
