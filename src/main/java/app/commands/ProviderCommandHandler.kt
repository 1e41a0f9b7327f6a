/*
 * Receives a provider command (the data map of a push or of a tapped notification) from
 * RemoteNotificationManager; launched tells a tapped notification from a delivered message.
 * Written from its caller.
 */
package app.commands

fun interface ProviderCommandHandler {
    fun handle(data: Map<String, String>, launched: Boolean)
}
