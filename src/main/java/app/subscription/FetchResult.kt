/*
 * Base of the results of refreshing a stored subscription (SubscriptionClient.refresh): Tagged,
 * Sentinel.ONE/TWO and FailedFetch. Written from its subclasses and callers (ServerUpdateRunnable,
 * ConnectTask), which switch on the concrete case.
 */
package app.subscription

abstract class FetchResult
