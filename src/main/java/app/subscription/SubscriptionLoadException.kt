/*
 * Records a load failure's code, optional HTTP status, provider links and flags. The message
 * includes the code's dartName.
 */
package app.subscription

class SubscriptionLoadException(val failure: ErrorCode, val statusCode: Int? = null, val isBlockedAnswer: Boolean = false, val providerLinks: ProviderRefusalLinks? = null, val isNoServers: Boolean = false) : Exception("Subscription load failed: ${failure.dartName}")
