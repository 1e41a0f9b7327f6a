/*
 * Subscription metadata as SubscriptionParser reads it from headers and body: title, announcement,
 * logo, support and web page links, routing rule, autorouting URL, update interval, the
 * subscription-userinfo figures (upload, download, total, expire, traffic_used, traffic_limit …)
 * and whether routing was turned off. Absent values are null or empty.
 */
package app.subscription

data class SubscriptionInfo(
    val title: String? = null,
    val announce: String? = null,
    val logoUrl: String? = null,
    val supportUrl: String? = null,
    val profileWebPageUrl: String? = null,
    val routingRule: String? = null,
    val autorouting: String? = null,
    val updateIntervalHours: Int? = null,
    val userInfo: Map<String, String> = emptyMap(),
    val routingDisabled: Boolean = false,
)
