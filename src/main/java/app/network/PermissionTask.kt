/*
 * Runnable with two variants, picked by kind through the two public constructors, which store
 * their arguments in shared untyped fields that run() casts back. Kind 1 refreshes the
 * notification permission state on a RemoteNotificationManager, reschedules expiries and posts a
 * PermissionResult to the main thread. Kind 0 may write a network plan and post a message to the
 * main thread. It then queues a CallbackRunner and invokes the supplied Clock. A wrong argument
 * type shows up only in run(), as a ClassCastException.
 */
package app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import actions2.ExpiryNotificationScheduler
import actions2.RemoteNotificationManager
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.m0
import app.dodo.dalnetro.home.HomeState2
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.settings.NotificationsScreenKt
import app.dodo.dalnetro.settings.PermissionResult
import app.tasks.TaskRunnable2
import functions.Clock
import tasks.CallbackRunner

class PermissionTask private constructor(
    @JvmField val kind: Int,
    @JvmField val authorizer: Any?,
    @JvmField val context: Context,
    @JvmField val message: String?,
    @JvmField val notifyOnly: Boolean,
    @JvmField val permissionState: Any?,
    @JvmField val callbackState: Any?,
) : Runnable {

    /**
     * Builds the kind 1 task, which checks the notification permission.
     */
    constructor(
        authorizer: RemoteNotificationManager,
        context: Context,
        message: String?,
        notifyOnly: Boolean,
        permissionState: l0_2,
        callbackState: m0,
    ) : this(1, authorizer, context, message, notifyOnly, permissionState, callbackState)

    /**
     * Builds the kind 0 task, which handles a server item's link.
     */
    constructor(
        notifyOnly: Boolean,
        message: String?,
        context: Context,
        authorizer: Clock,
        permissionState: ServerItem,
        callbackState: HomeState2,
    ) : this(0, authorizer, context, message, notifyOnly, permissionState, callbackState)

    override fun run() {
        when (kind) {
            1 -> {
                val runner = authorizer as RemoteNotificationManager
                val activity = context
                val retryMessage = message
                val firstPermission = notifyOnly
                val uiState = permissionState as l0_2
                val onComplete = callbackState as m0
                // Any failure while reading or applying the permission state yields false, so a
                // result is still posted.
                val result = runCatching {
                    runner.authStatus =
                        if ((runner.channel.scheduler as ExpiryNotificationScheduler).isNotificationPermitted()) "authorized" else "denied"
                    runner.applyPermissionState()
                    // Expiry scheduling failures are swallowed on their own, so listeners are
                    // still notified.
                    runCatching { (runner.channel.scheduler as ExpiryNotificationScheduler).scheduleAllExpiries() }
                    runner.notifyListeners()
                    runner.isAuthorized
                }.getOrDefault(false)
                // The outcome goes to the main thread together with the caller's context, message
                // and state.
                NotificationsScreenKt.postOnMainThread(
                    PermissionResult(
                        originalGranted = result,
                        context = activity,
                        message = retryMessage,
                        notifyOnly = firstPermission,
                        permissionState = uiState,
                        callbackState = onComplete,
                    ),
                )
            }

            0 -> {
                val payload = permissionState as ServerItem
                val callbackState = callbackState as HomeState2
                if (notifyOnly) {
                    // A failed plan write is ignored, and the message is still shown.
                    runCatching {
                        NetworkPlans.instance.writePlan(context, payload.link, callbackState, null)
                    }
                    if (!message.isNullOrBlank()) {
                        Handler(Looper.getMainLooper()).post(TaskRunnable2(1, message, context))
                    }
                }

                // These run whether or not notifyOnly is set; the Clock is called on the current
                // thread without waiting for the queued callback.
                Handler(Looper.getMainLooper()).post(CallbackRunner(1))
                (authorizer as Clock).call()
            }
        }
    }
}
