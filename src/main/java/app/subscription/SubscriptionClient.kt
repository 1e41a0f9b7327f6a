/*
 * Adds what the user pastes, scans or opens as a deep link, and refreshes stored subscriptions.
 * Behind MainActivity.subscriptionClient() (ConnectTask kinds 3 and 5) and
 * MainActivity.getConnectRepository() (MainActivityCallback kind 11); written from those callers,
 * with only the members they call. addLink splits the text with LinkParser: a subscription URL is
 * fetched with SubscriptionFetcher, its body parsed by LinkExtractor and its headers by
 * SubscriptionParser, and stored as a SubscriptionProfile; share links (vless://, trojan://, ...)
 * are stored as one profile without a subscription URL, whose links are the servers. Profiles go
 * to flutter.subscriptionDataList, an existing one for the same URL is replaced under its id.
 * The callers' notify flag and last argument do not change what is stored; they show the toasts.
 */
package app.subscription

import android.content.Context
import app.layout.ProviderRepository
import app.layout.Rule
import app.model.ParsedSubscription
import app.net.parseUriOrNull
import app.storage.FlutterPrefs
import connect.ServerConnector
import java.util.UUID
import N0.SubscriptionException
import N0.SubscriptionLinkDecoder
import org.json.JSONObject
import subscription.SubscriptionInfo

class SubscriptionClient(private val context: Context) {

    /**
     * Resolved with the ids of the stored profiles (complete when every item of the text was
     * added), or SubscriptionError with the error of the first item that failed and the ids
     * stored before it. Text holding no link gives LoadFailedResult(INVALID_URL).
     */
    fun addLink(link: String, notify: Boolean, unused: Any?): ConnectResult {
        val items = if (link.isBlank()) emptyList() else LinkParser.parseLinks(link).filter { it.isNotBlank() }
        val added = ArrayList<String>()
        val servers = ArrayList<String>()
        var error: LocalizedError? = null
        for (item in items) {
            val lower = UrlUtils.lowercase(item.trim())
            val failure: LocalizedError? = when {
                LinkParser.isCryptLink(item) ->
                    // A protected link opens with the key set the app ships (MultiProvider kind 12's
                    // asset) to its subscription URL, which is then fetched as any other; a missing
                    // key set or a link that does not open reports the decoder's code.
                    try {
                        val keys = context.assets.open("crypto/subscription-crypto-keys.private.json").bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
                        val opened = SubscriptionLinkDecoder(keys).decryptLink(item.trim())
                        val url = opened["url"] as String
                        val id = store(load(url, findId(url), item.trim(), opened["requireAge"] == true))
                        added += id
                        blockRule(id)?.let { ResourceError(it) }
                    } catch (e: SubscriptionException) {
                        ErrorCodeResult(e.code)
                    } catch (e: java.io.IOException) {
                        ErrorCodeResult("keys")
                    } catch (e: SubscriptionLoadException) {
                        e.toError()
                    }
                lower.startsWith("http://") || lower.startsWith("https://") ->
                    try {
                        val id = store(load(item.trim(), findId(item.trim())))
                        added += id
                        // A provider block rule that matches the stored subscription refuses it
                        // (ResourceError: its text is the rule's message); it stays stored and
                        // its card shows the rule.
                        blockRule(id)?.let { ResourceError(it) }
                    } catch (e: SubscriptionLoadException) {
                        e.toError()
                    }
                LinkParser.isProxyLink(item) -> {
                    servers += item.trim()
                    null
                }
                else -> invalidLink()
            }
            if (failure != null && error == null) error = failure
        }
        if (servers.isNotEmpty()) {
            val remark = LinkSplitter.getRemark(servers.first(), null)
            added += store(SubscriptionProfile(id = newId(), user = SubscriptionInfo(username = remark ?: ""), links = servers, subscriptionUrl = ""))
        }
        if (error == null && added.isEmpty()) error = invalidLink()
        return if (error != null) SubscriptionError(error, added) else Resolved(added, true)
    }

    /** The same import for a link opened from outside (deep link); see addLink. */
    fun connect(link: String, notify: Boolean, unused: Any?): ConnectResult = addLink(link, notify, unused)

    /**
     * Fetches the stored subscription id again and replaces its profile. Tagged(id, changed) when
     * stored, Sentinel.ONE for a profile without a subscription URL (nothing to fetch),
     * Sentinel.TWO for an id that is not stored, FailedFetch(error, retryable, false) otherwise.
     */
    fun refresh(id: String, unused: Any?): FetchResult {
        val stored = FlutterPrefs(context, 0).getSubscriptions().firstOrNull { it.optString("id") == id }
            ?: return Sentinel.TWO
        val url = stored.optString("subscriptionUrl").trim()
        if (url.isEmpty()) return Sentinel.ONE
        return try {
            val profile = load(url, id)
            val changed = stored.optJSONArray("links")?.let { a -> List(a.length()) { a.optString(it) } } != profile.links
            store(profile)
            Tagged(id, changed)
        } catch (e: SubscriptionLoadException) {
            val error = e.toError()
            FailedFetch(error, error.shouldRetry(), false)
        }
    }

