/*
 * Filters provider-supplied settings against one whitelist, made of fixed keys plus
 * NetworkHeaderSettings names, that gates both map extras and headers. parseHeaders lowercases
 * names and lets the dodoapp- prefixed form win over the plain one. It decodes base64: values for
 * text keys and drops empty, overlong or control-character values through hasControlChars. The
 * other helpers check URLs, hex colors and flag strings on their own.
 */
package app.subscription

import app.network.NetworkHeaderSettings
import java.net.URI
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.Locale

object ProviderUtils {

	/**
	 * Only these display-text keys may carry a base64: encoded value in parseHeaders.
	 */
	val subInfoKeys = setOf(
		"sub-info-text", "sub-info-button-text",
		"expiry-banner-text", "expiry-banner-button-text",
		"assistant-text", "assistant-button-text",
	)

	val allowedKeys = subInfoKeys + setOf(
		"sub-expire", "sub-expire-button-link", "sub-info-color",
		"sub-info-button-link", "notification-subs-expire",
		"expiry-banner-button-url", "expiry-banner-url",
		"expiry-banner-bg-color", "expiry-banner-button-color",
		"expiry-banner-text-color", "expiry-banner-button-text-color",
		"change-user-agent", "routing-enable",
		"subscription-refill-date", "ping-type", "check-url-via-proxy",
		"proxy-ping-timeout", "subscription-ping-onopen-enabled",
		"subscriptions-sort-type", "sort-order",
		"subscription-autoconnect", "subscription-autoconnect-type",
		"hide-url", "ping-result", "show-settings",
		"assistant-button-link",
	) + NetworkHeaderSettings.networkHeaderNames

	/**
	 * Returns the trimmed URL only when URI parses it and its lowercased scheme is one of the five
	 * listed; blank, unparsable or schemeless input yields null.
	 */
	fun validateUrl(input: String?): String? {
		val url = input?.trim()?.takeIf { it.isNotEmpty() } ?: return null
		return try {
			val uri = URI(url)
			val scheme = uri.scheme?.lowercase()
			if (scheme in listOf("https", "http", "tg", "dodoapp", "dodo")) url
			else null
		} catch (_: Exception) {
			null
		}
	}

	fun normalizeHexColor(raw: String?): String? {
		var color = raw?.trim() ?: return null
		if (color.startsWith("#")) color = color.substring(1)
		// Only 6 or 8 hex digits pass, so " ff00aa" becomes "#FF00AA" and "#abc" yields null.
		if (color.length != 6 && color.length != 8) return null
		for (ch in color) {
			if (ch !in '0'..'9' && ch !in 'a'..'f' && ch !in 'A'..'F') return null
		}
		color = color.uppercase()
		return "#$color"
	}

	/**
	 * These two checks are not complements: "no" matches neither, and isTrueValue returns false
	 * for null.
	 */
	fun isFalseValue(value: String) = value.lowercase() in listOf("0", "false", "off")

	fun isTrueValue(value: String?) = value?.lowercase() in listOf("1", "true", "yes")

	fun parsePingResult(directives: Map<String, String>): Boolean? {
		return when (directives["ping-result"]?.lowercase()) {
			"icon" -> true
			"time" -> false
			else -> null
		}
	}

	/**
	 * Keeps only String-to-String entries with a whitelisted key and a value of at most 500 chars;
	 * input that is neither a Map nor a JSONObject yields an empty map.
	 */
	fun toAllowedMap(extra: Any?): Map<String, String> {
		val raw: Map<Any?, Any?> = when (extra) {
			is Map<*, *> -> extra.entries.associate { it.key to it.value }
			is org.json.JSONObject -> {
				val out = mutableMapOf<Any?, Any?>()
				for (key in extra.keys()) out[key] = extra.opt(key)
				out
			}
			else -> return emptyMap()
		}
		val result = mutableMapOf<String, String>()
		for ((key, value) in raw) {
			if (key !is String || value !is String) continue
			if (key !in allowedKeys) continue
			if (value.length > 500) continue
			result[key] = value
		}
		return result
	}

	// Заголовки с префиксом имеют приоритет над заголовками без него.
	fun parseHeaders(headers: Map<String, String>): LinkedHashMap<String, String> {
		val result = LinkedHashMap<String, String>()
		val priority = HashSet<String>()
		for ((rawKey, rawValue) in headers) {
			var key = rawKey.trim().lowercase(Locale.ROOT)
			val prefixed = key.startsWith("dodoapp-")
			// Drops the 8-character "dodoapp-" prefix, so "DodoApp-Sort-Order" becomes
			// "sort-order".
			if (prefixed) key = key.substring(8)
			if (key !in allowedKeys) continue
			// After a prefixed header sets a key, later plain headers for it are skipped, but a
			// plain header seen first is still overwritten by a later prefixed one.
			if (!prefixed && key in priority) continue

			var value = rawValue.trim()
			if (key in subInfoKeys && value.lowercase().startsWith("base64:")) {
				var b64 = value.substring(7).trim()
				// URL-safe input is mapped back to standard base64, then padded to a multiple of
				// four, e.g. length 10 gets (4 - 2) % 4 = 2 '=' signs.
				b64 = b64.replace('-', '+').replace('_', '/')
				b64 += "=".repeat((4 - b64.length % 4) % 4)
				val decoded = try {
					Base64.getDecoder().decode(b64)
				} catch (_: IllegalArgumentException) {
					null
				}
				val text = decoded?.let {
					try {
						Charsets.UTF_8.newDecoder()
							.onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT)
							.decode(java.nio.ByteBuffer.wrap(it))
							.toString()
					} catch (_: CharacterCodingException) {
						null
					}
				}
				// Bad base64 or invalid UTF-8 drops the header instead of keeping the raw text.
				if (text == null) continue
				value = text.trim()
			}

			val limit = if (key == "change-user-agent") 256 else 500
			if (value.isEmpty()) continue
			// Counts code points, so a surrogate pair counts once toward the 256 or 500 limit.
			if (value.codePointCount(0, value.length) > limit) continue
			if (hasControlChars(value, allowNewlines = true)) continue
			if (key == "change-user-agent") {
				var okAscii = true
				for (ch in value) {
					if (ch < ' ' || ch.code >= 0x7F) {
						okAscii = false
						break
					}
				}
				if (!okAscii) continue
			}

			result[key] = value
			if (prefixed) priority += key
		}
		return result
	}

	// Ищет управляющие и форматирующие символы; перевод строки можно разрешить.
	fun hasControlChars(text: String, allowNewlines: Boolean): Boolean {
		var i = 0
		while (i < text.length) {
			val point = text.codePointAt(i)
			i += Character.charCount(point)
			// Only LF is exempt; CR, tab and other control or format code points still return
			// true.
			if (allowNewlines && point == 0x0A) continue
			val type = Character.getType(point)
			if (type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt()) return true
		}
		return false
	}
}
