/*
 * A change RemoteNotificationManager reports through its notifier or bridge, chosen by kind.
 * Kind 0, the notifier's permission callback: the status and inbox are read again (filterTopics),
 * which tears push down when the permission was withdrawn. Kind 1, after an opt-out or a
 * withdrawn permission: the change listeners are told. Written from its callers.
 */
package actions2

internal class InboxChangeListener(val manager: RemoteNotificationManager, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> RemoteNotificationManager.executor.execute { manager.filterTopics() }
            else -> manager.notifyListeners()
        }
    }
}
