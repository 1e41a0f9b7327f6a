/*
 * Turns the stored subscriptions (flutter.subscriptionDataList) into the home screen state, as the
 * first commit's converter in HomeComponents.7.kt does; that file stays out of the build (it builds
 * another HomeState/ServerListItem and needs the block-rule, directive and sort stores, which are
 * not in the build), so only its core is here: each entry with an id and a links array becomes a
 * subscription item with its server rows, pinned ids first; a provider block rule that matches the
 * subscription (ProviderRepository's block list) marks it blocked with the rule's message as its
 * notice. Preferences then supply the avatar, the last server link and the collapsed keys.
 * MainActivity.updateHomeState reads it.
 */
package app.dodo.dalnetro.home

import actions.ServerOrderReader
import android.content.Context
import android.net.Uri
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.ui.LocalizedStrings2
import app.layout.BlockRules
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
            val links = (0 until linksArray.length()).map { linksArray.optString(it) }.filter { it.isNotBlank() }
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
                directives = emptyMap(),
                notice = blockMatch?.let { rule ->
                    ProviderNotice(NoticeKind.BLOCKED, Tint.RED, BlockRules.localizedMessage(rule, langCode, LocalizedStrings2.translate(langCode, "serviceBlocked")))
                },
                trafficResetAt = null,
                serverOrder = storedProviderOrder[id] ?: JsonValue.PROVIDER,
                blocked = blockMatch != null,
                placeholderLinks = emptySet(),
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
        return HomeState2(firstSubscriptionName, selectedAvatarId, items, flutterPrefs.getString("last_server_link"), storedCollapsedKeys)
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
