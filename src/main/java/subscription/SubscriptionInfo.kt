/*
 * The user part of a stored subscription (SubscriptionProfile.user): the profile name, the expiry
 * as an ISO date or epoch text, traffic used and limit, and the upload, download and total
 * figures as the provider sent them.
 */
package subscription

class SubscriptionInfo(
    val username: String = "",
    val expiresAt: String? = null,
    val trafficUsed: String = "0",
    val trafficLimit: String = "0",
    val upload: String? = null,
    val download: String? = null,
    val total: String? = null,
)
