/*
 * Formatting and validation helpers used by the Hysteria2 config builder.
 */
package util

import app.subscription.InvalidArgumentException
import app.xray.config.Hysteria2Config
import java.net.URI
import java.net.URLDecoder

object AppHelpers {
    private val SHA256_HEX = Regex("[0-9a-f]{64}")

    /** 100.0 gives "100", 2.5 gives "2.5". */
    @JvmStatic
    fun formatDecimal(value: Double): String =
        if (value == Math.rint(value) && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()

    /**
     * Normalizes a comma-separated list of SHA-256 certificate pins: ':' and '-' separators and
     * whitespace are dropped and hex is lowercased. Blank input gives null; a pin that is not 64
     * hex digits throws.
     */
    @JvmStatic
    fun normalizeCertPins(value: String?): String? {
        val text = value?.trim()
        if (text.isNullOrEmpty()) return null
        val pins = text.split(',').map { pin ->
            val normalized = pin.filter { it != ':' && it != '-' && !it.isWhitespace() }.lowercase()
            if (!SHA256_HEX.matches(normalized)) throw InvalidArgumentException("Invalid Hysteria2 certificate SHA-256")
            normalized
        }
        return pins.joinToString(",")
    }

    /**
     * Reads a hysteria2:// (hy2://, hysteria://) link: the password before '@', host and port (or
     * a port list "20000-30000,443" after the host), and the query parameters sni, alpn, fp, obfs,
     * obfs-password, pinSHA256, mport, hop-interval, ech, upmbps and downmbps.
     */
    @JvmStatic
    internal fun parseHysteria2Uri(link: String): Hysteria2Config {
        val text = link.trim()
        val rest = text.substringAfter("://", "")
        if (rest.isEmpty()) throw InvalidArgumentException("Invalid Hysteria2 link")
        val password = if ('@' in rest.substringBefore('/').substringBefore('?')) {
            URLDecoder.decode(rest.substringBefore('@'), "UTF-8")
        } else null
        val authority = rest.substringAfter('@', rest).substringBefore('#').substringBefore('?').substringBefore('/')
        val host = if (authority.startsWith("[")) authority.substringBefore(']') + "]" else authority.substringBefore(':')
        val portText = authority.removePrefix(host).removePrefix(":")
        if (host.isEmpty()) throw InvalidArgumentException("Invalid Hysteria2 link")
        val query = URI("http://h/?" + text.substringAfter('?', "").substringBefore('#')).rawQuery.orEmpty()
        val params = query.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val port = portText.toIntOrNull()?.takeIf { it in 1..65535 }
        val ranges = (params["mport"] ?: portText.takeIf { port == null && it.isNotEmpty() })
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        return Hysteria2Config(
            host = host.removePrefix("[").removeSuffix("]"),
            port = port,
            portRanges = ranges,
            hopInterval = params["hop-interval"],
            password = password,
            serverName = params["sni"],
            alpn = params["alpn"]?.split(',')?.filter { it.isNotEmpty() },
            fingerprint = params["fp"],
            obfsType = params["obfs"],
            obfsPassword = params["obfs-password"],
            pinnedCertSha256 = params["pinSHA256"],
            verifyName = null,
            echConfigList = params["ech"],
            reserved = null,
            upMbps = params["upmbps"]?.toDoubleOrNull(),
            downMbps = params["downmbps"]?.toDoubleOrNull(),
        )
    }
}
