/*
 * Validates a protobuf-encoded geo list and collects its entry codes, failing with one error for
 * any breach. The top level repeats field 1 entries. Each entry holds one code (field 1) and
 * repeated field 2 records. Unknown fields at every level are skipped by wire type. allowAttrs
 * selects how records are read: either as a 4- or 16-byte value with a bounded varint, or as a
 * type, a non-empty string and optional attribute messages whose codes are gathered per entry.
 * Each nested reader from limitedLengthDelimited bounds its own loop, so every loop stops exactly
 * at its message's limit.
 */
package app.dodo.dalnetro.geo

import app.tasks.WireReader
import app.xray.config.ParsedGeoData
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object GeoDataParser {
    /**
     * Codes and attribute codes must be 1 to 128 characters of lowercase letters, digits, '!',
     * '.', '_' or '-'; inputs are lowercased first, so "CN" passes as "cn" while "a b" fails.
     */
    val keyPattern = Regex("^[a-z0-9!._-]{1,128}$")

    fun parseGeoData(input: ByteArray, allowAttrs: Boolean): ParsedGeoData {
        // Rejects empty input and anything over 64 MiB (67,108,864 bytes) before any parsing.
        if (input.isEmpty() || input.size > 64 * 1024 * 1024) throwInvalidData()
        val reader = WireReader(input, 0, input.size, 2)
        val geoIpCodes = linkedSetOf<String>()
        val siteFiles = linkedMapOf<String, Set<String>>()
        var entries = 0
        while (reader.position != reader.limit) {
            val tag = reader.readTag()
            // A tag packs the field number above the low three wire-type bits: tag 10 is field 1,
            // wire type 2.
            if (tag shr 3 == 1L && tag and 0x7L == 2L) {
                entries++
                if (entries > 20_000) throwInvalidData()
                val entry = reader.limitedLengthDelimited()
                var code: String? = null
                var domains = 0
                val attributes = linkedSetOf<String>()
                while (entry.position != entry.limit) {
                    val entryTag = entry.readTag()
                    val field = entryTag shr 3
                    val wire = (entryTag and 0x7L).toInt()
                    when {
                        field == 1L && wire == 2 -> {
                            // A second code field in one entry is rejected rather than overwriting
                            // the first.
                            if (code != null) throwInvalidData()
                            code = entry.readString(128).lowercase(Locale.ROOT)
                            if (!keyPattern.matches(code)) throwInvalidData()
                        }
                        field == 2L && wire == 2 -> {
                            // Records are counted per entry, not across the file; the 2,000,001st
                            // record in one entry fails.
                            domains++
                            if (domains > 2_000_000) throwInvalidData()
                            val domain = entry.limitedLengthDelimited()
                            val end = domain.limit
                            if (!allowAttrs) {
                                var value: Int? = null
                                var attrCount = 0L
                                while (domain.position != end) {
                                    val domainTag = domain.readTag()
                                    val domainField = domainTag shr 3
                                    val domainWire = (domainTag and 0x7L).toInt()
                                    when {
                                        domainField == 1L && domainWire == 2 -> {
                                            if (value != null) throwInvalidData()
                                            val address = domain.limitedLengthDelimited()
                                            // Only the payload length is kept, not its bytes; a
                                            // second field 1 in the same record fails.
                                            value = address.limit - address.position
                                        }
                                        // A later field 2 overwrites an earlier one; when the
                                        // field is absent the bound stays 0, which passes.
                                        domainField == 2L && domainWire == 0 -> attrCount = domain.readVarint()
                                        else -> domain.skipField(domainWire)
                                    }
                                }
                                // A missing value is still null and fails here, as does any length
                                // other than 4 or 16.
                                if (value != 4 && value != 16) throwInvalidData()
                                // The varint bound follows the length: up to 32 for 4 bytes and
                                // 128 for 16, so a 4-byte value with 33 fails.
                                if (attrCount !in 0..if (value == 4) 32 else 128) throwInvalidData()
                            } else {
                                var hasType = false
                                while (domain.position != end) {
                                    val domainTag = domain.readTag()
                                    val domainField = domainTag shr 3
                                    val domainWire = (domainTag and 0x7L).toInt()
                                    when {
                                        domainField == 1L && domainWire == 0 -> {
                                            val type = domain.readVarint()
                                            // The type varint is optional, but when present it
                                            // must be 0 to 3.
                                            if (type !in 0L..3L) throwInvalidData()
                                        }
                                        domainField == 2L && domainWire == 2 -> {
                                            // hasType is set by this string field, not by the
                                            // field 1 varint, so every record needs exactly one
                                            // non-empty string read with an 8192 limit.
                                            if (hasType || domain.readString(8192).isEmpty()) throwInvalidData()
                                            hasType = true
                                        }
                                        domainField == 3L && domainWire == 2 -> {
                                            val attr = domain.limitedLengthDelimited()
                                            var attrCode: String? = null
                                            while (attr.position != attr.limit) {
                                                val attrTag = attr.readTag()
                                                if (attrTag shr 3 == 1L && attrTag and 0x7L == 2L) {
                                                    val parsed = attr.readString(128).lowercase(Locale.ROOT)
                                                    if (attrCode != null || !keyPattern.matches(parsed)) throwInvalidData()
                                                    attrCode = parsed
                                                } else {
                                                    attr.skipField((attrTag and 0x7L).toInt())
                                                }
                                            }
                                            // Each attribute message must hold exactly one valid
                                            // code; codes from all records of an entry merge into
                                            // one set, so duplicates collapse.
                                            if (attrCode == null) throwInvalidData()
                                            attributes.add(attrCode)
                                        }
                                        else -> domain.skipField(domainWire)
                                    }
                                }
                                if (!hasType) throwInvalidData()
                            }
                        }
                        else -> entry.skipField(wire)
                    }
                }
                // An entry without a code fails here, and a code repeated in a later entry fails
                // at add.
                val valid = code ?: throwInvalidData()
                if (!geoIpCodes.add(valid)) throwInvalidData()
                // Only entries that gained attributes appear in the map, so with allowAttrs false
                // it stays empty.
                if (attributes.isNotEmpty()) {
                    siteFiles[valid] = attributes
                }
            } else {
                reader.skipField((tag and 0x7L).toInt())
            }
        }
        // A file with no entries is invalid.
        if (geoIpCodes.isEmpty()) throwInvalidData()
        return ParsedGeoData(siteFiles, geoIpCodes)
    }

    // The connection check's network side (ConnectionChecker): the clock, DNS with a time limit, an
    // HTTP status probe and the small download. GeoDataUtil holds the same members (nowMs,
    // resolveWithTimeout, pingUrl, measureDownload) for the provider engine.
    val instance: GeoDataParser get() = this

    fun nowMillis(): Long = System.nanoTime() / 1_000_000L

    fun resolveHostWithTimeout(timeoutMs: Int, resolver: (Any?) -> Any?, host: String): List<*> {
        val task = FutureTask(Callable { resolver(host) as List<*> })
        val thread = Thread(task, "dodo-geo-dns")
        thread.isDaemon = true
        thread.start()
        try {
            return task.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            task.cancel(true)
            throw SocketTimeoutException("dns")
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    private fun openHttpConnection(timeoutMs: Int, urlString: String): HttpURLConnection {
        val connection = URL(urlString).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.instanceFollowRedirects = true
        connection.useCaches = false
        return connection
    }

    /** The status code of a GET; codes outside 200..499 fail. */
    fun pingUrl(url: String): Int {
        val conn = openHttpConnection(6_000, url)
        try {
            val code = conn.responseCode
            if (code !in 200..499) throw IOException("HTTP $code")
            runCatching { (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } }
            return code
        } finally {
            conn.disconnect()
        }
    }

    /** Downloads the 256 KiB speed sample and returns how many bytes came. */
    fun measureDownloadBytes(): Int {
        val connection = openHttpConnection(7_000, ConnectionChecker.probeUrl("https://speed.cloudflare.com/__down?bytes=262144"))
        try {
            val code = connection.responseCode
            if (code !in 200..499) throw IOException("HTTP $code")
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            return stream?.use { it.readBytes().size } ?: 0
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns Nothing, so calls fit elvis expressions and smart-cast the values around them.
     */
    fun throwInvalidData(): Nothing {
        throw ProviderGeoException("geo_invalid_data")
    }
}
