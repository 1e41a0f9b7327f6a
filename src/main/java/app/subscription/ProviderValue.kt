package app.subscription

/**
 * Профиль подписки и сырая строка.
 */
class ProviderValue(
    val owner: SubscriptionProfile,
    val raw: String,
)
