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
    val logoUrl: String?,
    val supportUrl: String?,
    val accentColor: String?,
    val gradientFrom: String?,
    val gradientTo: String?,
    val serviceStatus: String?,
    val serviceMessage: String?,
    val faq: List<Pair<String, String>>,
    val privacyPolicyUrl: String?,
    val verified: Boolean,
    val notifications: Triple<Int?, Int?, Boolean?>?,
    val announcement: Announcement?,
    val updatedAt: String?,
    val profileUrl: String?,
)
