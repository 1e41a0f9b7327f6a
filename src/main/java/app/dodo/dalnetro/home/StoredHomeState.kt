/*
 * Turns the stored subscriptions (flutter.subscriptionDataList) into the home screen state, as the
 * first commit's converter in HomeComponents.7.kt does; that file stays out of the build (it builds
 * another HomeState/ServerListItem and needs the block-rule, directive and sort stores, which are
 * not in the build), so only its core is here: each entry with an id and a links array becomes a
 * subscription item with its server rows, pinned ids first; a provider block rule that matches the
 * subscription (ProviderRepository's block list) marks it blocked with the rule's message as its
 * notice; otherwise the provider's directives may give the card its expiry banner or info notice
 * (providerNotice, from the same converter), and links that are account-expiration markers
 * (LinkSettings.matchExpiredKey) give it the account notice instead of servers. Preferences then supply the avatar, the last server link and the collapsed keys.
 * MainActivity.updateHomeState reads it.
 */
package app.dodo.dalnetro.home

import actions.ServerOrderReader
import android.content.Context
import android.net.Uri
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.geo.CachedFile
import app.dodo.dalnetro.geo.KeyRoutingDetails
import app.layout.BlockRules
import app.routing.RoutingConfig
import app.routing.SmartRouting
import app.layout.ProviderRepository
import app.storage.FlutterPrefs
import app.subscription.NoticeKind
import app.subscription.ProviderNotice
import app.subscription.Tint
import app.subscription.JsonValue
import app.subscription.LinkSettings
import java.time.Instant
import org.json.JSONObject

internal object StoredHomeState {

