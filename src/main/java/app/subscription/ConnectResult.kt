/*
 * Base of the results of adding or opening a link (SubscriptionClient.addLink / connect):
 * Resolved, Failed, Placeholder.EMPTY/UNKNOWN and SubscriptionError. Written from its subclasses
 * and callers (ServerUpdateRunnable, MainActivityCallback), which switch on the concrete case.
 */
package app.subscription

abstract class ConnectResult
