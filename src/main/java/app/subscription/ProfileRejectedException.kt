/*
 * Wraps a rejection status in an exception whose message is the status name.
 */
package app.subscription

internal class ProfileRejectedException(
    val rejection: ConnectionStatus
) : Exception(rejection.name)