    @JvmStatic
    fun read(context: Context): HomeState2 {
        val flutterPrefs = FlutterPrefs(context, 0)
        val pinnedIds = flutterPrefs.getStringList("pinned_subscription_ids") ?: emptyList()
        // Map from subscription id to stored order.
        val storedProviderOrder = ServerOrderReader(flutterPrefs).getServerOrder()
        // The block list is read once under the cache's lock, so all entries are matched against
        // the same snapshot; a failing cache turns blocking off.
        val serverBlockRuntime = runCatching {
            val cache = ProviderRepository.getCache(context)
            synchronized(cache.lock) { cache.state }
        }.getOrNull()
        val langCode = runCatching { LanguageSettings.getCurrentOption(context).languageCode }.getOrDefault("en")
        val items = flutterPrefs.getSubscriptions().mapNotNull { json ->
            val id = json.opt("id")?.toString() ?: return@mapNotNull null
            val user = json.optJSONObject("user")
            val username = text(user, "username")
            val serviceName = text(json, "serviceName")
            val linksArray = json.optJSONArray("links") ?: return@mapNotNull null
            // Blank strings never count as servers.
            val allLinks = (0 until linksArray.length()).map { linksArray.optString(it) }.filter { it.isNotBlank() }
            // Links recognised as account-expiration markers are not usable servers; they yield
            // up to three distinct messages for the account notice (as in HomeComponents.7).
            val packedRuntime = json.optJSONObject("androidXrayBalancedRuntimeConfigsV1")
            val links = ArrayList<String>()
            val accountExpirationDetails = ArrayList<String>(3)
            var accountExpirationDetected = false
            for (key in allLinks) {
                val matchedKey = LinkSettings.matchExpiredKey(key, packedRuntime?.opt(key) as? String)
                if (matchedKey == null) {
                    links.add(key)
                    continue
                }
                // The flag is set even when no message is produced, so the account notice still
                // appears with its default text.
                accountExpirationDetected = true
                LinkSettings.expiredMessage(matchedKey, langCode)?.takeIf { it.isNotEmpty() }?.let { message ->
                    if (message !in accountExpirationDetails && accountExpirationDetails.size < 3) {
                        accountExpirationDetails.add(message)
                    }
                }
            }
            val servers = links.map { link ->
                // Without a provider description, the decoded part after '#' of the link is used.
                val description = link.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let { fragment ->
                    val decodedFragment = LinkSettings.urlDecodeOrNull(fragment.replace("+", "%20")) ?: fragment
                    ServerUrls.parseServerDescription(decodedFragment).description
                }
                ServerItem(link = link, name = hostFromLink(link), description = description, networkOnly = null, serviceServer = false)
            }
            val supportUrl = text(json, "supportUrl").ifEmpty { text(json.optJSONObject("providerProfile"), "supportUrl") }.ifEmpty { null }
            val providerName = text(json.optJSONObject("providerProfile"), "name").ifEmpty { null }
            // A match failure is treated as no match.
            // Provider directives (dodoProviderDirectivesV1): the string values of at most 500 characters.
            val directives = directives(json)
            val blockMatch = serverBlockRuntime?.let { state -> runCatching { ProviderRepository.toProviderInfo(state, json) }.getOrNull() }
            SubscriptionItem(
                id = id,
                name = username.ifEmpty { serviceName.ifEmpty { "DoDo" } },
                expiresAt = instant(user?.opt("expiresAt")),
                trafficUsed = user?.optString("trafficUsed")?.takeIf { it.isNotBlank() && it != "null" },
                trafficLimit = user?.optString("trafficLimit")?.takeIf { it.isNotBlank() && it != "null" },
                lastUpdatedAt = instant(json.opt("lastUpdatedAt")),
                servers = servers,
                pinned = id in pinnedIds,
                serviceName = serviceName.ifEmpty { null },
                username = username,
                providerName = providerName,
                providerLabel = providerName
                    ?: runCatching { Uri.parse(text(json, "subscriptionUrl")).host }.getOrNull()?.takeIf { it.isNotEmpty() }
                    ?: servers.singleOrNull()?.name,
                supportUrl = supportUrl,
                profileWebPageUrl = text(json, "profileWebPageUrl").ifEmpty { null },
                // Profile page, only when it differs from the support page.
                shareUrl = text(json, "profileWebPageUrl").ifEmpty { null }?.takeIf { !it.equals(supportUrl, ignoreCase = true) },
                directives = directives,
                // A matched block rule replaces whatever notice the provider's directives give.
                notice = blockMatch?.let { rule ->
                    ProviderNotice(NoticeKind.BLOCKED, Tint.RED, BlockRules.localizedMessage(rule, langCode, LocalizedStrings2.translate(langCode, "serviceBlocked")))
                } ?: providerNotice(directives, instant(user?.opt("expiresAt")), text(json, "profileWebPageUrl").ifEmpty { null }, langCode).let { providerWarning ->
                    // The account notice replaces any notice except the expiry banner.
                    if (accountExpirationDetected && providerWarning?.kind != NoticeKind.EXPIRY) {
                        accountNotice(accountExpirationDetails, text(json, "profileWebPageUrl").ifEmpty { null }, text(json, "supportUrl").ifEmpty { null }, langCode)
                    } else {
                        providerWarning
                    }
                },
                trafficResetAt = null,
                serverOrder = storedProviderOrder[id] ?: JsonValue.PROVIDER,
                blocked = blockMatch != null,
                placeholderLinks = allLinks.filter { it !in links }.toSet(),
                announcement = ServerUrls.sanitizeAndTruncate(4000, (json.opt("announcement") as? String) ?: json.opt("announce") as? String),
                logoUrl = text(json.optJSONObject("providerProfile"), "logoUrl").ifEmpty { null },
                serviceCard = null,
                qrContent = (json.opt("protectedSubscriptionLinkV1") as? String)
                    ?.takeIf { it.startsWith("dodoapp://crypt1/") && it.length <= 16 * 1024 }
                    ?: text(json, "subscriptionUrl").trim()
                        .takeIf { raw ->
                            val uri = runCatching { Uri.parse(raw) }.getOrNull()
                            // The protected link is preferred when it has the expected prefix
                            // and is at most 16 KiB. Otherwise the plain URL is kept only if
                            // it is http or https, has a non-empty host, has no user info and
                            // is at most 2048 UTF-8 bytes; if not, the value is null.
                            uri != null && (uri.scheme == "http" || uri.scheme == "https") &&
                                !uri.host.isNullOrEmpty() &&
                                uri.userInfo.isNullOrEmpty() &&
                                raw.toByteArray(Charsets.UTF_8).size <= 2048
                        },
            )
        }.sortedBy { it.id !in pinnedIds }

        val firstSubscriptionName = items.firstOrNull()?.name ?: "DoDo APP"
        val selectedAvatarId = AvatarResources.normalizeAvatarId(flutterPrefs.getString("selected_avatar_id"))
        // Stored as a list and turned into a set, so duplicate keys collapse into one.
        val storedCollapsedKeys = flutterPrefs.getStringList("dodo.android.collapsed_keys.v1")?.toSet() ?: emptySet()
        // The last server link is dropped when it is only a placeholder link of a subscription.
        val persistedLastServerLink = flutterPrefs.getString("last_server_link")
            ?.takeIf { stored -> items.none { subscription -> stored in subscription.placeholderLinks } }
        return HomeState2(firstSubscriptionName, selectedAvatarId, items, persistedLastServerLink, storedCollapsedKeys)
    }

