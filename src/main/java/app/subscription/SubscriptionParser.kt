/*
 * Extracts subscription metadata from an HTTP response's headers and body: title, announcement,
 * logo, support and web page links, routing rule, autorouting URL, update interval, and traffic
 * and expiry figures. mergeResults gathers candidate SubscriptionInfo values from several sources
 * and merges them so that earlier sources win. The sources are headers, "key: value" body lines,
 * the body after base64 decoding, JSON objects and link lines. Each source is first reduced to a
 * string map with header-style keys and then passed through parseProfile. parseProfile decodes
 * every field with decodeTextField, caps its length and validates URLs. The helpers keep no state;
 * they share only the immutable limits and regexes declared at the end of the object.
 */
package app.subscription

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.time.LocalDate
import app.json.JsonParser
import app.routing.UriUtil
import util.UrlParser

object SubscriptionParser {

    /**
     * The order of variants sets priority: headers, plain body lines, decoded body lines, JSON
     * from the body, JSON from the decoded body, links from the body, then links from the decoded
     * body. A body longer than MAX_BODY_CHARS adds nothing, so only headers count.
     */
    fun mergeResults(body: String, headers: Map<String, String>): SubscriptionInfo {
        val variants = buildList {
            add(parseProfile(headers))
            if (body.length <= MAX_BODY_CHARS) {
                add(parseProfile(parseKeyValueLines(body, knownKeySet.value)))
                // Decoded once and reused by three sources; it is null when the body is not valid
                // base64 of UTF-8 text.
                val decoded = decodeBase64Utf8(body)
                decoded?.also { add(parseProfile(parseKeyValueLines(it, knownKeySet.value))) }
                addAll(parseConfigEntries(body))
                decoded?.also { addAll(parseConfigEntries(it)) }
                add(fromLinks(body))
                decoded?.also { add(fromLinks(it)) }
            }
        }

        var title: String? = null
        var announce: String? = null
        var logo: String? = null
        var support: String? = null
        var webPage: String? = null
        var routing: String? = null
        var autorouting: String? = null
        var headerInterval: Int? = null
        var disabled = false
        val user = LinkedHashMap<String, String>()

        for (variant in variants) {
            // Disabling is sticky: if any single variant turned routing off, the result ends up
            // with HAPP_ROUTING_OFF.
            disabled = disabled || variant.routingDisabled
            title = title ?: variant.title
            announce = announce ?: variant.announce
            logo = logo ?: variant.logoUrl
            support = support ?: variant.supportUrl
            webPage = webPage ?: variant.profileWebPageUrl
            val variantRouting = variant.routingRule
            // The first non-null routing is kept, but a value with a scheme prefix is replaced by
            // a later one without a prefix. Example: headers give a prefixed link and the body
            // gives an unprefixed one, so the body's value wins, and after that no later variant
            // replaces it.
            if ((UriUtil.hasSchemePrefix(routing) && variantRouting != null && !UriUtil.hasSchemePrefix(variantRouting)) || routing == null) {
                routing = variantRouting
            }
            autorouting = autorouting ?: variant.autorouting
            headerInterval = headerInterval ?: variant.updateIntervalHours
            // traffic values are taken as a group from the first variant that has them
            val hasUsed = "traffic_used" in user
            // Both flags are read before this variant's entries are copied, so a variant can fill
            // traffic_used and its own upload and download together. Once an earlier variant has
            // set traffic_used, a later variant's upload, download and traffic_used are all
            // skipped.
            val hasLimit = "traffic_limit" in user
            for ((key, value) in variant.userInfo) {
                if (key in listOf("upload", "download", "traffic_used") && hasUsed) continue
                if (key in listOf("total", "traffic_limit") && hasLimit) continue
                user.putIfAbsent(key, value)
            }
        }

        // Clearing autorouting as well keeps a disabled profile from turning routing back on
        // through an autorouting URL.
        if (disabled) {
            routing = HAPP_ROUTING_OFF
            autorouting = null
        }
        return SubscriptionInfo(
            title = title,
            announce = announce,
            logoUrl = logo,
            supportUrl = support,
            profileWebPageUrl = webPage,
            routingRule = routing,
            autorouting = autorouting,
            updateIntervalHours = headerInterval,
            userInfo = user,
            routingDisabled = disabled,
        )
    }

