/*
 * Told by RemoteNotificationManager.refreshSubscriptions after the topics were synced again.
 * Written from its caller.
 */
package app.events

fun interface RefreshListener {
    fun onRefresh()
}
