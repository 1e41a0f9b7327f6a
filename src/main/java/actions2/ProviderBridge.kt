/*
 * Runs inbox and permission changes where the screen that shows them lives (the main thread).
 * Written from its caller, RemoteNotificationManager.
 */
package actions2

fun interface ProviderBridge {
    fun dispatch(task: Runnable)
}
