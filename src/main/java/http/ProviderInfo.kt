/*
 * The provider a subscription was fetched directly from by SubscriptionFetcher.retryWithHwid: the
 * subscription URL, the provider's direct URL and its name.
 */
package http

class ProviderInfo(val subscriptionUrl: String, val directUrl: String, val providerName: String)
