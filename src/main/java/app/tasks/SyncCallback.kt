/*
 * Told once when a requested key replacement sync (KeyReplaceSync.requestSync) has finished.
 * Written from its caller.
 */
package app.tasks

fun interface SyncCallback {
    fun onFinished()
}
