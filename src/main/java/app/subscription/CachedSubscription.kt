/*
 * Reads one stored subscription (an entry of flutter.subscriptionDataList, as SubscriptionProfile.toJson
 * writes it) back into a SubscriptionProfile: the fields the block rules look at (URL, links,
 * fallbacks, provider scope and binding hint, subscription move). Written from its caller,
 * ProviderRepository.toProviderInfo; a value that is not a subscription object throws.
 */
package app.subscription

import org.json.JSONArray
import org.json.JSONObject
import subscription.SubscriptionInfo

fun String.decodeCachedSubscription(): SubscriptionProfile {
    val json = JSONObject(this)
    val user = json.optJSONObject("user")
    val scope = json.optJSONObject("androidProviderAnalyticsScopeV2")
    val hint = json.optJSONObject("androidProviderBindingHintV1")
    val move = json.optJSONObject("subscriptionMoveV1")
    val fallbacks = (json.optJSONArray("subscriptionFallbacksV2")?.let { a -> List(a.length()) { a.optJSONObject(it) } }
        ?: listOfNotNull(json.optJSONObject("subscriptionFallbackV1")))
        .filterNotNull()
        .map { ConfigSource(it.optString("url"), it.optStringOrNull("providerId"), it.optString("sourceDigest")) }
    return SubscriptionProfile(
        id = json.get("id").toString(),
        user = SubscriptionInfo(username = user?.optStringOrNull("username").orEmpty()),
        links = json.optJSONArray("links").strings(),
        subscriptionUrl = json.optString("subscriptionUrl"),
        // The scope's origin is stored as "https://host"; the link keeps the host.
        providerLink = scope?.let { DeviceId(it.optString("providerId"), it.optString("origin").removePrefix("https://"), it.optString("sourceDigest"), false) },
        providerBindingHint = hint?.let { DeviceId(it.optString("providerId"), it.optString("origin"), it.optStringOrNull("connectorId"), false) },
        subscriptionFallbacks = fallbacks,
        subscriptionMove = move?.let {
            HostConfig(it.optStringOrNull("knownProviderId"), it.optJSONArray("previousHosts").strings(), it.optJSONArray("alternateHosts").strings(), emptyMap())
        },
    )
}

private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { optString(it) }
