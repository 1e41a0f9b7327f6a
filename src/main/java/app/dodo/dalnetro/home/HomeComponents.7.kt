/*
 * Turns the stored subscription JSON objects into the home screen state. Each entry becomes a
 * subscription item with its usable server rows, route tags, notices and metadata, and the items
 * are then sorted with the pinned ids taken into account. Shared inputs are read once before the
 * per-entry loop: local block rules and their marked links, a snapshot of the server-side block
 * state, pinned ids, language, stored server orders and a single timestamp. Lookups against
 * optional stores run inside runCatching, so a failing store turns off only its own feature and
 * does not stop the build. Preferences then supply the avatar, the last server link and the
 * collapsed keys.
 */
package app.dodo.dalnetro.home

import app.layout.ServiceServerPlan
import app.layout.BlockManager
import app.layout.ProviderRepository
import app.layout.DataParsers
import app.layout.BlockRules
import app.storage.FlutterPrefs
import app.subscription.ProviderUtils
import app.subscription.LinkSettings
import app.subscription.NoticeKind
import app.subscription.ProviderNotice
import app.subscription.JsonValue
import app.subscription.Tint
import app.network.NetworkDirectives
import app.network.RouteRuleInput
import app.network.SortComparator
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.home.ServerUrls
import app.dodo.dalnetro.home.AvatarResources
import app.dodo.dalnetro.home.SubscriptionItem
import actions.ServerOrderReader

import android.content.Context
import android.net.Uri
import java.time.Instant
import java.util.ArrayList

import org.json.JSONObject

object HomeComponents {