    // The routing a key brings (its androidRoutingInputV1, parsed as the routing import parses it)
    // for the key's routing section: the profile's name, its remote DNS and the geo files it names.
    // The key's own geo files are not downloaded by this build, so they show as not loaded yet; the
    // connected profiles are the key's and the service profile stored for routing, by name.
    fun routingDetails(context: Context, json: JSONObject): KeyRoutingDetails? {
        val profile = text(json, "androidRoutingInputV1").takeIf { it.isNotBlank() }?.let { RoutingConfig.parseRoutingInput(it) } ?: return null
        val options = profile.providerOptions
        val stored = runCatching { SmartRouting(FlutterPrefs(context, 0)).loadProfile() }.getOrNull()
        return KeyRoutingDetails(
            profileName = profile.name,
            remoteDnsType = options["RemoteDNSType"] as? String,
            remoteDnsUrl = options["RemoteDNSDomain"] as? String,
            remoteDnsIp = options["RemoteDNSIP"] as? String,
            geosite = (options["Geositeurl"] as? String)?.let { CachedFile(it, null, null) },
            geoip = (options["Geoipurl"] as? String)?.let { CachedFile(it, null, null) },
            availableProfiles = listOfNotNull(profile.name, stored?.name).distinct(),
        )
    }

    // Provider directives (dodoProviderDirectivesV1): the string values of at most 500 characters
    // (also the directive rows of the provider details, parseProviderDetails).
    fun directives(json: JSONObject): Map<String, String> = json.optJSONObject("dodoProviderDirectivesV1")?.let { d ->
        d.keys().asSequence().mapNotNull { key -> (d.opt(key) as? String)?.takeIf { it.length <= 500 }?.let { key to it } }.toMap()
    }.orEmpty()

    /**
     * The account notice of HomeComponents.7: the collected expiration messages joined by
     * newlines, or the default translated expiry text. Its button prefers the profile page over
     * the subscription's own support page, labelled to match its target.
     */
    @JvmStatic
    fun accountNotice(details: List<String>, userProfileLink: String?, supportUrl: String?, langCode: String): ProviderNotice {
        val renewalButtonLink = Directives.validateUrl(userProfileLink ?: supportUrl)
        return ProviderNotice(
            NoticeKind.ACCOUNT,
            Tint.RED,
            if (details.isEmpty()) LocalizedStrings2.translate(langCode, "expired") else details.joinToString("\n"),
            renewalButtonLink?.let { LocalizedStrings2.translate(langCode, if (userProfileLink != null) "botOrSite" else "support") },
            renewalButtonLink,
        )
    }