    /**
     * Keys are trimmed and lowercased so "Profile-Title " and "profile-title" meet. Sorting is
     * stable, so when two raw keys normalise to the same name, the one met first in the source
     * map's order is kept by putIfAbsent.
     */
    fun parseProfile(source: Map<String, String>): SubscriptionInfo {
        val values = LinkedHashMap<String, String>()
        for (key in source.keys.sortedBy { it.trimJsonWhitespace().lowercase() }) {
            values.putIfAbsent(key.trimJsonWhitespace().lowercase(), source[key]!!)
        }

        // The interval must be all digits here. It is then kept only within 1..168 and converted
        // to Int when the result is built.
        val headerInterval = decodeTextField(values["profile-update-interval"])
            ?.takeIf { it.matches(digitsPattern) }
            ?.parseLongLiteral()
        // "off" in any letter case marks routing as disabled and leaves routingRule null. Any
        // other text is capped at HAPP_ROUTING_LIMIT code points.
        val rawRouting = decodeTextField(values["routing"])?.trimToCodePoints(HAPP_ROUTING_LIMIT)
        val disabled = rawRouting?.lowercase() == "off"
        // profile-title is tried before subscription-name, and each is capped at TITLE_LIMIT. If
        // neither yields text, the filename from content-disposition is used.
        val title = listOf("profile-title", "subscription-name")
            .firstNotNullOfOrNull { decodeTextField(values[it])?.trimToCodePoints(TITLE_LIMIT) }
            ?: parseContentDispositionTitle(values["content-disposition"])

        var announce = decodeTextField(values["announce"])
        // When the raw value had no base64: prefix and the text is at least 8 chars long, base64
        // decoding is still attempted and the text is kept if decoding fails. A plain text of 8 or
        // more chars that uses only the base64 alphabet and decodes to valid UTF-8 is therefore
        // replaced by its decoding.
        if (announce != null && !values["announce"]!!.trimJsonWhitespace().unquote().lowercase().startsWith("base64:") && announce.length >= 8) {
            announce = decodeBase64Utf8(announce) ?: announce
        }
        // Capped after decoding, so the limit applies to the text that is shown, not to its
        // encoded form.
        announce = announce?.trimToCodePoints(ANNOUNCE_LIMIT)

        // routingDisabled is also set when routing-enable is present with a value other than
        // "true" or "1" in any case, for example "false" or "no". Each URL field takes the first
        // valid value from its list of aliases.
        return SubscriptionInfo(
            title = title,
            announce = announce,
            logoUrl = firstMappedValue(values, logoKeys, ::validHttpsUrl),
            supportUrl = firstMappedValue(values, supportKeys, ::normalizeSupportLink),
            profileWebPageUrl = firstMappedValue(values, webPageKeys, ::normalizeSupportLink),
            routingRule = rawRouting.takeUnless { disabled },
            autorouting = decodeTextField(values["autorouting"])?.let {
                // A value shaped like an autorouting link has its inner URL extracted. Any other
                // value must itself be an https URL.
                if (it.matches(autoroutingPattern)) fromAutoroutingLink(it) else validHttpsUrl(it)
            },
            updateIntervalHours = headerInterval?.takeIf { it in 1..168 }?.toInt(),
            userInfo = decodeTextField(values["subscription-userinfo"])?.let { parseUserInfo(it).normalizeUserInfo() } ?: emptyMap(),
            routingDisabled = disabled || decodeTextField(values["routing-enable"])?.let { it.lowercase() !in setOf("true", "1") } == true,
        )
    }

