/*
 * Immutable holder for one provider's plan, expiry, links, status text, FAQ entries, auto-renew
 * flag and optional ping and icon data, with no validation.
 */
package app.subscription

import app.announcement.Announcement

class ProviderInfo(
    val providerId: String,
    val plan: String,
    val name: String,
    val expiry: String?,
    val refillDate: String?,
    val supportUrl: String?,
    val pageUrl: String?,
    val note: String?,
    val status: String?,
    val subscriptionName: String?,
    val faq: List<String>,
    val renewUrl: String?,
    val autoRenew: Boolean,
    val pingInfo: R2.n_2?,
    val icon: Announcement?,
    val logoUrl: String?,
    val termsUrl: String?,
)
