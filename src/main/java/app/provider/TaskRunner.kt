/*
 * Runs one of several deferred jobs, with kind, set by the constructor, choosing the work when run
 * is called. Kind 0 forwards to V2rayCoreManager, kind 1 runs a key replacement sync and replays
 * any request that arrived while it was busy, kind 2 ends a layout preview on MainActivity, and
 * every other kind configures the notification delegate. The owner and target fields change
 * meaning by kind: owner is a Context or a language string, and target is a manager, an activity
 * or a callback that run casts back.
 */
package app.provider

import L1.i_2
import actions.InitialValueProvider
import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import android.util.Log
import androidx.compose.ui.platform.B0_2
import androidx.core.content.edit
import app.dodo.dalnetro.HomeRoute
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.geo.SettingsComposables
import app.dodo.dalnetro.home.layout.localize
import dev.cydenor.flutter_v2ray_client.v2ray.core.V2rayCoreManager
import app.layout.KeyReplaceSync

class TaskRunner : Runnable {
    val kind: Int
    val owner: Any?
    val enabled: Boolean
    val target: Any?

    constructor(context: Context, setupRequired: Boolean, callback: Any?, kind: Int) {
        // The kind comes from the caller; run casts target to InitialValueProvider for kind 1 and
        // to i_2 for any kind other than 0, 1 and 2.
        this.kind = kind
        this.owner = context
        this.enabled = setupRequired
        this.target = callback
    }

    constructor(manager: V2rayCoreManager, context: Context, enabled: Boolean) {
        this.kind = 0
        this.target = manager
        this.owner = context
        this.enabled = enabled
    }

    /**
     * For kind 2, owner holds a language string, not a Context.
     */
    constructor(enabled: Boolean, activity: MainActivity, language: String) {
        this.kind = 2
        this.enabled = enabled
        this.target = activity
        this.owner = language
    }

    override fun run() {
        when (this.kind) {
        0 -> V2rayCoreManager.a(this.target as V2rayCoreManager, this.owner as Context, this.enabled)
        1 -> {
            val context = this.owner as Context
            val callback = this.target as InitialValueProvider
            try {
                // A failure is logged with only the exception's class name and then swallowed, so
                // the replay check below still runs.
                KeyReplaceSync.syncKeyReplacements(context, this.enabled)
            } catch (throwable: Throwable) {
                Log.w(
                    "DodoKeyReplace",
                    "key replacement run failed: " + throwable.javaClass.simpleName
                )
            } finally {
                // Clearing the flag in finally means it never stays set after a failed run.
                KeyReplaceSync.running.set(false)
            }
            // A run requested while this one was busy is started now
            if (KeyReplaceSync.replayPending) {
                KeyReplaceSync.replayPending = false
                KeyReplaceSync.startSync(context, true, callback)
            }
        }

        2 -> {
            val activity = target as MainActivity
            val context = owner as String
            // Here enabled means the preview succeeded: go home and clear the preview flag, or
            // otherwise show a localized failure message.
            if (this.enabled) {
                activity.navigateTo(HomeRoute.HOME)
                activity.layoutPreviewActive.set(false)
            } else {
                // The language string is the receiver that localize uses for the key.
                activity.showToast(context.localize("layoutPreviewFailed"))
            }
        }

        else -> {
            val context = this.owner as Context
            val delegateFired = this.enabled
            val callback = target as i_2
            try {
                // Only a call from this app's own uid may change the notification delegate
                if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                    Log.e(
                        "FirebaseMessaging",
                        "error configuring notification delegate for package " + context.getPackageName()
                    )
                } else {
                    // The flag is stored before the delegate is changed.
                    SettingsComposables.getPreferences(context)
                        .edit {
                            putBoolean("proxy_notification_initialized", true)
                        }
                    val notificationManager =
                        context.getSystemService(NotificationManager::class.java)
                    // When delegateFired is false, B0_2.u is called only if the current delegate
                    // is the Google Play services package.
                    if (delegateFired) {
                        B0_2.j(notificationManager)
                    } else if ("com.google.android.gms" == notificationManager.getNotificationDelegate()) {
                        B0_2.u(notificationManager)
                    }
                }
            } finally {
                // The callback is called on every path, including a uid mismatch or an exception.
                callback.d(null)
            }
        }
    }
    }
}