    /**
     * Keys are tried in list order, and a key whose value fails the transform falls through to the
     * next alias. Missing keys pass null, and both transforms used here return null for null.
     */
    fun firstMappedValue(values: Map<String, String>, keys: List<String>, transform: (String?) -> String?): String? {
        for (key in keys) {
            val mapped = transform(values[key])
            if (mapped != null) return mapped
        }
        return null
    }

    fun parseKeyValueLines(text: String, knownKeys: Set<String>): LinkedHashMap<String, String> {
        val result = LinkedHashMap<String, String>()
        for (rawLine in text.splitLines().take(MAX_LINES)) {
            val line = rawLine.trimJsonWhitespace()
            val content = when {
                line.startsWith("#") -> line.substring(1).trimLeadingBlanks()
                line.startsWith("//") -> line.substring(2).trimLeadingBlanks()
                else -> line
            }
            val separator = content.indexOf(':')
            // Skips lines with no colon and lines whose colon is the first character, which would
            // give an empty key.
            if (separator <= 0) continue
            val key = content.substring(0, separator).trimJsonWhitespace().lowercase()
            val value = content.substring(separator + 1).trimJsonWhitespace()
            if (key in knownKeys && value.isNotEmpty()) result.putIfAbsent(key, value)
        }
        return result
    }

    /**
     * Scans every line that contains "://", with no line cap. A line counts as a routing candidate
     * only if its normalised form fully matches UriUtil.routingLinkPattern. Routing uses the
     * same prefix preference as mergeResults. Autorouting is the first line that yields a valid
     * https target.
     */
    fun fromLinks(text: String): SubscriptionInfo {
        var routing: String? = null
        var autorouting: String? = null
        for (line in text.splitLines()) {
            if ("://" !in line) continue
            val candidate = UriUtil.normalizeRoutingLink(line)
                .takeIf { UriUtil.routingLinkPattern.matchEntire(it) != null }
            if (candidate != null && (UriUtil.hasSchemePrefix(routing) && !UriUtil.hasSchemePrefix(candidate) || routing == null)) {
                routing = candidate
            }
            if (autorouting == null) autorouting = fromAutoroutingLink(line.trimJsonWhitespace())
        }
        return SubscriptionInfo(routingRule = routing, autorouting = autorouting)
    }

    /**
     * The whole text must be one JSON value, and an InvalidInputException yields an empty list.
     * Only an object root is used. Each container yields one SubscriptionInfo in the order that
     * addNestedMaps lists them, so nested headers, metadata and subscription maps outrank the
     * root, and the root outranks response.
     */
    fun parseConfigEntries(text: String): List<SubscriptionInfo> {
        val root = try {
            val parser = JsonParser(text, 2)
            parser.skipWhitespace()
            val value = parser.parseValue(0)
            parser.skipWhitespace()
            if (parser.position != text.length) JsonParser.failTrailingInput()
            value
        } catch (_: InvalidInputException) {
            return emptyList()
        }
        val rootMap = root as? Map<*, *> ?: return emptyList()
        val containers = buildList<Map<*, *>> {
            addNestedMaps(rootMap)
            (rootMap["response"] as? Map<*, *>)?.also { addNestedMaps(it) }
        }
        val results = mutableListOf<SubscriptionInfo>()
        for (container in containers) {
            val simple = LinkedHashMap<String, String>()
            // Keys are lowercased and stripped of anything outside a-z0-9, so "profile_title",
            // "profileTitle" and "Profile-Title" all map to profile-title. When aliases collide,
            // the first raw key in sorted order wins. Example: "supportUrl" comes before
            // "telegram", so it becomes support-url.
            for (key in container.keys.filterIsInstance<String>().sorted()) {
                val value = container[key].asStringValue() ?: continue
                val mappedKey = key.lowercase().replace(Regex("[^a-z0-9]"), "")
                val outputKey = when (mappedKey) {
                    "profiletitle" -> "profile-title"
                    "subscriptionname" -> "subscription-name"
                    "announce", "announcement" -> "announce"
                    "routing" -> "routing"
                    "autorouting", "autoroutingurl" -> "autorouting"
                    "profileupdateinterval" -> "profile-update-interval"
                    "subscriptionuserinfo" -> "subscription-userinfo"
                    "routingenable" -> "routing-enable"
                    "dodoprofilelogo", "xdodoproviderlogourl", "xdodologourl", "profilelogourl" -> "profile-logo-url"
                    "supporttelegram", "supportlink", "telegram", "telegramsupporturl", "supporturl", "contacturl",
                    "telegramsupport", "helpurl", "supporttelegramurl", "telegramurl" -> "support-url"
                    "webpageurl", "boturl", "profileurl", "cabineturl", "homepage", "profilewebpageurl", "portalurl",
                    "website", "websiteurl", "telegramboturl", "telegrambot" -> "profile-web-page-url"
                    "contentdisposition" -> "content-disposition"
                    else -> null
                }
                if (outputKey != null) simple.putIfAbsent(outputKey, value)
            }
            results += parseProfile(simple)
        }
        // User objects at the root and under response each become a separate variant that carries
        // only userInfo.
        listOf(rootMap["user"], (rootMap["response"] as? Map<*, *>)?.get("user"))
            .mapNotNull { it as? Map<*, *> }
            .forEach { user ->
                val stringUser = user.entries.mapNotNull { (key, value) ->
                    (key as? String)?.to(value.asStringValue() ?: return@mapNotNull null)
                }.toMap(LinkedHashMap())
                results += SubscriptionInfo(userInfo = stringUser.normalizeUserInfo())
            }
        return results
    }

