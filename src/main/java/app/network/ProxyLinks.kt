/*
 * Turns proxy share links and subscription bodies into short fingerprints of their server
 * endpoints. parseSubscription reads JSON outbound configs and falls back to parseEndpoint on the
 * link itself. Both paths send hosts through normalizeHost and ports through isValidPort, and
 * parseEndpoint uses decodeBase64Url and parseHostPort for encoded and plain authorities. The
 * object keeps no mutable state, so its functions can be called in any order.
 */
package app.network

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object ProxyLinks {
    val EMPTY_PATTERN = Regex("")

    /**
     * Decodes base64 in the standard or URL-safe alphabet, padded or not, and returns the text
     * only if the bytes are valid UTF-8; any other input gives null.
     */
    fun decodeBase64Url(encoded: String): String? {
        val value = encoded.filterNot { it.isWhitespace() }.trimEnd('=')
        // Once padding is dropped, a length with remainder 1 can never come from whole bytes, and
        // only ASCII letters, digits and + / _ - may appear.
        if (value.isEmpty() || value.length % 4 == 1 || value.any { it >= '\u0080' || (!it.isLetterOrDigit() && it !in "+/_-") }) {
            return null
        }
        // URL-safe symbols map to the standard alphabet and padding is rebuilt, so a 6-character
        // value gets two '=' to reach 8.
        val padded = value.replace('-', '+').replace('_', '/')
            .let { it + "=".repeat((4 - it.length % 4) % 4) }
        return try {
            val bytes = Base64.getDecoder().decode(padded)
            // Strict UTF-8: malformed input yields null instead of replacement characters
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: CharacterCodingException) {
            null
        }
    }

    fun parseHostPort(
        value: String,
        defaultPort: String?,
        allowPortSeparators: Boolean,
    ): Pair<String, String>? {
        val separatorIndex = value.indexOf(']')
        val host: String
        val portText: String?
        if (value.startsWith("[") && separatorIndex >= 0) {
            host = value.substring(1, separatorIndex)
            val suffix = value.substring(separatorIndex + 1)
            if (host.isEmpty() || host.any { (it !in '0'..'9') && (it !in 'a'..'f') && (it !in 'A'..'F') && it != ':' && it != '.' }) {
                return null
            }
            portText = if (suffix.isEmpty()) {
                null
            } else {
                if (!suffix.startsWith(":")) return null
                suffix.substring(1)
            }
        } else {
            val portSeparator = value.lastIndexOf(':')
            if (portSeparator >= 0) {
                host = value.substring(0, portSeparator)
                portText = value.substring(portSeparator + 1)
            } else {
                host = value
                portText = null
            }
        }

        val normalizedHost = normalizeHost(host) ?: return null
        // An absent or empty port falls back to defaultPort, and with no default the whole parse
        // fails.
        val portValue = portText?.takeIf { it.isNotEmpty() } ?: defaultPort ?: return null
        // Port lists or ranges ("443,8443" or "443-450") keep only their first entry
        val normalizedPort = if (allowPortSeparators) {
            portValue.split(',', '-').firstOrNull { it.isNotEmpty() }.orEmpty()
        } else {
            portValue
        }
        return normalizedPort.takeIf { it.isValidPort() }?.let { normalizedHost to it }
    }

    fun isHexGroup(value: String): Boolean = value.length in 1..4 && value.all {
        it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F'
    }

    fun isIpv4Address(host: String): Boolean {
        val octets = host.split('.')
        return octets.size == 4 && octets.all { octet ->
            octet.isNotEmpty() && octet.length <= 3 && octet.all { it in '0'..'9' } &&
                (octet == "0" || octet[0] != '0') && octet.toInt() <= 255
        }
    }

    /**
     * Gathers endpoints from every outbound in a JSON object or array body, and parses the link
     * instead when none are found. Each endpoint is hashed with SHA-256 over a versioned,
     * newline-joined protocol, lowercase host and port, then cut to 16 hex characters; duplicates
     * are dropped in first-seen order.
     */
    fun parseSubscription(link: String, body: String?): ArrayList<String> {
        val endpoints = mutableListOf<Endpoint>()
        // Null bodies, bodies over 4 MiB of UTF-8 and text that is not JSON all lead straight to
        // the link fallback.
        if (body != null && body.toByteArray(Charsets.UTF_8).size <= 4 * 1024 * 1024) {
            val json = runCatching { JSONTokener(body).nextValue() }.getOrNull()
            val configs = when (json) {
                is JSONArray -> (0 until json.length()).map { json.opt(it) }
                is JSONObject -> listOf(json)
                else -> null
            }
            configs?.forEach { config ->
                val outbounds = (config as? JSONObject)?.opt("outbounds") as? JSONArray ?: return@forEach
                (0 until outbounds.length()).forEach { index ->
                    val outbound = outbounds.opt(index) as? JSONObject ?: return@forEach
                    // Outbound protocol names map to link scheme names, with hysteria merged into
                    // hysteria2; any other protocol skips the outbound.
                    val protocol = when (outbound.opt("protocol") as? String) {
                        "shadowsocks" -> "ss"
                        "trojan" -> "trojan"
                        "hysteria2", "hysteria" -> "hysteria2"
                        "vless" -> "vless"
                        "vmess" -> "vmess"
                        else -> return@forEach
                    }
                    val settings = outbound.opt("settings") as? JSONObject ?: return@forEach
                    // Servers can be listed under vnext, under servers, or inline when settings
                    // carries its own address; all three forms are collected.
                    val targets = buildList<Any?> {
                        (settings.opt("vnext") as? JSONArray)?.let { array ->
                            (0 until array.length()).forEach { add(array.opt(it)) }
                        }
                        (settings.opt("servers") as? JSONArray)?.let { array ->
                            (0 until array.length()).forEach { add(array.opt(it)) }
                        }
                        if (settings.has("address")) add(settings)
                    }
                    targets.forEach { target ->
                        val obj = target as? JSONObject ?: return@forEach
                        // A numeric port counts only when it is integral, so 443.0 gives "443" and
                        // 443.5 gives an empty string that fails isValidPort.
                        val port = when (val value = obj.opt("port")) {
                            is Number -> if (value.toDouble() == Math.rint(value.toDouble())) value.toDouble().toLong().toString() else ""
                            is String -> value.trim()
                            else -> ""
                        }
                        val host = (obj.opt("address") as? String)?.trim()?.stripBrackets()?.let { normalizeHost(it) }
                            ?: return@forEach
                        if (!port.isValidPort()) return@forEach
                        endpoints += Endpoint(protocol, host, port)
                    }
                }
            }
        }
        return endpoints.ifEmpty { listOfNotNull(parseEndpoint(link)) }
            .map { endpoint ->
                sha256("dodo-net/v1\n${endpoint.protocolName}\n${endpoint.host.lowercase(Locale.ROOT)}\n${endpoint.port}")
                    .joinToString("") { "%02x".format(it.toInt() and 255) }.take(16)
            }
            .distinct()
            .toCollection(ArrayList())
    }

    /**
     * Lowercases a host and validates it, returning the lowered form or null; input without ':'
     * that is made only of digits and dots must pass as IPv4.
     */
    fun normalizeHost(raw: String): String? {
        val lowered = raw.lowercase(Locale.ROOT)
        if (lowered.isEmpty() || lowered.length > 253) return null
        if (':' !in lowered) {
            if (lowered.all { it == '.' || it in '0'..'9' }) return lowered.takeIf { isIpv4Address(it) }
            return lowered.takeIf { ".." !in it && EMPTY_PATTERN.matches(it) }
        }
        // The 45-character cap fits the longest IPv6 text: six full groups followed by a full IPv4
        // tail.
        if (lowered.isEmpty() || lowered.length > 45) return null
        var host = lowered
        // An embedded IPv4 tail (e.g. ::ffff:1.2.3.4) is validated and replaced by two groups
        val mappedIndex = host.lastIndexOf(':')
        if (mappedIndex >= 0 && '.' in host.substring(mappedIndex + 1)) {
            if (!isIpv4Address(host.substring(mappedIndex + 1))) return null
            host = host.substring(0, mappedIndex + 1) + "0:0"
        }
        // Only one '::' is allowed, and it stands for at least one zero group. A compressed
        // address may therefore list at most seven explicit groups, and an uncompressed one
        // exactly eight.
        val compression = Regex("::").findAll(host).count()
        if (compression > 1) return null
        val groups = if (compression == 1) {
            val sides = host.split("::", limit = 2)
            val left = if (sides[0].isEmpty()) emptyList() else sides[0].split(':')
            val right = if (sides[1].isEmpty()) emptyList() else sides[1].split(':')
            left + right
        } else {
            host.split(':')
        }
        if (groups.any { !isHexGroup(it) }) return null
        if (compression == 1 && groups.size > 7) return null
        if (compression == 0 && groups.size != 8) return null
        // The lowered input is returned with its IPv4 tail intact, not the rewritten working copy.
        return lowered
    }

    fun sha256(value: String): ByteArray = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))

    fun parseEndpoint(raw: String): Endpoint? {
        val link = raw.trim()
        var separator = link.indexOf("://")
        if (separator < 0) return null
        val protocol = link.substring(0, separator).lowercase(Locale.ROOT)
        if (protocol !in setOf("vless", "vmess", "trojan", "ss", "hysteria2", "")) return null
        val noFragment = link.indexOf('#').let { if (it >= 0) link.substring(0, it) else link }
        if (noFragment.length < separator + 3) return null
        var authority = noFragment.substring(separator + 3)
        val pathStart = authority.indexOfFirst { it == '/' || it == '?' }
        if (pathStart >= 0) authority = authority.substring(0, pathStart)

        // vmess links carry base64 JSON whose add and port fields give the endpoint. A port is
        // printed without a fraction only when it is integral and below 1e15; other values such as
        // 443.5 keep their text form and fail isValidPort.
        if (protocol == "vmess") {
            val decoded = decodeBase64Url(authority) ?: return null
            val config = runCatching { JSONTokener(decoded).nextValue() }.getOrNull() as? JSONObject ?: return null
            val port = when (val value = config.opt("port")) {
                is Number -> if (value.toDouble() == Math.rint(value.toDouble()) && abs(value.toDouble()) < 1e15) {
                    value.toDouble().toLong().toString()
                } else {
                    value.toString()
                }
                is String -> value.trim()
                else -> ""
            }
            val host = (config.opt("add") as? String)?.trim()?.stripBrackets()?.let { normalizeHost(it) } ?: return null
            return if (port.isValidPort()) Endpoint("vmess", host, port) else null
        }

        // Shadowsocks links without '@' carry the whole userinfo@host:port part base64-encoded
        if (protocol == "ss" && '@' !in authority) {
            // The decoded text needs a non-empty part before its last '@'; the port after the host
            // is required and taken exactly as written.
            val decoded = decodeBase64Url(authority) ?: return null
            separator = decoded.lastIndexOf('@')
            if (separator <= 0) return null
            return parseHostPort(decoded.substring(separator + 1), null, allowPortSeparators = false)
                ?.let { Endpoint("ss", it.first, it.second) }
        }

        // hysteria2 links and links with an empty scheme default to port 443, may omit userinfo,
        // accept port lists or ranges, and are all reported as hysteria2. Every other scheme needs
        // an '@'.
        val defaultPort = protocol == "hysteria2" || protocol == ""
        separator = authority.lastIndexOf('@')
        if (separator < 0 && !defaultPort) return null
        return parseHostPort(
            value = if (separator >= 0) authority.substring(separator + 1) else authority,
            defaultPort = "443".takeIf { defaultPort },
            allowPortSeparators = defaultPort,
        )?.let { Endpoint(if (defaultPort) "hysteria2" else protocol, it.first, it.second) }
    }

    /**
     * Removes one pair of surrounding brackets, so "[::1]" becomes "::1"; other strings pass
     * through unchanged.
     */
    fun String.stripBrackets(): String =
        if (startsWith("[") && endsWith("]") && length >= 2) substring(1, length - 1) else this

    /**
     * A port has one to five digits, no leading zero and a value of at most 65535, so "0", "0443"
     * and "65536" all fail.
     */
    fun String.isValidPort(): Boolean = length in 1..5 && this[0] != '0' &&
        all { it in '0'..'9' } && toInt() <= 65535

}