    /**
     * The provider's notice on the subscription card, as HomeComponents.7 builds it: the expiry
     * banner shows only in the last three days before expiry (or after it); otherwise an info
     * directive may supply the notice.
     */
    @JvmStatic
    fun providerNotice(directives: Map<String, String?>, expiresAt: Instant?, userProfileLink: String?, langCode: String, now: Long = System.currentTimeMillis()): ProviderNotice? {
        val expiresInMillis = expiresAt?.let { it.toEpochMilli() - now }
        // The banner needs either a true "sub-expire" or custom banner text, plus a known
        // expiry at most 259,200,000 ms (three days) away. Already-passed expiries also
        // qualify.
        return if ((Directives.isTrueValue(directives["sub-expire"]) || directives["expiry-banner-text"] != null) &&
            expiresInMillis != null && expiresInMillis <= 3L * 24 * 3600 * 1000
        ) {
            val diff = expiresInMillis
            val isExpired = diff <= 0
            // Days are rounded up and clamped to 1..3. Thirty-six hours gives ceil(1.5) = 2,
            // and ten minutes gives 1. An expired value is clamped to 1, but the expired text
            // does not use it.
            val daysLeft = kotlin.math.ceil(diff.toDouble() / (24 * 3600 * 1000)).toInt().coerceIn(1, 3)
            val defaultWarnText = if (isExpired) {
                when (langCode.lowercase().take(2)) {
                    "fa" -> "اعتبار کلید تمام شده است!"
                    "ru" -> "Срок ключа истёк"
                    "ar" -> "انتهت صلاحية المفتاح!"
                    "zh" -> "密钥已到期！"
                    "vi" -> "Khóa đã hết hạn!"
                    else -> "Key has expired!"
                }
            } else {
                // The Russian, Arabic and English texts choose their singular or plural
                // wording from daysLeft.
                when (langCode.lowercase().take(2)) {
                    "fa" -> "اعتبار کلید تا $daysLeft روز دیگر به پایان می\u200cرسد"
                    "ru" -> "Срок ключа закончится через $daysLeft ${if (daysLeft == 1) "день" else "дня"}"
                    "ar" -> if (daysLeft == 1) "تنتهي صلاحية المفتاح خلال يوم واحد" else if (daysLeft == 2) "تنتهي صلاحية المفتاح خلال يومين" else "تنتهي صلاحية المفتاح خلال $daysLeft أيام"
                    "zh" -> "密钥将在 $daysLeft 天后到期"
                    "vi" -> "Khóa sẽ hết hạn sau $daysLeft ngày"
                    else -> "Key expires in $daysLeft ${if (daysLeft == 1) "day" else "days"}"
                }
            }
            // The first present directive among the three button keys wins, and the user's
            // profile page is the last fallback.
            val bLinkRaw = directives["sub-expire-button-link"]
                ?: directives["expiry-banner-button-url"]
                ?: directives["expiry-banner-url"]
                ?: userProfileLink
            // When validation rejects the link, the notice gets neither button text nor a
            // button link.
            val bLink = Directives.validateUrl(bLinkRaw)
            // Assign tint: Red if expired, Orange if close to expiry
            ProviderNotice(
                NoticeKind.EXPIRY,
                if (isExpired) Tint.RED else Tint.ORANGE,
                directives["expiry-banner-text"] ?: defaultWarnText,
                bLink?.let {
                    // Custom button text is used only when a valid link exists; otherwise
                    // buttonText stays null.
                    directives["expiry-banner-button-text"] ?: when (langCode.lowercase().take(2)) {
                        "fa" -> "تمدید"
                        "ru" -> "Продлить"
                        "ar" -> "تجديد"
                        "zh" -> "续费"
                        "vi" -> "Gia hạn"
                        else -> "Renew"
                    }
                },
                bLink,
                Directives.normalizeHexColor(directives["expiry-banner-bg-color"]),
                Directives.normalizeHexColor(directives["expiry-banner-text-color"]),
                Directives.normalizeHexColor(directives["expiry-banner-button-color"]),
                Directives.normalizeHexColor(directives["expiry-banner-button-text-color"]),
            )
        } else {
            val subInfoText = directives["sub-info-text"]
            // A value that reads as false turns the info notice off even though the key is
            // present.
            if (subInfoText != null && !Directives.isFalseValue(subInfoText)) {
                // Any other colour, or no colour at all, gives blue.
                val tint = when (directives["sub-info-color"]?.lowercase()) {
                    "red" -> Tint.RED
                    "green" -> Tint.GREEN
                    else -> Tint.BLUE
                }
                val btnText = directives["sub-info-button-text"]
                val btnLink = Directives.validateUrl(directives["sub-info-button-link"])
                // A button is attached only when both its text and a validated link are
                // present.
                if (btnText != null && btnLink != null) {
                    ProviderNotice(NoticeKind.INFO, tint, subInfoText, btnText, btnLink)
                } else {
                    ProviderNotice(NoticeKind.INFO, tint, subInfoText)
                }
            } else {
                null
            }
        }
    }

    /**
     * The directive value rules of app.subscription.ProviderUtils (isTrueValue, isFalseValue,
     * validateUrl, normalizeHexColor).
     */
    private object Directives {
        fun isTrueValue(value: String?) = value?.lowercase() in listOf("1", "true", "yes")

        fun isFalseValue(value: String) = value.lowercase() in listOf("0", "false", "off")

        fun validateUrl(input: String?): String? {
            val url = input?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val scheme = runCatching { java.net.URI(url).scheme?.lowercase() }.getOrNull()
            return url.takeIf { scheme in listOf("https", "http", "tg", "dodoapp", "dodo") }
        }

        // Only 6 or 8 hex digits pass, so " ff00aa" becomes "#FF00AA" and "#abc" yields null.
        fun normalizeHexColor(raw: String?): String? {
            val color = raw?.trim()?.removePrefix("#") ?: return null
            if (color.length != 6 && color.length != 8) return null
            return if (color.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) "#" + color.uppercase() else null
        }
    }

    // The string under key, "" when missing or null.
    private fun text(json: JSONObject?, key: String): String =
        json?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

    // Epoch seconds or milliseconds (values above 1e11 are milliseconds), or an ISO-8601 text.
    private fun instant(value: Any?): Instant? = when (value) {
        is Number -> value.toLong().let { if (it > 100_000_000_000L) Instant.ofEpochMilli(it) else Instant.ofEpochSecond(it) }
        is String -> value.toLongOrNull()?.let { instant(it) } ?: runCatching { Instant.parse(value) }.getOrNull()
        else -> null
    }
}