    /**
     * Builds the [HomeState] from the subscription JSON objects. Entries without an id
     * or a links array are skipped.
     */
    fun X(
        context: Context,
        subscriptions: ArrayList<JSONObject>,
    ): HomeState {
        // If creating the manager throws, the local rules are null and every dependent lookup
        // below falls back to empty or default values. A failing refresh is ignored and the
        // manager is still used.
        val useLocalBlockRules = runCatching { BlockManager.lock.getOrCreate(context) }.getOrNull()?.also {
            runCatching { it.refresh() }
        }
        val localBlockRules = useLocalBlockRules?.rules
        // Keyed by subscription id and read later as marked[id] when the plan is decoded. It is an
        // empty map when there are no local rules or the read fails.
        val marked = localBlockRules?.let { m -> runCatching { m.markStore.getMarkedLinks() }.getOrNull() } ?: emptyMap()
        val serverBlockRuntime = runCatching {
            val cache = ProviderRepository.instance.getCache(context)
            // The state is read while holding the cache's own lock, so all entries are matched
            // against the same snapshot at the end of the loop.
            synchronized(cache.lock) { cache.currentState }
        }.getOrNull()
        val flutterPrefs = FlutterPrefs(context, 0)
        val pinnedIds = flutterPrefs.getStringList("pinned_subscription_ids") ?: emptyList()
        val langCode = runCatching { LanguageSettings.read(context).code }.getOrDefault("en")
        // One instant serves the whole build: the expiry window, plan decoding and the refill-date
        // range all compare against this value.
        val now = System.currentTimeMillis()
        val orderReader = ServerOrderReader(flutterPrefs)
        // Map from subscription id to stored order. A stored entry takes precedence over the
        // provider's sort directive further down.
        val storedProviderOrder = orderReader.getServerOrder()

        val sortedItems = subscriptions.mapNotNull { json ->
            val id = json.opt("id")?.toString() ?: return@mapNotNull null
            val user = json.optJSONObject("user")
            // A username carrying "?serverDescription=" is replaced by its cleaned base part, when that is not empty
            val rawName = Z(user, "username")
            // For example, "name?serverDescription=x" is replaced by the cleaned label. If
            // cleaning leaves an empty string, the raw name is kept, query part included.
            val username = if (rawName.contains("?serverDescription=", ignoreCase = true)) {
                val parsed = ServerUrls.parseServerDescription(rawName).label
                ServerUrls.cleanTitle(parsed).takeIf { it.isNotEmpty() } ?: rawName
            } else {
                rawName
            }
            val serviceName = Z(json, "serviceName")

            val linksArray = json.optJSONArray("links") ?: return@mapNotNull null
            // Support page of the subscription, falling back to the provider profile's one.
            val supportUrlValid = U(
                Z(json, "supportUrl").ifEmpty {
                    Z(json.optJSONObject("providerProfile"), "supportUrl")
                },
            )
            val packedRuntime = json.optJSONObject("androidXrayBalancedRuntimeConfigsV1")
            // Blank strings are removed here, so they never count as usable links or as
            // placeholder links.
            val allLinks = (0 until linksArray.length()).map { linksArray.optString(it) }.filter { it.isNotBlank() }
            // Links recognised as account-expiration markers are not usable servers; they yield
            // up to three distinct localized messages for the account notice.
            val runtimeByKey = packedRuntime?.keys()?.asSequence()?.associateWith { packedRuntime.optString(it) }.orEmpty()
            // Keeps the provider's link order, which the server rows and the route-rule input
            // follow.
            val usableLinks = ArrayList<String>()
            val accountExpirationDetails = ArrayList<String>(3)
            var accountExpirationDetected = false
            for (key in allLinks) {
                // Each link is checked together with its own packed runtime string, if it has one.
                // A null result means the link is an ordinary server.
                val matchedKey = LinkSettings.matchExpiredKey(key, runtimeByKey[key])
                if (matchedKey == null) {
                    usableLinks.add(key)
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
            // Per-link server descriptions supplied by the provider.
            val serverDescriptions = json.optJSONObject("dodoServerDescriptionsV1")
            // This one map feeds the banners, hide-url, the refill date and the sort type below.
            val directives = ProviderUtils.toAllowedMap(json.optJSONObject("dodoProviderDirectivesV1"))
            val cachedSettings = localBlockRules?.let { m ->
                runCatching { m.findSettings(id) }.getOrNull()
            }
            // The plan combines the provider directives with the cached local settings stored for
            // this subscription id.
            val securityRulePlan = NetworkDirectives.parseDirectives(directives, cachedSettings)
            // Rules are resolved only for an active plan. Any failure leaves an empty map, so
            // every server row gets a null networkTag.
            val routeRulesByOriginalKey = securityRulePlan.takeIf { it.isActive() }?.let { plan ->
                runCatching {
                    val processed = usableLinks.map { key ->
                        RouteRuleInput(
                            key,
                            d0(key),
                            ServerUrls.networkTagOf(key),
                            packedRuntime?.opt(key) as? String,
                        )
                    }
                    // The result is keyed by the original link string and looked up once per
                    // server row.
                    NetworkDirectives.resolveRules(processed, plan)
                }.getOrNull()
            }.orEmpty()
            val marking = localBlockRules?.let { m -> runCatching { m.findMarking(id) }.getOrNull() }
            // A plan is decoded only when a stored marking exists for this id. Without one, or
            // when decoding throws, DEFAULT is used.
            val decoded = marking?.let { storedMarking ->
                runCatching {
                    DataParsers.buildStateFromJson(json, storedMarking, marked[id], now, langCode)
                }.getOrNull()
            } ?: ServiceServerPlan.DEFAULT
            // These links both filter the rows and set each row's isBlocked flag.
            val allowedKeys = decoded.serviceLinks
            // Unless the plan shows them as rows, links listed by the plan are left out.
            val links = if (!decoded.showRow && allowedKeys.isNotEmpty()) {
                // Example: usable [a, b, c] with plan links {b} and showRow false gives rows [a,
                // c]. With showRow true all three rows stay and b is flagged isBlocked.
                usableLinks.filter { it !in allowedKeys }
            } else {
                usableLinks
            }
            // Provider descriptions are cut to 500 characters. Links without a string entry map to
            // null and fall back to their fragment below.
            val serverDescriptionsByKey = links.associateWith { key ->
                (serverDescriptions?.opt(key) as? String)?.let { description ->
                    ServerUrls.sanitizeAndTruncate(500, description)
                }
            }
            // Example: the fragment "My+Server" becomes "My%20Server" before decoding, so '+'
            // reads as a space. If decoding returns null, the raw fragment is parsed instead.
            val servers = links.map { link ->
                // Without a provider description, the decoded part after '#' of the link is used.
                val description = serverDescriptionsByKey[link]
                    ?: link.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let { fragment ->
                        val decodedFragment = LinkSettings.decodeComponent(fragment.replace("+", "%20")) ?: fragment
                        ServerUrls.parseServerDescription(decodedFragment).description
                    }
                ServerListItem(
                    link = link,
                    name = d0(link),
                    description = description,
                    networkTag = routeRulesByOriginalKey[link],
                    isBlocked = link in allowedKeys,
                )
            }

            val expiresAt = V(user?.opt("expiresAt"))

            // User-scoped profile web page, if any.
            val userProfileLink = Z(json, "profileWebPageUrl").ifEmpty { null }

            // The expiry banner shows only in the last three days before expiry (or after it);
            // otherwise an info directive may supply the notice.
            val expiresInMillis = expiresAt?.let { it.toEpochMilli() - now }
            // The banner needs either a true "sub-expire" or custom banner text, plus a known
            // expiry at most 259,200,000 ms (three days) away. Already-passed expiries also
            // qualify.
            val providerWarning: ProviderNotice? = if ((ProviderUtils.isTrueValue(directives["sub-expire"]) || directives["expiry-banner-text"] != null) &&
                expiresInMillis != null && expiresInMillis <= 3L * 24 * 3600 * 1000
            ) {
                val diff = expiresInMillis
                val isExpired = diff <= 0
                // Days are rounded up and clamped to 1..3. Thirty-six hours gives ceil(1.5) = 2,
                // and ten minutes gives 1. An expired value is clamped to 1, but the expired text
                // does not use it.
                val daysLeft = AppUiHelpers.coerceIntIn(
                    kotlin.math.ceil(diff.toDouble() / (24 * 3600 * 1000)).toInt(),
                    1,
                    3,
                )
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
                val bLink = ProviderUtils.validateUrl(bLinkRaw)

                // Assign tint: Red if expired, Orange if close to expiry
                val noticeKind = NoticeKind.EXPIRY
                val defaultTint = if (isExpired) Tint.RED else Tint.ORANGE

                ProviderNotice(
                    kind = noticeKind,
                    tint = defaultTint,
                    text = directives["expiry-banner-text"] ?: defaultWarnText,
                    buttonText = bLink?.let {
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
                    buttonLink = bLink,
                    bgColor = ProviderUtils.normalizeHexColor(directives["expiry-banner-bg-color"]),
                    textColor = ProviderUtils.normalizeHexColor(directives["expiry-banner-text-color"]),
                    btnColor = ProviderUtils.normalizeHexColor(directives["expiry-banner-button-color"]),
                    btnTextColor = ProviderUtils.normalizeHexColor(directives["expiry-banner-button-text-color"]),
                )
            } else {
                val subInfoText = directives["sub-info-text"]
                // A value that reads as false turns the info notice off even though the key is
                // present.
                if (subInfoText != null && !ProviderUtils.isFalseValue(subInfoText)) {
                    val colorRaw = directives["sub-info-color"]?.lowercase()
                    // Any other colour, or no colour at all, gives blue.
                    val tint = when (colorRaw) {
                        "red" -> Tint.RED
                        "green" -> Tint.GREEN
                        else -> Tint.BLUE
                    }
                    val btnText = directives["sub-info-button-text"]
                    val btnLink = ProviderUtils.validateUrl(directives["sub-info-button-link"])

                    // A button is attached only when both its text and a validated link are
                    // present.
                    if (btnText != null && btnLink != null) {
                        ProviderNotice(
                            kind = NoticeKind.INFO,
                            tint = tint,
                            text = subInfoText,
                            buttonText = btnText,
                            buttonLink = btnLink,
                        )
                    } else {
                        ProviderNotice(kind = NoticeKind.INFO, tint = tint, text = subInfoText)
                    }
                } else {
                    null
                }
            }

            // Account notice: the collected expiration messages joined by newlines, or the
            // default localized text. Its button prefers the profile page over the support page.
            val expirationNotice: ProviderNotice? = if (accountExpirationDetected) {
                // Only the subscription's own supportUrl is read here, without the
                // provider-profile fallback used for supportUrlValid.
                val renewalTarget = Z(json, "supportUrl").ifEmpty { null }
                val renewalLink = userProfileLink ?: renewalTarget
                val renewalButtonLink = ProviderUtils.validateUrl(renewalLink)
                val kind = NoticeKind.ACCOUNT
                val tint = Tint.RED
                ProviderNotice(
                    kind = kind,
                    tint = tint,
                    text = if (accountExpirationDetails.isEmpty()) {
                        // When no message was collected, the default translated expiry text is
                        // shown.
                        LinkSettings.translate(langCode, LinkSettings.expiredTexts)
                    } else {
                        accountExpirationDetails.joinToString("\n")
                    },
                    buttonText = renewalButtonLink?.let {
                        // The label matches the target: the profile label when the profile page is
                        // the link, and the support label otherwise.
                        if (userProfileLink != null) {
                            LinkSettings.translate(langCode, LinkSettings.profileButtonTexts)
                        } else {
                            when (langCode.lowercase().take(2)) {
                                "fa" -> "پشتیبانی"
                                "ru" -> "Поддержка"
                                "ar" -> "الدعم"
                                "zh" -> "支持"
                                "vi" -> "Hỗ trợ"
                                else -> "Support"
                            }
                        }
                    },
                    buttonLink = renewalButtonLink,
                )
            } else {
                null
            }

            val item = SubscriptionItem(
                id = id,
                name = username.ifEmpty { serviceName.ifEmpty { "DoDo" } },
                expiresAt = expiresAt,
                trafficUsed = user?.optString("trafficUsed")?.takeIf { it.isNotBlank() && it != "null" },
                trafficLimit = user?.optString("trafficLimit")?.takeIf { it.isNotBlank() && it != "null" },
                lastUpdatedAt = V(json.opt("lastUpdatedAt")),
                servers = servers,
                isPinned = id in pinnedIds,
                serviceName = serviceName.ifEmpty { null },
                username = username,
                providerName = Z(json.optJSONObject("providerProfile"), "name").ifEmpty { null },
                providerLabel = Z(json.optJSONObject("providerProfile"), "name").ifEmpty { null }
                    ?: runCatching { Uri.parse(Z(json, "subscriptionUrl")).host }.getOrNull()
                        ?.takeIf { it.isNotEmpty() }
                    ?: servers.singleOrNull()?.name,
                supportUrl = supportUrlValid,
                // Profile page, only when it differs from the support page.
                shareUrl = U(Z(json, "profileWebPageUrl"))?.takeIf { !it.equals(supportUrlValid, ignoreCase = true) },
                protectedLink = if (ProviderUtils.isTrueValue(directives["hide-url"])) {
                    // A true "hide-url" directive removes the link completely, including the
                    // protected form.
                    null
                } else {
                    (json.opt("protectedSubscriptionLinkV1") as? String)
                        ?.takeIf { it.startsWith("dodoapp://crypt1/") && it.length <= 16 * 1024 }
                        ?: Z(json, "subscriptionUrl").trim()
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
                            }
                },
                directives = directives,
                providerNotice = if (expirationNotice != null && providerWarning?.kind != NoticeKind.EXPIRY) {
                    // The account notice replaces any notice except the expiry banner. For
                    // example, an info notice together with expired links shows the account
                    // notice.
                    expirationNotice
                } else {
                    providerWarning
                },
                // Refill date: digits only, in seconds or milliseconds, accepted only when it lies
                // in the future and at most about two years ahead.
                refillAt = directives["subscription-refill-date"]?.let { raw ->
                    if (raw.isEmpty() || raw.length > 13 || !raw.all { it in '0'..'9' }) return@let null
                    // At most 13 digits, so the value converts to a double exactly.
                    val value = raw.toDouble()
                    // Values above 1e11 are treated as milliseconds. "2000000000" is read as
                    // seconds and becomes 2e12 ms, while "2000000000000" is divided by 1000 and
                    // then multiplied back to the same 2e12 ms.
                    val millis = (if (value > 100_000_000_000.0) value / 1_000.0 else value) * 1_000.0
                    // The upper bound of 63,244,800,000 ms is 732 days. Dates at or before now are
                    // dropped.
                    millis.toLong().takeIf { it > now && it - now <= 63_244_800_000L }?.let(Instant::ofEpochMilli)
                },
                // Stored order first, then the provider's sort directive.
                serverOrder = storedProviderOrder[id] ?: run {
                    // "subscriptions-sort-type" takes precedence over "sort-order". Unknown or
                    // missing values fall back to PROVIDER.
                    val raw = directives["subscriptions-sort-type"] ?: directives["sort-order"]
                    when (raw?.lowercase()) {
                        "name", "alphabet" -> JsonValue.NAME
                        "ping" -> JsonValue.PING
                        else -> JsonValue.PROVIDER
                    }
                },
                isNetworkBlocked = false,
                placeholderLinks = allLinks
                    .filter { it.isNotBlank() && it !in usableLinks }
                    .toSet(),
                announcement = ServerUrls.sanitizeAndTruncate(
                    4000,
                    (json.opt("announcement") as? String) ?: json.opt("announce") as? String,
                ),
                logoUrl = Z(json.optJSONObject("providerProfile"), "logoUrl").ifEmpty { null },
                card = decoded.card,
            )
            // Blocking is checked last, against the snapshot taken before the loop. A match
            // failure is treated as no match.
            val blockMatch = serverBlockRuntime?.let { state ->
                runCatching { ProviderRepository.matchRule(state, json) }.getOrNull()
            }
            // A matched rule sets the blocked flag and replaces whatever notice was chosen above
            // with the blocked notice.
            blockMatch?.let { rule ->
                item.copy(
                    isNetworkBlocked = true,
                    providerNotice = ProviderNotice(
                        kind = NoticeKind.BLOCKED,
                        tint = Tint.RED,
                        text = BlockRules.localizedMessage(rule, langCode, LocalizedStrings2.translate(langCode, "serviceBlocked")),
                    ),
                )
            } ?: item
        }.sortedWith(SortComparator(7, pinnedIds))

        // Taken from the first item after sorting, so it depends on the comparator order. An empty
        // list gives the fixed fallback name.
        val firstSubscriptionName = sortedItems.firstOrNull()?.name ?: "DoDo APP"
        val selectedAvatarId = AvatarResources.normalizeAvatarId(flutterPrefs.getString("selected_avatar_id"))
        // The last server link is dropped when it is only a placeholder link of a subscription.
        val persistedLastServerLink = flutterPrefs.getString("last_server_link")
            ?.takeIf { stored -> sortedItems.none { subscription -> stored in subscription.placeholderLinks } }

        // Stored as a list and turned into a set, so duplicate keys collapse into one.
        val storedCollapsedKeys = flutterPrefs.getStringList("dodo.android.collapsed_keys.v1")?.toSet() ?: emptySet()

        // The state combines the sorted items with values read from preferences. The subscription
        // list itself is not changed after sorting.
        return HomeState(
            userName = firstSubscriptionName,
            avatarId = selectedAvatarId,
            subscriptions = sortedItems,
            lastServerLink = persistedLastServerLink,
            collapsedSubscriptionIds = storedCollapsedKeys,
        )
    }

}