    /**
     * Fetches url and builds its profile under id (with the protected link it was opened from, if
     * any); a body without links, or one the converter refuses (a WireGuard config, a JSON that is no
     * profile), is UNSUPPORTED.
     */
    private fun load(url: String, id: String?, protectedLink: String? = null, requiresAge: Boolean = false): SubscriptionProfile {
        var body = ""
        var redirect: RedirectInfo? = null
        val parser = ContentParser { text, _, urls ->
            body = text
            (try { LinkExtractor.parseBody(text) } catch (e: InvalidInputException) { null })?.takeIf { it.directLinks.isNotEmpty() }?.let { redirect = urls; ResponseData(it, true, false, emptyMap()) }
        }
        val result = SubscriptionFetcher(
            SubscriptionFetcher2(HttpFetcher()), url, linkedMapOf("user-agent" to "DoDoApp"), parser, { true }, false,
            { throw SubscriptionLoadException(ErrorCode.PROTECTED_RESPONSE) }, emptyList(), emptyList(), emptyList(), false, null, false, null,
        ).fetch()
        val links = (result.body as ParsedSubscription).directLinks
        val info = SubscriptionParser.mergeResults(body, result.headers)
        return SubscriptionProfile(
            id = id ?: newId(),
            user = SubscriptionInfo(
                username = info.title ?: "",
                expiresAt = info.userInfo["expiresAt"],
                trafficUsed = info.userInfo["traffic_used"] ?: "0",
                trafficLimit = info.userInfo["traffic_limit"] ?: "0",
            ),
            links = links,
            subscriptionUrl = url,
            supportUrl = info.supportUrl,
            profileWebPageUrl = info.profileWebPageUrl,
            announcement = info.announce,
            updateIntervalHours = info.updateIntervalHours,
            subscriptionFallbacks = result.subscriptionFallbacks,
            protectedSubscriptionLink = protectedLink,
            requiresAgeResponse = requiresAge,
            // The provider's directives (x-dodo-network-*, ping-result, ...) from the response headers
            providerDirectives = ProviderUtils.parseHeaders(result.headers),
            providerLink = redirect?.let { providerLink(url, it, result.headers) },
        ).also {
            // The subscription's routing profile: inline, or fetched from its autorouting URL
            ServerConnector.getStore(context).updateProfile(it.id, info.routingRule, info.autorouting)
        }
    }

    /**
     * The provider binding (SubscriptionFetcher3's connectorBridge): an answer from the subscription's
     * own https host (requested and final URL alike) with exactly one x-dodo-provider-id holding a
     * provider id binds the subscription to that provider and the final URL's host.
     */
    private fun providerLink(url: String, urls: RedirectInfo, headers: Map<String, String>): DeviceId? {
        val requested = KeyFormat.hostKey(urls.requestedUrl)
        if (KeyFormat.hostKey(url) == null || requested == null || requested != KeyFormat.hostKey(urls.receivedUrl)) return null
        val providerId = headers.entries.singleOrNull { UrlUtils.lowercase(it.key) == "x-dodo-provider-id" }?.value
        val connectorId = urls.receivedUrl.parseUriOrNull()?.host
        return if (KeyFormat.isProviderId(providerId) && KeyFormat.isConnectorId(connectorId)) DeviceId(providerId!!, connectorId!!, sha256Hex(url), false) else null
    }

    /** The provider block rule (ProviderRepository's block list) that matches stored id, if any. */
    private fun blockRule(id: String): Rule? {
        val cache = ProviderRepository.getCache(context)
        val state = synchronized(cache.lock) { cache.state }
        val json = FlutterPrefs(context, 0).getSubscriptions().firstOrNull { it.optString("id") == id } ?: return null
        return ProviderRepository.toProviderInfo(state, json)
    }

    /** Id of the stored profile fetched from url, if any. */
    private fun findId(url: String): String? =
        FlutterPrefs(context, 0).getSubscriptions().firstOrNull { it.optString("subscriptionUrl") == url }?.optString("id")

    /**
     * Writes profile into the stored list, in place of the entry with its id (keys the fetch does not
     * give, such as the provider scope, stay as stored); returns the id.
     */
    private fun store(profile: SubscriptionProfile): String {
        val prefs = FlutterPrefs(context, 0)
        val list = prefs.getStringList("subscriptionDataList").orEmpty().toMutableList()
        val index = list.indexOfFirst { runCatching { JSONObject(it).optString("id") }.getOrNull() == profile.id }
        val fresh = JSONObject(profile.toJson())
        if (index >= 0) list[index] = JSONObject(list[index]).apply { fresh.keys().forEach { put(it, fresh.get(it)) } }.toString() else list += fresh.toString()
        prefs.applyConfig { putStringList("subscriptionDataList", list) }
        return profile.id
    }

    private fun newId(): String = UUID.randomUUID().toString()

    private fun invalidLink(): LocalizedError = LoadFailedResult(ErrorCode.INVALID_URL, null, false, null, false)

    private fun SubscriptionLoadException.toError(): LoadFailedResult =
        LoadFailedResult(failure, statusCode, isBlockedAnswer, providerLinks, isNoServers)
}
