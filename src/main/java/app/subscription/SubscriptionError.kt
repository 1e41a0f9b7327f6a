/*
 * Pairs a localized error with the subscription IDs already saved, as a connect result.
 */
package app.subscription

class SubscriptionError(
    val error: LocalizedError,
    val savedSubscriptionIds: List<String>
) : ConnectResult()
