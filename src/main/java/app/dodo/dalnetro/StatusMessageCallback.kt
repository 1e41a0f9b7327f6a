/*
 * One callback with two modes, chosen by constructor argument order. Passing (activity, name)
 * watches a connect result and posts the error runnable on false. Passing (name, activity) takes
 * new text and renames the named subscription through SyncManager.post.
 */
package app.dodo.dalnetro

import sync.SyncManager

internal class StatusMessageCallback private constructor(
    private val activity: MainActivity,
    private val name: String?,
    private val kind: Int,
) : (Any?) -> Unit {

    constructor(activity: MainActivity, name: String?) : this(activity, name, 0)

    constructor(name: String?, activity: MainActivity) : this(activity, name, 1)

    override fun invoke(message: Any?) {
        if (kind == 0) {
            val connected = message as Boolean
            if (!connected) activity.runOnUiThread(ShowConnectErrorRunnable(activity, name, 1))
            return
        }

        val text = message as String
        // A null name makes the rename mode do nothing.
        if (name != null) {
            SyncManager.attach(activity)
            SyncManager.post { activity.renameSubscription(name, text) }
        }
    }
}