    /**
     * Splits the header on semicolons that are outside double quotes. Quote characters stay in the
     * part and are removed later by unquote, while a backslash inside quotes is dropped and the
     * next character is kept. Example: attachment; filename="a;b.txt" gives the parts "attachment"
     * and filename="a;b.txt", so the plain name is a;b.txt.
     */
    fun parseContentDispositionTitle(value: String?): String? {
        if (value == null || value.length > MAX_HEADER_CHARS) return null
        val parts = mutableListOf<String>()
        var current = StringBuilder()
        var quoted = false
        var escaped = false
        var index = 0
        while (index < value.length) {
            // Works by code point so that a surrogate pair is appended whole; char is therefore a
            // String.
            val char = value.codePointAt(index).let { codePoint ->
                String(Character.toChars(codePoint)).also { index += Character.charCount(codePoint) }
            }
            when {
                escaped -> {
                    current.append(char)
                    escaped = false
                }
                char == "\\" && quoted -> escaped = true
                char == "\"" -> {
                    quoted = !quoted
                    current.append(char)
                }
                char == ";" && !quoted -> {
                    parts += current.toString()
                    current = StringBuilder()
                }
                else -> current.append(char)
            }
        }
        // An unclosed quote or a trailing escape makes the whole header unusable.
        if (quoted || escaped) return null
        parts += current.toString()

        var plainName: String? = null
        var encodedName: String? = null
        // The first part is the disposition type, not a parameter.
        for (part in parts.drop(1)) {
            val separator = part.indexOf('=')
            if (separator <= 0) continue
            val parameterName = part.substring(0, separator).trimJsonWhitespace().lowercase()
            val parameterValue = part.substring(separator + 1).trimJsonWhitespace().unquote()
            // Goes through decodeTextField, so a base64: prefix also works in a plain filename.
            if (parameterName == "filename" && plainName == null) plainName = decodeTextField(parameterValue)
            if (parameterName == "filename*") {
                // Group 1 is the charset and group 2 the encoded text after the second apostrophe.
                // For "UTF-8''Name%20One", the charset UTF-8 is accepted and "Name%20One" is
                // passed to UrlCodec.decodeComponent.
                val match = extendedValuePattern.matchEntire(parameterValue)
                if (match != null && match.groupValues[1].lowercase() in listOf("utf-8", "us-ascii") && encodedName == null) {
                    encodedName = try {
                        UrlCodec.decodeComponent(match.groupValues[2])
                    } catch (_: IllegalArgumentException) {
                        null
                    }
                }
            }
        }
        // The filename* value is preferred over filename. A candidate is rejected if it is longer
        // than DISPOSITION_LIMIT or contains a slash, a backslash or a control char. The survivor
        // is capped at TITLE_LIMIT.
        return listOf(encodedName, plainName)
            .firstNotNullOfOrNull { candidate ->
                candidate?.takeIf {
                    it.length <= DISPOSITION_LIMIT && '/' !in it && '\\' !in it && !controlCharsPattern.containsMatchIn(it)
                }?.trimToCodePoints(TITLE_LIMIT)
            }
    }

