/*
 * Identifies a subscription by id, source digest and provider, plus an enabled flag.
 */
package app.layout

internal class SubscriptionKey(
    val subscriptionId: String,
    val sourceDigest: String,
    val providerId: String,
    val providerName: String?,
    val enabled: Boolean,
)
