/*
 * Holds a subscription's display data and works out which of its servers to show for the current
 * network type. getVisibleServers first removes the links that getUnmatchedNames reports as bound
 * to another network, then hides service servers if any remain.
 */
package app.dodo.dalnetro.home

import app.layout.NotificationCard
import app.network.NetworkType
import app.subscription.JsonValue
import app.subscription.ProviderNotice
import java.time.Instant

data class SubscriptionItem(
    val id: String,
    val name: String,
    val expiresAt: Instant?,
    val trafficUsed: String?,
    val trafficLimit: String?,
    val lastUpdatedAt: Instant?,
    val servers: List<ServerItem>,
    val pinned: Boolean,
    val serviceName: String?,
    val username: String,
    val providerName: String?,
    val providerLabel: String?,
    val supportUrl: String?,
    val profileWebPageUrl: String?,
    val shareUrl: String?,
    val directives: Map<String, String?>,
    val notice: ProviderNotice?,
    val trafficResetAt: Instant?,
    val serverOrder: JsonValue,
    val blocked: Boolean,
    val placeholderLinks: Set<String>,
    val announcement: String?,
    val logoUrl: String?,
    val serviceCard: NotificationCard?,
    // The link the key settings sheet shares as a QR code (HomeComponents.7 names it protectedLink):
    // the protected form, else the plain subscription URL; null hides the share row.
    val qrContent: String? = null,
) {
    /**
     * Recomputed from the current clock on every read; a null expiry counts as not expired.
     */
    val isExpired: Boolean
        get() = expiresAt?.isBefore(Instant.now()) ?: false

    // Links of servers limited to another network type; empty when no server matches at all.
    fun getUnmatchedNames(networkType: NetworkType?): Set<String> {
        if (networkType == null) return emptySet()
        val hasNetworkFilters = servers.any { it.networkOnly != null }
        if (!hasNetworkFilters) return emptySet()

        // Example: A limited to type X, B unrestricted, C limited to type Y; for X, available is
        // {A, B} and only C's link is unmatched.
        val available = servers.filter { it.networkOnly == null || it.networkOnly == networkType }
            .ifEmpty { servers }
            .map { it.link }.toSet()
        // Comparison is by link, so a link shared by a matching and a non-matching server stays
        // available.
        return servers.map { it.link }.filter { it !in available }.toSet()
    }

    // Drops unmatched servers, and service servers whenever any are present.
    fun getVisibleServers(networkType: NetworkType?): List<ServerItem> {
        val unmatched = getUnmatchedNames(networkType)
        val filtered = if (unmatched.isEmpty()) servers else servers.filter { it.link !in unmatched }
        if (filtered.isEmpty()) return filtered
        return if (filtered.any { it.serviceServer }) filtered.filter { !it.serviceServer } else filtered
    }
}