    /**
     * Keys are lowercased and stripped of non-alphanumerics, the first raw key in sorted order
     * wins, and empty values are dropped. The output uses the fixed names expiresAt, traffic_used,
     * upload, download, traffic_limit, total and username. Counters must be digit strings no
     * larger than Long.MAX_VALUE.
     */
    fun Map<String, String>.normalizeUserInfo(): LinkedHashMap<String, String> {
        val values = LinkedHashMap<String, String>()
        for (key in keys.sorted()) {
            val value = this[key]!!.trimJsonWhitespace()
            if (value.isNotEmpty()) {
                values.putIfAbsent(key.lowercase().replace(Regex("[^a-z0-9]"), ""), value)
            }
        }
        val result = LinkedHashMap<String, String>()
        expiryKeys.firstNotNullOfOrNull { normalizeExpiry(values[it]) }
            ?.also { result["expiresAt"] = it }
        val upload = values.findNumber("upload", "trafficupload", "up", "u")
        val download = values.findNumber("download", "trafficdownload", "down", "d")
        val used = values.findNumber("trafficused", "trafficusedbytes", "used")
        val total = values.findNumber("total", "trafficlimit", "trafficlimitbytes", "traffictotal", "limit")
        used?.also { result["traffic_used"] = it }
        upload?.also { result["upload"] = it }
        download?.also { result["download"] = it }
        // Upload and download are summed in BigInteger. Example: upload 100 and download 50 with
        // no used value give traffic_used "150". If used is "200", the values disagree, so upload
        // and download are removed and 200 stays. A sum above Long.MAX_VALUE also removes both.
        if (upload != null || download != null) {
            val sum = (upload ?: "0").toBigInteger() + (download ?: "0").toBigInteger()
            if (sum <= maxLongValue && (used == null || sum.toString() == used)) {
                result.putIfAbsent("traffic_used", sum.toString())
            } else {
                result.remove("upload")
                result.remove("download")
            }
        }
        // The limit is written under both names that mergeResults treats as one group.
        total?.also {
            result["traffic_limit"] = it
            result["total"] = it
        }
        // Taken from the first present key among username, user and shortuuid, with no format
        // check.
        values.findLiteral("username", "user", "shortuuid")?.also { result["username"] = it }
        return result
    }

