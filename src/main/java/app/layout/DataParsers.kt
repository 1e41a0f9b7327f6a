/*
 * Stateless parsing, validation and derivation helpers for subscription, provider, inbox and
 * layout data. Stored or received JSON text becomes typed records under size and count caps: bad
 * entries are skipped or the whole result falls back to empty, while provider branding and story
 * validation throws ProviderException instead. updateKeptLinks produces the ServiceServerMemory
 * that serializeKeptLinks and parseKeptLinks persist, and buildSubscriptionState reads it back
 * with the same link classification to decide the subscription phase and notification card.
 * parseStory yields the StoryMedia whose declared size and dimensions isValidMediaBytes later
 * checks against downloaded bytes.
 */
package app.layout

import app.json.JsonParser
import app.network.ProxyLinks
import app.subscription.DateTimeUtil
import app.subscription.SubscriptionProfiles
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID

internal abstract class DataParsers {
    // The base of LogoCache's fetch outcomes (IdleState, RawMessage, StringPairResult ...); the
    // parsers are its companion.
    companion object {
    @JvmField
    val lock = Any()

    /**
     * At most the first 16 array elements are examined, and inputs over 1,048,576 characters are
     * ignored. An element that is not an object, or that lacks a field or has one of the wrong
     * type, is skipped alone. putIfAbsent keeps the first record for a repeated subscription ID.
     */
    fun parseSubscriptions(raw: String?): MutableMap<String, ServiceServerRecord> {
        val result = mutableMapOf<String, ServiceServerRecord>()
        val array = raw
            ?.takeIf { it.length <= 1048576 }
            ?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?: return result
        val count = minOf(array.length(), 16)
        for (index in 0 until count) {
            val item = array.optJSONObject(index) ?: continue
            val record = runCatching {
                ServiceServerRecord(
                    item.getString("subscriptionID"),
                    item.getString("source"),
                    item.getString("providerId"),
                    item.getString("host"),
                    item.getInt("revision"),
                    item.getString("data"),
                )
            }.getOrNull() ?: continue
            result.putIfAbsent(record.subscriptionId, record)
        }
        return result
    }

    /**
     * Stricter than parseSubscriptions: the custom JsonParser must consume the whole input apart
     * from trailing whitespace, and the top-level value must be a list. Only the first 20 entries
     * are read.
     */
    fun parseProviders(raw: String?): Map<String, AppLayoutRecord> {
        val list = raw
            ?.takeIf { it.length <= 262144 }
            ?.let {
                runCatching {
                    JsonParser(it, 2).run {
                        skipWhitespace()
                        val parsed = readValue(0)
                        skipWhitespace()
                        if (position != it.length) JsonParser.throwInvalidJson()
                        parsed as? List<*>
                    }
                }.getOrNull()
            }
            ?: return emptyMap()
        val result = mutableMapOf<String, AppLayoutRecord>()
        for (value in list.take(20)) {
            // A single malformed entry invalidates the whole list.
            val item = value as? Map<*, *> ?: return emptyMap()
            // Any cast failure, a missing key, or a "data" value that is not valid Base64 throws
            // inside runCatching, and the whole map is discarded.
            val record = runCatching {
                AppLayoutRecord(
                    item["subscriptionID"] as String,
                    item["source"] as String,
                    item["providerId"] as String,
                    item["host"] as String,
                    (item["version"] as Number).toInt(),
                    Base64.getDecoder().decode(item["data"] as String),
                )
            }.getOrNull() ?: return emptyMap()
            // The first record for a subscription ID wins, matching parseSubscriptions.
            if (!result.containsKey(record.subscriptionId)) {
                result[record.subscriptionId] = record
            }
        }
        return result
    }

    // The index numbers LogoCache reads back; a missing or non-numeric value fails the index.
    fun toLongValue(value: Any?): Long = numberToLong(value)

    fun asMap(value: Any?): Map<*, *>? = value as? Map<*, *>

    fun getString(map: Map<*, *>?, key: String): String? = map?.get(key) as? String

    /**
     * A Double is truncated toward zero, so 3.9 becomes 3. Any other type throws, including Int.
     */
    fun numberToLong(value: Any?): Long =
        when (value) {
            is Long -> value
            is Double -> value.toLong()
            else -> throw IllegalArgumentException()
        }

    /**
     * Unparseable text, null input, or a top-level value that is not an object all give an empty
     * map. Non-string keys or values are dropped individually, so {"a":"x","b":1} yields {a=x}.
     */
    fun parseStringMap(raw: String?): Map<String, String> =
        runCatching {
            val value = raw?.let {
                JsonParser(it, 2).run {
                    skipWhitespace()
                    val parsed = readValue(0)
                    skipWhitespace()
                    if (position != it.length) JsonParser.throwInvalidJson()
                    parsed
                }
            } as? Map<*, *>
            value?.mapNotNull { (key, item) ->
                val stringKey = key as? String ?: return@mapNotNull null
                val stringValue = item as? String ?: return@mapNotNull null
                stringKey to stringValue
            }?.toMap()
        }.getOrNull() ?: emptyMap()

    /**
     * Works the same way as parseStringMap: non-string elements are dropped and any failure gives
     * an empty list.
     */
    fun parseStringList(raw: String?): List<String> =
        runCatching {
            val value = raw?.let {
                JsonParser(it, 2).run {
                    skipWhitespace()
                    val parsed = readValue(0)
                    skipWhitespace()
                    if (position != it.length) JsonParser.throwInvalidJson()
                    parsed
                }
            } as? List<*>
            value?.mapNotNull { it as? String }
        }.getOrNull() ?: emptyList()

    /**
     * Entries whose value is not an object are skipped. Each field is optional and type-checked.
     * hadOrdinaryServers defaults to false, and a non-finite endedAt becomes null. endedAt is in
     * seconds.
     */
    fun parseKeptLinks(raw: String?): MutableMap<String, ServiceServerMemory> {
        val result = mutableMapOf<String, ServiceServerMemory>()
        val objectValue = raw
            ?.takeIf { it.length <= 4194304 }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return result
        val keys = objectValue.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = objectValue.optJSONObject(key) ?: continue
            result[key] = ServiceServerMemory(
                value.opt("keptLink") as? String,
                value.opt("keptConfig") as? String,
                value.opt("hadOrdinaryServers") as? Boolean ?: false,
                (value.opt("endedAt") as? Number)?.toDouble()?.takeIf { it.isFinite() },
                value.opt("addedLink") as? String,
            )
        }
        return result
    }

