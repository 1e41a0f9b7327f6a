/*
 * Runs one of several MainActivity jobs chosen by an integer kind fixed at construction. Most
 * kinds first check that the activity is neither finishing nor destroyed, so a job queued before
 * teardown does nothing afterward. Jobs that do blocking work, such as network probes, data reset
 * and preference writes, compute a result here and then hand it to the UI thread through
 * runOnUiThread. Errors thrown in those jobs go to a.a_2.p, and a result of type R2.k_2 is read as
 * false.
 */
package app.dodo.dalnetro

import actions2.ExpiryNotificationScheduler
import actions2.RemoteNotificationManager
import android.os.Build
import app.dodo.fcm.FcmMessageHelper
import app.dodo.dalnetro.settings.SettingsReset
import app.network.NetworkMonitor
import app.vpn.FailoverPolicy

internal class MainActivityRunnable(
    private val kind: Int,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.reloadSubscriptions()
                    activity.refreshSourceServers()
                }
            }
            1 -> {
                val checker = FcmMessageHelper(20)
                // any stops at the first URL whose probe result is not an R2.k_2, so the remaining
                // URLs are skipped once one succeeds.
                val reachable =
                    FailoverPolicy.probeUrls.any { url ->
                        val outcome =
                            try {
                                checker.fetchUrl(4, url)
                            } catch (e: Throwable) {
                                a.a_2.p(e)
                            }
                        outcome !is R2.k_2
                    }
                // The network check runs only if every probe failed. Reachable gives online; all
                // failed with no networks gives offline; all failed with networks present leaves
                // both flags false.
                val noConnection =
                    if (reachable) {
                        false
                    } else {
                        NetworkMonitor.hasNoNetworks(activity)
                    }
                activity.runOnUiThread(
                    ConnectionCheckRunnable(
                        activity = activity,
                        isOffline = noConnection,
                        everythingReachable = reachable,
                    ),
                )
            }
            2 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.reloadSubscriptions()
                    activity.refreshSourceServers()
                    activity.stopBlockedService()
                }
            }
            3 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.stopBlockedService()
                }
            }
            4 -> {
                val outcome = try {
                    SettingsReset.resetAppData(activity)
                } catch (e: Throwable) {
                    a.a_2.p(e)
                }
                // An R2.k_2 outcome maps to false; any other outcome must be a Boolean or the cast
                // throws.
                val succeeded = (outcome as? R2.k_2)?.let { false } ?: (outcome as Boolean)
                activity.runOnUiThread(ToggleTask(activity, succeeded, 4))
            }
            5 -> {
                activity.executor.execute(androidx.activity.d_2(29, activity))
            }
            6 -> {
                val result = try {
                    val remote = RemoteNotificationManager.parser.get(activity)
                    remote.ensureInitialized()
                    remote.promptSeen = true
                    remote.optIn = true
                    val editor = remote.store.preferences.edit()
                    // The object fields and the stored preferences are both set so that they
                    // agree. apply updates memory at once and writes to disk in the background.
                    editor.putBoolean("flutter." + "dodo.remote_notifications.prompt_seen.v1", true)
                    editor.putBoolean("flutter." + "dodo.remote_notifications.opt_in.v1", true)
                    editor.apply()
                    // This is true only on API 33 or later when notifications are not permitted.
                    // API 32 gives false, and API 34 without permission gives true.
                    !(
                        Build.VERSION.SDK_INT < 33 ||
                            (remote.channel.value as ExpiryNotificationScheduler).isNotificationPermitted()
                    )
                } catch (e: Throwable) {
                    a.a_2.p(e)
                }
                val needsPrompt = (result as? R2.k_2)?.let { false } ?: (result as Boolean)
                activity.runOnUiThread(ToggleTask(needsPrompt, activity, 0))
            }
            7 -> {
                // Unlike kinds 0 and 2, this also skips the reload while the app is locked.
                if (!activity.isFinishing && !activity.isDestroyed && !activity.isAppLocked()) {
                    activity.reloadSubscriptions()
                }
            }
            8 -> {
                activity.lastLinkAddedContent.value = null
            }
            9 -> {
                try {
                    val remote = RemoteNotificationManager.parser.get(activity)
                    remote.ensureInitialized()
                    remote.promptSeen = true
                    remote.optIn = false
                    val editor = remote.store.preferences.edit()
                    editor.putBoolean("flutter." + "dodo.remote_notifications.prompt_seen.v1", true)
                    editor.putBoolean("flutter." + "dodo.remote_notifications.opt_in.v1", false)
                    editor.apply()
                    // Each follow-up step has its own catch, so a failure while disabling push
                    // does not stop rescheduling expiries or notifying listeners.
                    try {
                        remote.pushClient.setEnabled(false)
                    } catch (e: Throwable) {
                        a.a_2.p(e)
                    }
                    try {
                        ExpiryNotificationScheduler.scheduleAllExpiries(
                            (remote.channel.value as ExpiryNotificationScheduler),
                        )
                    } catch (e: Throwable) {
                        a.a_2.p(e)
                    }
                    remote.notifyListeners()
                } catch (e: Throwable) {
                    a.a_2.p(e)
                }
            }
            else -> {
                // Every kind not matched above, including negative ones, refreshes ping results.
                activity.refreshPingResults()
            }
        }
    }
}