    /**
     * For numeric values, the original text is returned unchanged when it is in range, and zero is
     * returned as "0". Example: 1700000000 is read as seconds and kept; 1700000000000 becomes
     * 1.7e9 after division and is also kept. Negative or non-finite numbers give null.
     */
    fun normalizeExpiry(value: String?): String? {
        val text = value?.takeIf { it.isNotEmpty() && it.length <= 128 } ?: return null
        text.parseNumber()?.also { number ->
            // values from 1e10 up are read as milliseconds; the bound is 10000-01-01T00:00:00Z in seconds
            return if (!number.isFinite() || number < 0) null
            else if (number == 0.0) "0"
            else if ((if (number < 1E10) number else number / 1000) < 2.534023008E11) text
            else null
        }
        // Text that is not a number must match datePattern.
        val match = datePattern.matchEntire(text) ?: return null
        val (yearText, monthText, dayText, hourText, minuteText, secondText) = match.destructured
        if (yearText.toInt() !in 1..9999) return null
        // Validates the calendar date by adding months and days to January 1 and comparing the
        // result. "2023-02-30" lands on March 2, so it fails; month 13 rolls into the next year
        // and month 00 into the previous one, so both fail too.
        val valid = LocalDate.of(yearText.toInt(), 1, 1)
            .plusMonths(monthText.toLong() - 1)
            .plusDays(dayText.toLong() - 1)
            .let { it.year == yearText.toInt() && it.monthValue == monthText.toInt() && it.dayOfMonth == dayText.toInt() }
        if (!valid) return null
        // Minutes are always present when an hour is, since datePattern requires them; seconds are
        // optional and count as 0 when absent.
        if (hourText.isNotEmpty() && (hourText.toInt() > 23 || minuteText.toInt() > 59 || secondText.ifEmpty { "0" }.toInt() > 59)) return null
        // The text must also be accepted by DateTimeUtil.parseIsoDateTime, and it is returned as
        // given.
        return text.takeIf { DateTimeUtil.parseIsoDateTime(it) != null }
    }

    fun fromAutoroutingLink(value: String): String? {
        val match = autoroutingPattern.matchEntire(value) ?: return null
        var pathValue = match.groupValues[1]
        if (!pathValue.lowercase().startsWith("https://")) {
            pathValue = try {
                UrlCodec.percentDecode(pathValue, false)
            } catch (_: IllegalArgumentException) {
                return null
            }
        }
        return validHttpsUrl(pathValue)
    }

    /**
     * Parses "key=value" pairs separated by semicolons, keeping the keys' case and the first
     * occurrence of each. Pairs with an empty key or value are skipped.
     */
    fun parseUserInfo(value: String): LinkedHashMap<String, String> {
        val result = LinkedHashMap<String, String>()
        for (item in value.split(';')) {
            val separator = item.indexOf('=')
            if (separator <= 0) continue
            val key = item.substring(0, separator).trimJsonWhitespace()
            val entryValue = item.substring(separator + 1).trimJsonWhitespace()
            if (key.isNotEmpty() && entryValue.isNotEmpty()) result.putIfAbsent(key, entryValue)
        }
        return result
    }

    fun normalizeSupportLink(value: String?): String? {
        var text = decodeTextField(value)?.takeIf { it.length <= URL_CHARS && !controlOrSpacePattern.containsMatchIn(it) } ?: return null
        if (text.startsWith("@") && text.length > 1) text = "https://t.me/${text.substring(1)}"
        text.toUrlOrNull()?.takeIf { it.isHttpScheme() && it.host.isNotEmpty() && it.userInfo.isEmpty() }?.also { return text }
        if (text.startsWith("t.me/") || text.matches(repoPattern) || text.contains(domainPattern)) {
            val url = "https://$text".toUrlOrNull()
            if (url?.host?.isNotEmpty() == true && url.userInfo.isEmpty()) return "https://$text"
        }
        return null
    }

    /**
     * Returns null when the value is over FIELD_LIMIT or empty after trimming and unquoting. A
     * base64: prefix in any letter case makes the rest be decoded, and a failed decode gives null,
     * not the raw text.
     */
    fun decodeTextField(value: String?): String? {
        if (value == null || value.length > FIELD_LIMIT) return null
        val text = value.trimJsonWhitespace().unquote()
        if (text.isEmpty()) return null
        return if (text.lowercase().startsWith("base64:")) {
            decodeBase64Utf8(text.substring(7).trimJsonWhitespace())
        } else {
            text
        }
    }

