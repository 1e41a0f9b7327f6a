/*
 * Mode 0 passes the subscription id and text to a background task; any other mode records a tap
 * against the subscription's session.
 */
package app.dodo.dalnetro

import ping2.BackgroundTask2
import app.subscription.UrlUtils

class DeferredAction(
    private val mode: Int,
    private val activity: MainActivity,
    private val subscriptionId: String,
    private val text: String
) : Function0<Unit> {

    override fun invoke() {
        if (mode == 0) {
            val applicationContext = activity.applicationContext
            activity.backgroundExecutor.execute(BackgroundTask2(applicationContext, subscriptionId, text, 11))
            return
        }
        val tracker = activity.tracker()
        val session = synchronized(tracker.lock) {
            // Nothing is recorded while a session is active or when the subscription has none.
            if (tracker.activeSession != null) {
                return
            }
            tracker.sessionFor(subscriptionId) ?: return
        }
        // Records only the first 16 characters of the text's digest, prefixed with "a:".
        tracker.record(session, "tap", "a:" + UrlUtils.digest(text).take(16))
    }
}
