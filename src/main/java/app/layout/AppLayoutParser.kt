/*
 * Validates a provider's app layout document and turns it into an AppLayoutResponse, or throws
 * InvalidLayoutException on anything malformed. parseLayout decodes the bytes, checks the schema
 * markers, reads the theme, tabs, links and home entries, and passes each entry to readBlock.
 * readBlock drops hidden, off-audience, inactive and unknown blocks, so the final whole-layout
 * rules count only blocks that are actually shown. isActive writes the nearest upcoming schedule
 * boundary into the shared LocaleSettings.lastUsed, and parseLayout returns that value with the
 * response. extractBannerImages is a separate lenient pass that collects image descriptors and
 * never throws on bad input.
 */
package app.layout

import app.dodo.dalnetro.geo.SettingsComposables
import java.time.Instant
import kotlin.math.abs
// The layout's value types under the names this parser gives them
import app.layout.AnnouncementTone as ShortcutType
import app.layout.ConnectAnimation as Progress
import app.layout.ConnectShape as ToolMode
import app.layout.ConnectSize as PolicyAppUntil
import app.layout.ConnectStyle as ConnectionTransport
import app.layout.FrameData as ShortcutItem

object AppLayoutParser {
    /**
     * Accepts only 24-character UTC timestamps: date, 'T', time with exactly three fraction
     * digits, then 'Z'.
     */
    private val timestampPattern = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}\.\d{3}Z""")
    /**
     * Types missing from this map get a limit of 1 in the validity check, so two banners pass but
     * a second header or subscription block fails.
     */
    private val maxTypeCounts = mapOf("announcement" to 2, "banner" to 3, "link_button" to 4)

    /**
     * Reads language and createdAt from now and may write now.lastUsed through isActive, so the
     * caller sees schedule boundaries in the passed object as well as in the result.
     */
    fun parseLayout(data: ByteArray, providerId: String, now: LocaleSettings): AppLayoutResponse {
        // The payload must be 1 to 16384 bytes.
        if (data.isEmpty() || data.size > 16384) invalidLocale()
        // Any decoding or parsing exception, or a root that is not an object, becomes the same
        // invalid-layout error.
        val root = try { SettingsComposables.readLanguages(SettingsComposables.decodeUtf8Strict(data)) as? Map<String, Any?> ?: invalidLocale() } catch (e: Exception) { invalidLocale() }
        // providerId is compared case-insensitively, and version must be a whole number in
        // 1..1000000; the elvis binds tighter than !in, so a missing version rejects before the
        // range test.
        if (root["schemaVersion"] != "dodo-provider-app-layout/v1" || !(root["providerId"] as? String ?: invalidLocale()).equals(providerId, ignoreCase = true) || asInteger(root["version"]) ?: invalidLocale() !in 1..1000000) invalidLocale()
        val layout = root["layout"] as? Map<String, Any?> ?: invalidLocale()
        if (layout["schemaVersion"] != "dodo-provider-app-layout/v1") invalidLocale()
        val theme = layout["theme"] as? Map<String, Any?> ?: invalidLocale()
        val tabs = layout["tabs"] as? Map<String, Any?> ?: invalidLocale()
        val links = layout["links"] as? Map<String, Any?> ?: invalidLocale()
        // The 16-entry cap applies before hidden or scheduled blocks are filtered out.
        val home = layout["home"] as? List<*> ?: invalidLocale()
        if (home.size > 16) invalidLocale()
        // Both main colours are required and must be lowercase #rrggbb.
        val accent = hexColorOrNull(theme["accent"]) ?: invalidLocale()
        val secondary = hexColorOrNull(theme["secondary"]) ?: invalidLocale()
        val background = theme["background"] as? String ?: invalidLocale()
        // An unknown shape rejects the layout, unlike background, surface, pattern kind and font,
        // which fall back to defaults.
        val style = CornerStyle.entries.find { it.key == theme["shape"] } ?: invalidLocale()
        val serversEnabled = asBoolean(tabs["servers"]) ?: invalidLocale()
        // An unrecognised background string still passes and maps to SYSTEM.
        val preset = ThemePreset.entries.find { it.key == background } ?: ThemePreset.SYSTEM
        // Dark variants are optional; an absent key or JSON null gives null, but a present
        // malformed value rejects.
        val accentDark = theme["accentDark"]?.let { hexColorOrNull(it) ?: invalidLocale() }
        val secondaryDark = theme["secondaryDark"]?.let { hexColorOrNull(it) ?: invalidLocale() }
        // A present surface key must hold 1 to 40 code points of text; an unknown value then falls
        // back to GLASS.
        val surface = if (theme.containsKey("surface")) shortTextOrNull(theme["surface"]).let { BackgroundMode.entries.find { entry -> entry.key == it } ?: BackgroundMode.GLASS } else BackgroundMode.GLASS
        // A theme image needs a valid descriptor from readImage plus dim in 0..80 and a boolean
        // blur.
        val image = theme["image"]?.let { raw -> val imageData = raw as? Map<String, Any?> ?: invalidLocale(); val picture = readImage(imageData) ?: invalidLocale(); BackgroundImage(picture.id, picture.width, picture.height, picture.size, asInteger(imageData["dim"])?.takeIf { it in 0..80 } ?: invalidLocale(), asBoolean(imageData["blur"]) ?: invalidLocale()) }
        // An unknown pattern kind becomes NONE, but color is required and opacity must be 4..60.
        val pattern = if (theme.containsKey("pattern")) {
            val data = theme["pattern"] as? Map<String, Any?> ?: invalidLocale()
            val kind = data["kind"] as? String ?: invalidLocale()
            PatternSpec(PatternType.entries.find { entry -> entry.key == kind } ?: PatternType.NONE, hexColorOrNull(data["color"]) ?: invalidLocale(), asInteger(data["opacity"])?.takeIf { it in 4..60 } ?: invalidLocale())
        } else PatternSpec.DEFAULT
        // A font key that is present but not a string, including null, rejects; an unknown name
        // falls back to ROUNDED.
        val fontKey = theme["font"] as? String ?: if (theme.containsKey("font")) invalidLocale() else null
        val font = fontKey?.let { TypefaceStyle.entries.find { entry -> entry.key == it } ?: TypefaceStyle.ROUNDED } ?: TypefaceStyle.ROUNDED
        // Server tab content comes either from a serversBlocks list of up to 8 entries, which may
        // not be mixed with the older serversActions and serversUpdated keys, or from those older
        // keys.
        val rawServers = if (tabs.containsKey("serversBlocks")) {
            if (tabs.containsKey("serversActions") || tabs.containsKey("serversUpdated")) invalidLocale()
            val blocks = tabs["serversBlocks"] as? List<*> ?: invalidLocale()
            if (blocks.size > 8) invalidLocale()
            // Blocks are filtered by readBlock before the allow-list check, so a hidden header
            // block passes, but a visible header, connect or add_buttons block rejects the layout.
            blocks.mapNotNull { readBlock(it, now) }.also { list -> val allowed = setOf("servers", "actions", "status", "server", "subscription", "stories", "announcement", "link_button", "banner"); if (list.any { it.type !in allowed }) invalidLocale() }
        } else buildList<Section> { if (tabs.containsKey("serversActions")) readActions(0, tabs["serversActions"]).takeIf { it.isNotEmpty() }?.let { rawActions -> add(ActionsEvent(rawActions)) }; add(ServersSection(asBooleanWithDefault(tabs, "serversUpdated", true))) }
        // The renew link is optional but must pass appLinkOrNull when present.
        val renew = links["renew"]?.let { appLinkOrNull(it) ?: invalidLocale() }
        // readBlock returns null for hidden, off-audience, inactive or unknown entries, so they
        // are excluded from the counts below.
        val homeSections = home.mapNotNull { readBlock(it, now) }
        val appLayout = AppLayout(accent, secondary, accentDark, secondaryDark, preset, pattern, surface, image, style, font, serversEnabled, rawServers, renew, homeSections)
        fun count(type: String, types: List<String>): Int = types.count { it == type }
        val types = homeSections.map { it.type }
        // Exactly one connect block, per-type limits, a server list in exactly one place, and a renew link whenever a renew action is shown.
        val valid = count("connect", types) == 1 && types.all { count(it, types) <= (maxTypeCounts[it] ?: 1) } && (serversEnabled || count("server", types) > 0 || count("servers", types) > 0) && (!serversEnabled || count("servers", types) == 0) && (!serversEnabled || rawServers.map { it.type }.let { serverTypes -> count("servers", serverTypes) == 1 && serverTypes.all { count(it, serverTypes) <= (maxTypeCounts[it] ?: 1) } }) && (appLayout.renewLink != null || (homeSections + if (serversEnabled) rawServers else emptyList()).none { section -> section is ActionsEvent && section.items.any { it == ActionKind.RENEW } || section is SubscriptionBlock && section.card.renewButton })
        // For example, servers enabled with a servers block on home fails, and servers disabled
        // with neither a server nor a servers block on home also fails.
        if (!valid) invalidLocale()
        // lastUsed holds the nearest schedule change recorded during this parse, or whatever the
        // caller had already set if that was earlier.
        return AppLayoutResponse(providerId, asInteger(root["version"]) ?: invalidLocale(), appLayout, now.lastUsed)
    }

    /**
     * Returns an empty list for oversized, undecodable or non-object input instead of throwing,
     * and applies none of parseLayout's schema checks.
     */
    fun extractBannerImages(body: ByteArray): List<PreviewItem> {
        if (body.size > 16384) return emptyList()
        val root = runCatching { SettingsComposables.readLanguages(SettingsComposables.decodeUtf8Strict(body)) as? Map<String, Any?> }.getOrNull() ?: return emptyList()
        val layout = root["layout"] as? Map<String, Any?> ?: return emptyList()
        val sections = layout["home"] as? List<Any?> ?: emptyList()
        val tabs = layout["tabs"] as? Map<String, Any?>
        val servers = tabs?.get("serversBlocks") as? List<Any?> ?: emptyList()
        val theme = layout["theme"] as? Map<String, Any?>
        // The theme image comes first, then pictures from banners among the first 24 combined home
        // and server entries; any banner with a hidden key is skipped whatever its value, invalid
        // descriptors are dropped, and duplicates keep the first by id.
        return listOf(theme?.get("image"))
            .plus((sections + servers).take(24).map { item -> val section = item as? Map<String, Any?>; if (section?.get("type") != "banner" || section.containsKey("hidden")) null else section["picture"] })
            .mapNotNull { image -> readImage(image) }.distinctBy { item -> item.id }
    }

    /**
     * The single failure path for every validation rule in this object.
     */
    private fun invalidLocale(): Nothing = throw InvalidLayoutException("invalid app layout")

    /**
     * Only a decoded Boolean counts; strings such as "true" are not coerced.
     */
    private fun asBoolean(value: Any?): Boolean? = value as? Boolean

    // Accepts whole numbers that fit into an Int, whether decoded as Int, Long or Double.
    private fun asInteger(value: Any?): Int? = when (value) {
        is Boolean -> null
        is Long -> value.takeIf { abs(it) <= Int.MAX_VALUE }?.toInt()
        is Int -> value
        is Double -> value.takeIf { !it.isInfinite() && !it.isNaN() && Math.rint(it) == it && abs(it) <= 2.147483647E9 }?.toInt()
        else -> null
    }

    /**
     * An absent key gives the default, but a present key, even null, must hold a boolean.
     */
    private fun asBooleanWithDefault(source: Map<String, Any?>, key: String, defaultValue: Boolean): Boolean {
        if (!source.containsKey(key)) return defaultValue
        return asBoolean(source[key]) ?: invalidLocale()
    }

    /**
     * Returns null rather than throwing so each caller decides: the theme and banners reject,
     * while extractBannerImages just skips. The id must be 64 lowercase hex characters.
     */
    private fun readImage(value: Any?): PreviewItem? {
        val data = value as? Map<String, Any?> ?: return null
        val id = (data["id"] as? String)?.takeIf { it.length == 64 && it.all { char -> char in "0123456789abcdef" } } ?: return null
        val width = asInteger(data["width"])?.takeIf { it in 16..1290 } ?: return null
        val height = asInteger(data["height"])?.takeIf { it in 16..2796 } ?: return null
        val size = asInteger(data["bytes"])?.takeIf { it in 128..1228800 } ?: return null
        return PreviewItem(id, width, height, size)
    }

    /**
     * Throws instead of returning null, so a missing key also rejects; this makes icon, shape and
     * size required on banner and link_button blocks. Length is counted in code points, so 40
     * emoji pass.
     */
    private fun shortTextOrNull(value: Any?): String = (value as? String)?.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 40 } ?: invalidLocale()

    /**
     * Absent keys give null; a present key must still pass shortTextOrNull.
     */
    private fun readOptionalShortText(key: String, source: Map<String, Any?>): String? = if (source.containsKey(key)) shortTextOrNull(source[key]) else null

    /**
     * maxVisible is the minimum entry count, and the list must hold fewer than 5 unique strings.
     * An actions block passes 1, so an empty list rejects, while the older server tab passes 0.
     * Unknown keys are validated and then dropped.
     */
    private fun readActions(maxVisible: Int, value: Any?): List<ActionKind> {
        val rawActions = value as? List<*> ?: invalidLocale()
        if (maxVisible > rawActions.size || rawActions.size >= 5) invalidLocale()
        val keys = rawActions.map { key -> val text = key as? String ?: invalidLocale(); if (text.isEmpty() || text.codePointCount(0, text.length) > 40) invalidLocale() else text }
        if (keys.toSet().size != keys.size) invalidLocale()
        return keys.mapNotNull { key -> ActionKind.entries.find { it.key == key } }
    }

    /**
     * Length is counted in UTF-16 units; the text may not have surrounding whitespace, control
     * characters or line and paragraph separators.
     */
    private fun plainTextOrNull(maxLength: Int, value: Any?): String? = (value as? String)?.takeIf { it.isNotEmpty() && it.length <= maxLength && it == it.trim() && it.none { char -> char.category == CharCategory.CONTROL || char.code == 0x2028 || char.code == 0x2029 } }
    /**
     * Uppercase hex such as #FFFFFF is rejected.
     */
    private fun hexColorOrNull(value: Any?): String? = (value as? String)?.takeIf { it.length == 7 && it.startsWith("#") && it.drop(1).all { char -> char in "0123456789abcdef" } }
    /**
     * Only https links pass, with the scheme matched case-insensitively, and no whitespace,
     * control characters or backslashes anywhere in the link.
     */
    private fun appLinkOrNull(value: Any?): String? {
        val link = (value as? String)?.takeIf { it.isNotEmpty() && it.length <= 500 && it.none { char -> char.isWhitespace() || char.isISOControl() || char == '\\' } } ?: return null
        if (!link.startsWith("https://", ignoreCase = true)) return null
        val rest = link.substring(8); val authority = rest.substring(0, rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) rest.length else it })
        if (authority.isEmpty() || '@' in authority) return null
        // A port must be 1 to 5 digits and at most 65535; the short-circuit order means toInt only
        // ever sees one to five digits. The host needs a dot, may not start with one and may not
        // contain "..".
        val colon = authority.indexOf(':'); val host = if (colon == -1) authority else authority.substring(0, colon); if (!authority.substringAfter(':', "").all(Char::isDigit)) return null; if (authority.contains(':').let { present -> if (present) authority.substringAfter(':', authority) else null }.let { it != null && (it.isEmpty() || it.length > 5 || it.toInt() > 65535) } || host.isEmpty() || '.' !in host || host.isNotEmpty() && host[0] == '.' || ".." in host) return null
        if (host.any { "<>\"%{}|^`[] ".contains(it) }) return null
        return link
    }
    /**
     * Returns null for blocks to leave out and throws for malformed ones. Type is required even on
     * hidden blocks.
     */
    private fun readBlock(value: Any?, now: LocaleSettings): Section? {
        val source = value as? Map<String, Any?> ?: invalidLocale()
        val type = source["type"] as? String ?: invalidLocale()
        // Only hidden: true is accepted; hidden: false or a non-boolean value rejects the layout.
        if (source.containsKey("hidden")) return if (asBoolean(source["hidden"]) == true) null else invalidLocale()
        if (source.containsKey("audience")) {
            val audience = source["audience"] as? Map<String, Any?> ?: invalidLocale(); val platforms = readStringList("platforms", audience); val languages = readStringList("languages", audience)
            // Each list that is present must match: the platforms must include "android", and the
            // languages must include now.language exactly.
            if (platforms != null && "android" !in platforms || languages != null && now.language !in languages) return null
        }
        return when (type) {
            "header" -> HeaderSection(asBoolean(source["showName"]) ?: invalidLocale())
            "status" -> StatusBlock(StatusDisplayState(asBoolean(source["showTimer"]) ?: invalidLocale(), asBoolean(source["showCountry"]) ?: invalidLocale(), asBooleanWithDefault(source, "showSpeed", false)))
            "actions" -> readActions(1, source["items"]).takeIf { it.isNotEmpty() }?.let { items -> ActionsEvent(items) }
            "connect" -> {
                // An unknown style rejects; the caption default depends on it, true only for
                // ROUND.
                val style = ConnectionTransport.entries.find { it.key == source["style"] } ?: invalidLocale()
                // The optional label and captions reject when present but invalid, while unknown
                // shape and animation names fall back to CIRCLE and NONE.
                ConnectSection(ConnectOptions(style, PolicyAppUntil.entries.find { it.key == source["size"] } ?: invalidLocale(), source["label"]?.let { plainTextOrNull(24, it) ?: invalidLocale() }, asBooleanWithDefault(source, "caption", style == ConnectionTransport.ROUND), source["captionConnect"]?.let { plainTextOrNull(40, it) ?: invalidLocale() }, source["captionDisconnect"]?.let { plainTextOrNull(40, it) ?: invalidLocale() }, readOptionalShortText("shape", source)?.let { raw -> ToolMode.entries.find { shape -> shape.key == raw } ?: ToolMode.CIRCLE } ?: ToolMode.CIRCLE, readOptionalShortText("animation", source)?.let { raw -> Progress.entries.find { animation -> animation.key == raw } ?: Progress.NONE } ?: Progress.NONE, source["animationColor"]?.let { hexColorOrNull(it) ?: invalidLocale() }))
            }
            "server" -> ServerSection(if (source.containsKey("changeButton")) asBoolean(source["changeButton"]) ?: invalidLocale() else false)
            "servers" -> ServersSection(asBooleanWithDefault(source, "showUpdated", true))
            "stories" -> StoriesSection.STORIES
            "add_buttons" -> AddButtonsEvent(asBoolean(source["qr"]) ?: invalidLocale(), asBoolean(source["paste"]) ?: invalidLocale()).takeIf { it.qrEnabled || it.pasteEnabled } ?: invalidLocale()
            "subscription" -> SubscriptionBlock(CardSettings(asBoolean(source["showTraffic"]) ?: invalidLocale(), asBoolean(source["showExpiry"]) ?: invalidLocale(), asBoolean(source["renewButton"]) ?: invalidLocale(), asBooleanWithDefault(source, "showUpdated", true), asBooleanWithDefault(source, "refreshButton", true), asBooleanWithDefault(source, "pingButton", false), asBooleanWithDefault(source, "collapseButton", false), asBooleanWithDefault(source, "menuButton", true)))
            "announcement" -> { val text = plainTextOrNull(200, source["text"]) ?: invalidLocale(); val link = source["link"]?.let { appLinkOrNull(it) ?: invalidLocale() }; val type = ShortcutType.entries.find { it.key == source["tone"] } ?: invalidLocale(); if (isActive(source, now)) AnnouncementSection(text, link, type) else null }
            "banner" -> { val title = source["title"]?.let { plainTextOrNull(48, it) ?: invalidLocale() }; val text = source["text"]?.let { plainTextOrNull(90, it) ?: invalidLocale() }; val link = source["link"]?.let { appLinkOrNull(it) ?: invalidLocale() }; val image = source["picture"]?.let { readImage(it) ?: invalidLocale() }; val fromColor = hexColorOrNull(source["colorFrom"]) ?: invalidLocale(); val toColor = hexColorOrNull(source["colorTo"]) ?: invalidLocale(); if (title == null && image == null) invalidLocale(); if (!isActive(source, now)) null else BannerSection(Banner(title, text, link, BannerIcon.fromValue(shortTextOrNull(source["icon"])) ?: BannerIcon.NONE, BannerShape.fromValue(shortTextOrNull(source["shape"])) ?: BannerShape.ROUNDED, shortTextOrNull(source["size"]).let { raw -> BannerSize.entries.find { size -> size.key == raw } ?: BannerSize.MEDIUM }, fromColor, toColor, image)) }
            "link_button" -> { val text = plainTextOrNull(30, source["text"]) ?: invalidLocale(); val color = source["color"]?.let { hexColorOrNull(it) ?: invalidLocale() }; if (source["link"] == null) null else LinkButtonSection(LinkButton(text, appLinkOrNull(source["link"]) ?: invalidLocale(), BannerIcon.fromValue(shortTextOrNull(source["icon"])) ?: BannerIcon.NONE, BannerShape.fromValue(shortTextOrNull(source["shape"])) ?: BannerShape.ROUNDED, shortTextOrNull(source["style"]).let { raw -> ShortcutItem.entries.find { style -> style.key == raw } ?: ShortcutItem.FILLED }, color, source["width"] == "half")) }
            else -> null
        }
    }

    /**
     * An absent key or null gives null; otherwise it must be a list of 1 to 10 strings.
     */
    private fun readStringList(key: String, value: Map<String, Any?>): List<String>? {
        val raw = value[key] ?: return null
        val items = raw as? List<*> ?: invalidLocale(); if (items.isEmpty() || items.size > 10 || items.any { it !is String }) invalidLocale(); return items.map { it as String }
    }

    // Checks the block's schedule and keeps the nearest upcoming start or end in lastUsed.
    private fun isActive(value: Map<String, Any?>, now: LocaleSettings): Boolean {
        // Times are epoch milliseconds compared against now.createdAt.
        val current = now.createdAt; val start = readInstant(value["startsAt"]); val end = readInstant(value["endsAt"])
        // An end at or before the start rejects the layout even when the block is otherwise shown.
        if (start != null && end != null && end <= start) invalidLocale()
        // A block that has not started records its start as a candidate boundary; with lastUsed
        // null and a start at 1000, lastUsed becomes 1000.
        if (start != null && current < start) { val nextChange = now.lastUsed; if (nextChange == null || start < nextChange) now.lastUsed = start; return false }
        if (end == null) return true
        // The end is exclusive: a block is inactive at exactly endsAt.
        if (current >= end) return false
        val nextChange = now.lastUsed
        // With lastUsed 5000 and an end at 3000, lastUsed becomes 3000; an end at 7000 leaves it
        // at 5000.
        if (nextChange == null || end < nextChange) now.lastUsed = end
        return true
    }

    private fun readInstant(value: Any?): Long? {
        if (value == null) return null
        // The regex accepts impossible values such as month 13, so Instant.parse below rejects
        // those.
        val text = value as? String ?: invalidLocale(); if (text.length != 24 || !text.matches(timestampPattern)) invalidLocale()
        return try {
            Instant.parse(text).toEpochMilli()
        } catch (e: Exception) {
            invalidLocale()
        }
    }
}