    /**
     * All listed whitespace is removed first, so line-wrapped base64 is accepted. The strict UTF-8
     * decoder reports bad bytes instead of inserting replacement chars, which turns invalid text
     * into null.
     */
    fun decodeBase64Utf8(value: String): String? {
        if (value.length > BASE64_LIMIT) return null
        val compact = value.replace(whitespacePattern, "")
        if (compact.isEmpty() || !compact.matches(base64Pattern)) return null
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(compact.decodeBase64()))
                .toString()
        } catch (_: CharacterCodingException) {
            null
        } catch (_: InvalidInputException) {
            null
        }
    }

    /**
     * Accepts only https URLs with a non-empty host and no user info. The value is re-serialised
     * by UrlParser with its fragment removed.
     */
    fun validHttpsUrl(value: String?): String? {
        if (value == null || value.length > URL_CHARS || controlOrSpacePattern.containsMatchIn(value)) return null
        val url = UrlParser.parse(value) ?: return null
        if (url.scheme != "https" || url.host.isEmpty() || url.userInfo.isNotEmpty()) return null
        return url.withoutFragment().toString()
    }

    /**
     * Nested maps are added before the source itself so that their values take priority in the
     * merge order.
     */
    fun MutableList<Map<*, *>>.addNestedMaps(source: Map<*, *>) {
        for (key in listOf("headers", "metadata", "subscription")) {
            val nested = source[key]
            if (nested is Map<*, *>) add(nested)
        }
        add(source)
    }

    /**
     * Accepts only digit strings of at most 19 chars that are no larger than Long.MAX_VALUE. Going
     * through BigInteger drops leading zeros, so "007" gives "7".
     */
    fun Map<String, String>.findNumber(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        this[key]?.takeIf { it.length <= 19 && it.matches(digitsPattern) }
            ?.let { BigInteger(it) }
            ?.takeIf { it <= maxLongValue }
            ?.toString()
    }

    fun Map<String, String>.findLiteral(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        this[key]
    }

    /**
     * Strings up to FIELD_LIMIT pass through, and Long and Double numbers are converted with
     * toDisplayString. Any other JSON type gives null.
     */
    fun Any?.asStringValue(): String? = when (this) {
        is String -> takeIf { it.length <= FIELD_LIMIT }
        is Long, is Double -> toDisplayString()
        else -> null
    }

    /**
     * Splits on \r, \n, or a \r\n pair counted as one break. Blank middle lines are kept, but no
     * empty segment is added after a final break: "a\r\nb\n" gives ["a", "b"].
     */
    fun String.splitLines(): List<String> = buildList {
        var start = 0
        var index = 0
        while (index < length) {
            val char = this@splitLines[index]
            if (char == '\r' || char == '\n') {
                add(substring(start, index))
                if (char == '\r' && index + 1 < length && this@splitLines[index + 1] == '\n') index += 1
                start = index + 1
            }
            index += 1
        }
        if (start < this@splitLines.length) add(substring(start))
    }

    /**
     * Removes control chars except tab, LF and CR, then trims the result and returns null if
     * nothing is left. Truncation counts code points, so a surrogate pair is never split: "abcd"
     * with limit 3 gives "abc".
     */
    fun String.trimToCodePoints(limit: Int): String? {
        val text = replace(controlCharPattern, "").trimJsonWhitespace().ifEmpty { return null }
        return if (text.codePointCount(0, text.length) <= limit) {
            text
        } else {
            text.substring(0, text.offsetByCodePoints(0, limit))
        }
    }

    fun String.trimLeadingBlanks(): String = dropWhile { it.isUnicodeWhitespace() }

    /**
     * Removes one matching pair of double or single quotes and trims the inside. A mismatched pair
     * such as 'x" is left unchanged.
     */
    fun String.unquote(): String {
        if (length >= 2 && (startsWith("\"") && endsWith("\"") || startsWith("'") && endsWith("'"))) {
            return substring(1, length - 1).trimJsonWhitespace()
        }
        return this
    }

    /**
     * These limits count chars, except TITLE_LIMIT, ANNOUNCE_LIMIT and HAPP_ROUTING_LIMIT, which
     * count code points through trimToCodePoints.
     */
    const val MAX_HEADER_CHARS = 8_192
    const val MAX_BODY_CHARS = 2_000_000
    const val MAX_LINES = 500
    const val FIELD_LIMIT = 262_144
    const val BASE64_LIMIT = 2_000_000
    const val URL_CHARS = 2_048
    const val DISPOSITION_LIMIT = 4_096
    const val TITLE_LIMIT = 120
    const val ANNOUNCE_LIMIT = 4_000
    const val HAPP_ROUTING_LIMIT = 262_144
    const val HAPP_ROUTING_OFF = "dodo://routing/off"

    /**
     * Long.MAX_VALUE as a BigInteger, so that oversized counters can be rejected before any
     * conversion.
     */
    val maxLongValue: BigInteger = BigInteger("9223372036854775807")
    /**
     * The alias lists are checked in order by firstMappedValue. The JSON path always produces the
     * first hyphenated name in each list.
     */
    val supportKeys = listOf("support-url", "support_url", "supporturl", "support-link", "support_telegram", "support-telegram", "telegram-support")
    val webPageKeys = listOf(
        "profile-web-page-url", "profile_web_page_url", "profilewebpageurl", "profile-url",
        "profile_url", "profileurl", "web-page-url", "web_page_url", "homepage",
    )
    val logoKeys = listOf("x-dodo-provider-logo-url", "x-dodo-logo-url", "dodo-profile-logo", "profile-logo-url", "profile_logo_url", "profilelogourl")
    /**
     * Compared against normalizeUserInfo keys with punctuation already removed, so "expires_at"
     * matches expiresat. The first key whose value normalizes wins.
     */
    val expiryKeys = listOf("expiresat", "expire", "expireat", "expiry", "expiration", "expires", "expiredat", "expiredate", "expirydate", "expirationdate")

    /**
     * Used with matchEntire, so the whole value must be the link; group 1 is everything after add/
     * or onadd/.
     */
    val autoroutingPattern = Regex("(?:dodo|dodoapp|happ|incy)?://autorouting/(?:add|onadd)/(.+)")
    val digitsPattern = Regex("[0-9]+")
    /**
     * Only these hyphenated names are accepted from body lines, so body aliases such as
     * support_url are ignored even though parseProfile knows them.
     */
    val knownKeySet = lazy {
        setOf(
            "profile-title", "subscription-name", "announce", "routing", "autorouting",
            "profile-update-interval", "subscription-userinfo", "routing-enable",
            "support-url", "profile-logo-url", "profile-web-page-url",
        )
    }
    /**
     * A date, optionally followed by a T or a space and a time. Seconds, fractions and a Z or
     * ±hh:mm offset (colon optional) are also optional, and absent groups come out empty.
     */
    val datePattern = Regex(
        """(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.\d{1,9})?)?(?:[zZ]|[+-]\d{2}:?\d{2})?)?""",
    )
    /**
     * Covers both the standard and the URL-safe alphabets, plus padding.
     */
    val base64Pattern = Regex("[A-Za-z0-9+/_=-]+")
    val whitespacePattern = Regex("""[\t\n\u000B\f\r \u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]+""")
    /**
     * Spares tab, LF and CR, so announcements keep their line breaks; controlCharsPattern below
     * rejects every C0 char for filenames.
     */
    val controlCharPattern = Regex("""[\x00-\x08\x0B\x0C\x0E-\x1F\x7F]""")
    /**
     * Includes space, so URLs containing blanks are rejected outright.
     */
    val controlOrSpacePattern = Regex("""[\x00-\x20\x7F]""")
    val repoPattern = Regex("[A-Za-z0-9._-]+/[A-Za-z0-9._-]+")
    /**
     * Anchored at the start and requires a letters-only ending of two or more chars after a dot.
     */
    val domainPattern = Regex("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    val extendedValuePattern = Regex("""([^']*)'[^']*'(.*)""")
    val controlCharsPattern = Regex("""[\x00-\x1F\x7F]""")
}