    /**
     * An empty map serializes to null rather than "{}". Null fields are omitted, so parseKeptLinks
     * reads them back as null, while hadOrdinaryServers is always written.
     */
    fun serializeKeptLinks(values: Map<String, ServiceServerMemory>): String? {
        if (values.isEmpty()) return null
        val objectValue = JSONObject()
        for ((line, value) in values) {
            objectValue.put(
                line,
                JSONObject().apply {
                    value.keptLink?.let { put("keptLink", it) }
                    value.keptConfig?.let { put("keptConfig", it) }
                    put("hadOrdinaryServers", value.hadOrdinaryServers)
                    value.endedAt?.let { put("endedAt", it) }
                    value.addedLink?.let { put("addedLink", it) }
                },
            )
        }
        return objectValue.toString()
    }

    /**
     * A blank value or the literal "null" gives null.
     */
    fun parseTimestamp(raw: String?): Long? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
        // A numeric string never reaches the date parsers. Zero, negative, NaN or infinite values
        // return null. Example: "1700000000" is below 1e10 and becomes 1,700,000,000,000 ms.
        value.toDoubleOrNull()?.let { number ->
            // Values above 1e10 are already in milliseconds, smaller ones are seconds.
            return number
                .takeIf { !it.isInfinite() && it > 0.0 }
                ?.let { if (number > 10_000_000_000.0) number else number * 1000.0 }
                ?.toLong()
        }
        // The return inside runCatching exits the function on success. An offset-less form that
        // OffsetDateTime rejects falls through to Instant.parse.
        runCatching { return OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    /**
     * id, title and body are cut to 512, 160 and 2000 characters. A receivedAt of any type other
     * than string, number or boolean rejects the whole message.
     */
    fun parseMessage(raw: Any?): InboxMessage? {
        val value = raw as? Map<*, *> ?: return null
        val id = truncateText(512, value["id"])
        val title = truncateText(160, value["title"])
        val body = truncateText(2000, value["body"])
        val receivedAt = when (val raw = value["receivedAt"]) {
            null -> ""
            is String, is Number, is Boolean -> SubscriptionProfiles.toDisplayString(raw)
            else -> return null
        }
        val date = DateTimeUtil.parseIsoDateTime(receivedAt)
        // A message needs an id, a title or a body, and a parseable date. An empty title is later
        // replaced with a fixed default.
        if (id.isEmpty() || (title.isEmpty() && body.isEmpty()) || date == null) return null
        // isRead is set only by a real Boolean true. An unknown or missing timeSource is recorded
        // as "legacy_sent_time".
        return InboxMessage(
            id = id,
            title = title.ifEmpty { "Nimbus" },
            body = body,
            receivedDate = date.toUtc(),
            isRead = value["isRead"] == true,
            timeSource = (value["timeSource"] as? String)
                ?.takeIf { it in InboxMessage.timeSourceKeys }
                ?: "legacy_sent_time",
        )
    }

    /**
     * Pairs are formed greedily from left to right and never overlap. For example [Status, Toggle,
     * Status] gives [[Status, Toggle], [Status]], and three compact ConnectionCallbacks give [[c1,
     * c2], [c3]].
     */
    fun groupMessagePairs(home: List<Section>): List<List<Section>> {
        val result = mutableListOf<List<Section>>()
        var index = 0
        while (index < home.size) {
            val section = home[index]
            val next = home.getOrNull(index + 1)
            // Because && binds tighter than ||, each of the three alternatives is a full
            // conjunction. The ConnectionCallback pair needs both items to be compact.
            if (
                next != null &&
                (section is StatusBlock && next is ConnectSection ||
                    section is SubscriptionBlock && next is ServersSection ||
                    section is LinkButtonSection &&
                    next is LinkButtonSection &&
                    section.button.half &&
                    next.button.half)
            ) {
                result.add(listOf(section, next))
                index += 2
            } else {
                result.add(listOf(section))
                index += 1
            }
        }
        return result
    }


    /**
     * The result is derived from the same link classification that updateKeptLinks applies when it
     * writes memory. isTrialLink is invoked with each link and its result is cast to Boolean, so
     * it must return one.
     */
    fun buildSubscriptionState(
        branding: ServiceServerMarking?,
        memory: ServiceServerMemory?,
        links: List<String>,
        isTrialLink: RuntimeConfigLookup,
        subscriptionForLink: (String) -> Any?,
        expiresAtMillis: Long?,
        nowMillis: Long,
        languageTag: String,
    ): ServiceServerPlan {
        if (branding == null) return ServiceServerPlan.DEFAULT
        var link = branding.link
        val fingerprint = listOf(branding.fingerprint)
        val paidLinks = linkedSetOf<String>()
        var hasFreeLink = false
        // Trial links are ignored. A link counts as paid when it is the remembered added link, the
        // branding link, or maps to this provider's fingerprint; every other link is free.
        for (canonical in links) {
            if (isTrialLink(canonical) as Boolean) continue
            if (
                canonical == memory?.addedLink ||
                canonical == link ||
                subscriptionForLink(canonical) == fingerprint
            ) {
                paidLinks += canonical
            } else {
                hasFreeLink = true
            }
        }
        val expired = expiresAtMillis != null && expiresAtMillis <= nowMillis
        // This is a Boolean, despite its name. The subscription has ended when the expiry has
        // passed, or when no free link remains after memory recorded that ordinary servers had
        // existed.
        val endedAt = expired || (!hasFreeLink && memory?.hadOrdinaryServers == true)
        val trialPhase = !endedAt && !hasFreeLink && paidLinks.isNotEmpty()
        // memory.endedAt is stored in seconds, so it is scaled to milliseconds here.
        val expiryAt = memory?.endedAt?.let { (it * 1000).toLong() }
        // The earliest of the remembered end and the passed expiry, or now when neither applies.
        val endedAtMillis =
            listOfNotNull(expiryAt, expiresAtMillis.takeIf { expired }).minOrNull()
                ?: nowMillis
        // Example: with days = 3 and an end time of T, the paid window counts as expired once now
        // reaches T + 259,200,000 ms.
        val paidExpired = branding.days?.let {
            nowMillis >= it.toInt() * 86_400_000L + endedAtMillis
        } == true
        // The after-expiry button is shown only inside that grace window.
        val hasAfterExpiry = endedAt && branding.afterExpiry && !paidExpired
        val hasTrial = trialPhase && branding.trial
        val showButton = hasAfterExpiry || hasTrial || branding.always
        // Picks the first paid link other than the one already recorded as added. Trial links can
        // never qualify because they were never put into paidLinks.
        val addedLink = links.firstOrNull {
            it in paidLinks && it != memory?.addedLink
        }
        var keptConfig: String? = null
        // Without a visible button, or when an added link already exists, the branding link is
        // dropped from the result.
        if (showButton && addedLink == null) {
            if (link == null) {
                // A remembered link is only reused while it still belongs to this provider.
                link = memory?.keptLink?.let {
                    // The remembered link is kept if either lookup still yields this provider's
                    // fingerprint. Its config is returned only in that case.
                    if (
                        subscriptionForLink(it) != fingerprint &&
                        ProxyLinks.parseSubscription(it, memory?.keptConfig) != fingerprint
                    ) {
                        null
                    } else {
                        keptConfig = memory?.keptConfig
                        it
                    }
                }
            }
        } else {
            link = null
        }
        val selectedLink = addedLink ?: link
        // Only the first two letters matter, so "ru-RU" selects Russian and every other language
        // selects English. A missing "ru" entry falls back to "en".
        val text = languageTag.lowercase().take(2).let {
            branding.texts[if (it == "ru") "ru" else "en"] ?: branding.texts["en"]
        }
        // branding.always can show the button, but a card needs an after-expiry or trial state,
        // localized text and a link to open.
        val card = if ((hasAfterExpiry || hasTrial) && text != null && selectedLink != null) {
            NotificationCard(
                text.title,
                text.body,
                text.button,
                branding.buttonUrl,
                selectedLink,
            )
        } else {
            null
        }
        // The chosen link is added after the card is built, so it appears in the plan's paid set.
        if (link != null) paidLinks += link
        // ENDED takes precedence over TRIAL, and TRIAL over ACTIVE.
        val phase = when {
            endedAt -> SubscriptionState.ENDED
            trialPhase -> SubscriptionState.TRIAL
            else -> SubscriptionState.ACTIVE
        }
        return ServiceServerPlan(phase, paidLinks, showButton, card, link, keptConfig)
    }

    fun mergeMessages(current: List<InboxMessage>, incoming: InboxMessage): List<InboxMessage> {
        val incomingSource = incoming.timeSource
        val existing = current.firstOrNull { it.id == incoming.id }
        // Read status is sticky: once either copy is read, the merged message stays read.
        var merged = incoming.copy(isRead = incoming.isRead || existing?.isRead == true)
        if (existing != null) {
            val existingSource = existing.timeSource
            // The first clause is covered by the second. The stored time is kept whenever the
            // incoming source is not "android_post_time" and the stored one is not
            // "legacy_sent_time", so an incoming "android_post_time" always replaces the time.
            if (
                existingSource == "android_post_time" && incomingSource != "android_post_time" ||
                incomingSource != "android_post_time" && existingSource != "legacy_sent_time"
            ) {
                merged = merged.copy(
                    receivedDate = existing.receivedDate,
                    timeSource = existingSource,
                )
            }
        }
        // The merged message replaces any entry with the same id. The list is sorted newest first,
        // ties broken by id, and only the first 100 entries are kept.
        return (listOf(merged) + current.filter { it.id != incoming.id })
            .sortedWith(compareByDescending<InboxMessage> { it.receivedDate.millis }.thenBy { it.id }).take(100)
    }


    fun parseBranding(value: Any?): ProviderBranding {
        val fields = ProviderValidation.requireFields(
            value,
            listOf("displayName", "logoUrl", "supportUrl", "websiteUrl", "accentColor"),
        )
        // URL and accent fields are optional, but if present they must be a string that parseUrl
        // accepts or that matches accentColorPattern. Any failure falls through to the single
        // branding exception.
        if (ProviderValidation.isValidText(80, 8, fields["displayName"])) {
            val urlsValid = listOf("logoUrl", "supportUrl", "websiteUrl").all { key ->
                val url = fields[key]
                url == null || (url is String && ProviderValidation.parseUrl(url) != null)
            }
            val accentColor = fields["accentColor"]
            if (
                urlsValid &&
                (accentColor == null ||
                    (accentColor is String && ProviderBranding.accentColorPattern.matches(accentColor)))
            ) {
                return ProviderBranding(
                    fields["displayName"] as String,
                    fields["logoUrl"] as String?,
                    fields["supportUrl"] as String?,
                    fields["websiteUrl"] as String?,
                )
            }
        }
        throw ProviderException("provider_invalid_branding", 0)
    }

    /**
     * Story-level failures throw "provider_invalid_story", while failures found after the story
     * fields pass throw "provider_invalid_media". revision must be a Long in 1..Int.MAX_VALUE, so
     * JSON numbers with fractions are rejected.
     */
    fun parseStory(nowMillis: Long, value: Any?): ProviderStory {
        val fields = ProviderValidation.requireFields(
            value,
            listOf("id", "revision", "title", "caption", "publishedAt", "expiresAt", "media"),
        )
        val revision = fields["revision"]
        val publishedAt = ProviderValidation.parseInstant(fields["publishedAt"])
        val expiresAt = ProviderValidation.parseInstant(fields["expiresAt"])
        if (
            ProviderValidation.isValidId(fields["id"]) &&
            revision is Long &&
            revision >= 1L &&
            revision <= 2147483647L &&
            ProviderValidation.isValidText(80, 8, fields["title"]) &&
            ProviderValidation.isValidText(500, 4, fields["caption"]) &&
            publishedAt != null &&
            expiresAt != null
        ) {
            val expiresValue = expiresAt.millis
            // The story must not have expired yet.
            if (expiresValue > nowMillis) {
                val publishedValue = publishedAt.millis
                // Publication may be at most 300,000,000 ms after now, expiry must follow
                // publication, and the lifetime is capped at 86,401,000,000 ms.
                if (
                    publishedValue <= nowMillis + 300_000_000L &&
                    expiresValue > publishedValue &&
                    expiresValue - publishedValue <= 86_401_000_000L
                ) {
                    val id = fields["id"] as String
                    val title = fields["title"] as String
                    val caption = fields["caption"] as String
                    val media = ProviderValidation.requireFields(
                        fields["media"],
                        listOf("kind", "contentType", "bytes", "width", "height", "durationSeconds"),
                    )
                    val byteCount = media["bytes"]
                    val width = media["width"]
                    val height = media["height"]
                    val durationRaw = media["durationSeconds"]
                    // durationSeconds may arrive as Long or Double, and both are normalized to
                    // Double.
                    val duration = when (durationRaw) {
                        is Long -> durationRaw.toDouble()
                        is Double -> durationRaw
                        else -> null
                    }
                    // The payload must be 1..16,777,216 bytes, and each side 1..1280 pixels, all
                    // as Long values.
                    if (
                        byteCount is Long && byteCount >= 1L && byteCount <= 16_777_216L &&
                        width is Long && width >= 1L && width <= 1280L &&
                        height is Long && height >= 1L && height <= 1280L
                    ) {
                        // An image must be JPEG with no duration at all. A video must be MP4 with
                        // a finite duration greater than 0 and at most 30 seconds. Any other kind
                        // fails.
                        val validKind = if (media["kind"] == "image") {
                            media["contentType"] == "image/jpeg" && durationRaw == null
                        } else {
                            media["kind"] == "video" &&
                                media["contentType"] == "video/mp4" &&
                                duration != null &&
                                duration.isFinite() &&
                                duration > 0.0 &&
                                duration <= 30.0
                        }
                        if (validKind) {
                            val storyMedia = StoryMedia(
                                media["kind"] as String,
                                media["contentType"] as String,
                                byteCount.toInt(),
                                width.toInt(),
                                height.toInt(),
                            )
                            return ProviderStory(id, revision, title, caption, publishedAt, expiresAt, storyMedia)
                        }
                    }
                    throw ProviderException("provider_invalid_media", 0)
                }
            }
        }
        throw ProviderException("provider_invalid_story", 0)
    }

    /**
     * Extracts the inputs for buildSubscriptionState from a subscription JSON object. Only
     * string-valued runtime configs and non-blank links are used, and a non-string expiresAt
     * counts as no expiry.
     */
    fun buildSubscriptionStateFromJson(
        json: JSONObject,
        branding: ServiceServerMarking?,
        memory: ServiceServerMemory?,
        nowMillis: Long,
        languageTag: String,
    ): ServiceServerPlan {
        if (branding == null) return ServiceServerPlan.DEFAULT
        val configs = json.optJSONObject("androidXrayBalancedRuntimeConfigsV1")?.let { configsJson ->
            configsJson.keys().asSequence()
                .mapNotNull { key -> (configsJson.opt(key) as? String)?.let { key to it } }
                .toMap()
        } ?: emptyMap()
        val links = json.optJSONArray("links")?.let { array ->
            (0 until array.length())
                .map { array.optString(it) }
                .filter { !it.isBlank() }
        } ?: emptyList()
        val expiresAt = json.optJSONObject("user")?.opt("expiresAt")
        // Two RuntimeConfigLookup instances over the same configs, with modes 1 and 2, serve as
        // the trial-link test and the per-link subscription lookup.
        return buildSubscriptionState(
            branding,
            memory,
            links,
            RuntimeConfigLookup(configs, 1),
            RuntimeConfigLookup(configs, 2),
            parseTimestamp(expiresAt as? String),
            nowMillis,
            languageTag,
        )
    }

    /**
     * Returns a random UUID string and 32 random bytes from a new SecureRandom instance.
     */
    fun generateCredentials(): Pair<String, ByteArray> {
        val id = UUID.randomUUID().toString()
        val secret = ByteArray(32)
        SecureRandom().nextBytes(secret)
        return Pair(id, secret)
    }

    /**
     * Writes the memory that buildSubscriptionState reads back, using the same classification of
     * trial, paid and free links. Note that the added link is excluded here before classification.
     */
    fun updateKeptLinks(
        current: ServiceServerMemory?,
        branding: ServiceServerMarking,
        links: List<String>,
        configs: Map<String, String>,
        isTrialLink: RuntimeConfigLookup,
        subscriptionForLink: (String) -> Any?,
        expiresAtMillis: Long?,
        nowMillis: Long,
    ): ServiceServerMemory {
        var memory = current ?: ServiceServerMemory()
        val ordinary = links.filter {
            !(isTrialLink(it) as Boolean) && it != current?.addedLink
        }
        val retained = ordinary.filter {
            it == branding.link || subscriptionForLink(it) == listOf(branding.fingerprint)
        }
        // A link is free when it is ordinary but neither the branding link nor one that maps to
        // this provider.
        val hasFreeLink = ordinary.size != retained.size
        val expired = expiresAtMillis != null && expiresAtMillis <= nowMillis
        // A link is remembered only when branding supplies none. The first retained link and its
        // config are stored together.
        retained.firstOrNull()?.takeIf { branding.link == null }?.let {
            memory =
                memory.copy(keptLink = it, keptConfig = configs[it])
        }
        return when {
            // A live free link resets the state: it records that ordinary servers existed and
            // clears any end time.
            hasFreeLink && !expired -> memory.copy(hadOrdinaryServers = true, endedAt = null)
            // The end time is set only once, in seconds, and later calls keep the first value.
            // Example: with expiresAt at 5,000 ms and now at 9,000 ms, endedAt becomes 5.0.
            expired || (!hasFreeLink && memory.hadOrdinaryServers) ->
                if (memory.endedAt != null) {
                    memory
                } else {
                    memory.copy(
                        endedAt =
                            minOf(
                                nowMillis,
                                if (expired) expiresAtMillis!! else nowMillis,
                            ).toDouble() / 1000.0,
                    )
                }
            else -> memory
        }
    }

    /**
     * Values other than strings and numbers become "". The limit counts UTF-16 characters, and an
     * over-long text is cut to exactly limit characters before trimAfterCut tidies the cut end.
     */
    fun truncateText(limit: Int, value: Any?): String {
        val text = if (value !is String && value !is Number) {
            ""
        } else {
            SubscriptionProfiles.sanitizeText(SubscriptionProfiles.toDisplayString(value))
        }
        if (text.length <= limit) {
            return text
        }
        return SubscriptionProfiles.trimAfterCut(text.substring(0, limit))
    }

    fun isValidMediaBytes(bytes: ByteArray, media: StoryMedia): Boolean {
        // The byte count must equal the declared size exactly.
        if (bytes.size != media.byteCount) {
            return false
        }
        // For video only the box type is checked; dimensions and duration are not checked against
        // the bytes.
        if (media.kind == "video") {
            // MP4 files carry the "ftyp" box type at offset 4.
            return bytes.size >= 12 &&
                (bytes[4].toInt() and 0xff) == 102 &&
                (bytes[5].toInt() and 0xff) == 116 &&
                (bytes[6].toInt() and 0xff) == 121 &&
                (bytes[7].toInt() and 0xff) == 112
        }
        // JPEG must start with SOI and end with EOI.
        if (
            bytes.size < 4 ||
            (bytes[0].toInt() and 0xff) != 255 ||
            (bytes[1].toInt() and 0xff) != 216 ||
            (bytes[bytes.size - 2].toInt() and 0xff) != 255 ||
            (bytes[bytes.size - 1].toInt() and 0xff) != 217
        ) {
            return false
        }
        // Walk the marker segments until the frame header gives the image size.
        var offset = 2
        // Each step expects a 255 byte at offset, skips any run of repeated 255 fill bytes, and
        // reads the marker that follows.
        while (offset + 3 < bytes.size) {
            var markerIndex = offset + 1
            if ((bytes[offset].toInt() and 0xff) != 255) {
                return false
            }
            while (markerIndex < bytes.size && (bytes[markerIndex].toInt() and 0xff) == 255) {
                markerIndex++
            }
            if (markerIndex >= bytes.size) {
                return false
            }
            offset = markerIndex + 1
            val marker = bytes[markerIndex].toInt() and 0xff
            // Reaching either of these markers before a frame header rejects the file, because no
            // dimensions were found.
            if (marker == 217 || marker == 218) {
                return false
            }
            // Markers 1 and 208 through 216 carry no length field and are stepped over. All other
            // markers have a big-endian length that counts its own two bytes.
            if (marker != 1 && (208 > marker || marker >= 217)) {
                if (markerIndex + 3 > bytes.size) {
                    return false
                }
                // Example: with length bytes 0 and 16 after the marker, length is 16 and offset
                // moves from 4 to 20, past the whole segment.
                val length = (bytes[offset].toInt() and 0xff) shl 8 or (bytes[markerIndex + 2].toInt() and 0xff)
                if (length < 2) {
                    return false
                }
                offset += length
                if (offset > bytes.size) {
                    return false
                }
                // A frame header needs at least 8 length bytes. Height is read at bytes 4–5 after
                // the marker and width at bytes 6–7, and both must match the declared size and lie
                // within 1..1280.
                if (marker in JpegFormat.startOfFrameMarkers) {
                    if (length < 8) {
                        return false
                    }
                    val height = (bytes[markerIndex + 4].toInt() and 0xff) shl 8 or
                        (bytes[markerIndex + 5].toInt() and 0xff)
                    val width = (bytes[markerIndex + 6].toInt() and 0xff) shl 8 or
                        (bytes[markerIndex + 7].toInt() and 0xff)
                    return width == media.width && height == media.height &&
                        1 <= width && width < 1281 && 1 <= height && height < 1281
                }
            }
        }
        // The loop ran out of bytes without finding a frame header.
        return false
    }
}
}
