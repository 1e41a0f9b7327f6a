/*
 * Signals rejected input, carrying a short code that is also the message.
 */
package N0

internal class SubscriptionException(val code: String) : Exception(code)
