/*
 * Formatting and validation helpers used by the Hysteria2 config builder, and the Hysteria2 share
 * link reader (hysteria2:// or hy2://) that the VPN start, the home's server details, the ping
 * and the rescue import call before building the config.
 */
package util

import app.subscription.InvalidArgumentException
import app.xray.config.Hysteria2Config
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

    /** A Hysteria2 share link: scheme hysteria2 or hy2, in any letter case. */
    @JvmStatic
    fun isHysteria2Link(link: String): Boolean {
        val scheme = link.trim().substringBefore("://", "").lowercase()
        return scheme == "hysteria2" || scheme == "hy2"
    }

    /**
     * Reads hysteria2://auth@host:port/?query#name. The port part may be one port or a list of
     * ports and ranges ("443,20000-30000"), which become the hopping ranges; mport adds ranges too.
     * Query: sni, alpn (comma list), fp, obfs, obfs-password, pinSHA256, hop_interval (hop-interval),
     * ech, up/upmbps, down/downmbps.
     */
    @JvmStatic
    fun parseHysteria2Uri(link: String): Hysteria2Config {
        val text = link.trim()
        // The ping also reads hysteria:// links as Hysteria2
        if (!isHysteria2Link(text) && !text.lowercase().startsWith("hysteria://")) throw InvalidArgumentException("Not a Hysteria2 link")
        val body = text.substringAfter("://").substringBefore('#')
        val authority = body.substringBefore('?').substringBefore('/')
        val query = LinkedHashMap<String, String>()
        body.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.forEach { pair ->
            query.putIfAbsent(decode(pair.substringBefore('=')).lowercase(), decode(pair.substringAfter('=', "")))
        }
        val password = authority.substringBeforeLast('@', "").let(::decode).takeIf { it.isNotEmpty() }
        val hostPort = authority.substringAfterLast('@')
        // A bracketed IPv6 host keeps its colons; otherwise the port follows the last colon.
        val host: String
        val portText: String
        if (hostPort.startsWith("[")) {
            host = hostPort.substringAfter('[').substringBefore(']')
            portText = hostPort.substringAfter("]", "").removePrefix(":")
        } else {
            host = hostPort.substringBeforeLast(':')
            portText = hostPort.substringAfterLast(':', "")
        }
        if (host.isBlank()) throw InvalidArgumentException("В ссылке Hysteria2 не указан сервер")
        val ports = portText.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val single = ports.singleOrNull()?.toIntOrNull()
        val ranges = (if (single == null) ports else emptyList()) +
            query["mport"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        fun mbps(value: String?): Double? = value?.trim()?.takeWhile { it.isDigit() || it == '.' }?.toDoubleOrNull()
        return Hysteria2Config(
            host = host,
            port = single,
            portRanges = ranges.takeIf { it.isNotEmpty() },
            hopInterval = query["hop_interval"] ?: query["hop-interval"] ?: query["hopinterval"],
            password = password,
            serverName = query["sni"],
            alpn = query["alpn"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
            fingerprint = query["fp"],
            obfsType = query["obfs"],
            obfsPassword = query["obfs-password"],
            pinnedCertSha256 = query["pinsha256"],
            verifyName = null,
            echConfigList = query["ech"],
            reserved = null,
            upMbps = mbps(query["up"] ?: query["upmbps"]),
            downMbps = mbps(query["down"] ?: query["downmbps"]),
        )
    }

    private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
}
