/*
 * Runs one of several jobs chosen by the integer kind, each reading its inputs by casting the
 * untyped target, firstArg and secondArg fields and using flag. Background kinds fetch, connect or
 * change settings, then hand the outcome to the UI thread. Kind 4 does this by building another
 * ConnectTask with kind 6, so the connect result sits in target and the activity in firstArg.
 * Kinds 3 and 5 pass their result to ServerUpdateRunnable, while kind 7 and the default branch use
 * postOnMainThread. Each branch expects exactly the types it casts, and a mismatch throws
 * ClassCastException before any work is done.
 */
package actions2

import actions.ConnectMethod
import actions.ServiceStep
import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.n0_2
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.ServerUpdateRunnable
import app.dodo.dalnetro.StatusMessageCallback
import app.dodo.dalnetro.notifications.FirebasePushMessaging
import app.dodo.dalnetro.settings.ChangeStoreRunnable
import app.dodo.dalnetro.settings.DiagnosticToastAction
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.settings.postOnMainThread
import app.dodo.dalnetro.ui.LocalizedStrings2
import callbacks.Clock
import callbacks.SettingsResult
import app.diagnostics.DiagnosticLogger
import common.ServiceCallback
import connect.ConnectResult
import connect.FailedResult
import connect.ReadyResult
import connect.ServerConnector
import kotlin.jvm.internal.Ref
import app.network.PhoneNetworkMonitor
import push.PushEvent
import app.rescue.ConfigImporter
import app.rescue.UpdateAction
import app.storage.FlutterPrefs
import app.subscription.FailedFetch
import app.subscription.FetchResult
import app.subscription.LinkSettings
import app.subscription.MessageError
import app.subscription.SubscriptionError
import subscription.SubscriptionResult
import app.layout.ChangeStore
import app.layout.ProviderRepository
import app.vpn.VpnToggle

/**
 * Packs a job code, three untyped arguments and a boolean so that one Runnable type can carry many
 * jobs; any kind outside 0 to 7 goes to the diagnostic-logging branch.
 */
class ConnectTask(
    val kind: Int,
    val target: Any,
    val firstArg: Any,
    val secondArg: Any,
    val flag: Boolean,
) : Runnable {

    /**
     * Reorders the arguments into the primary constructor for callers that pass the context first;
     * kind alone still decides how each slot is cast in run.
     */
    constructor(context: Context, firstArg: Any, flag: Boolean, secondArg: Any, kind: Int) : this(
        kind = kind,
        target = context,
        firstArg = firstArg,
        secondArg = secondArg,
        flag = flag,
    )

    /**
     * Takes secondArg as a String; kind 4 uses this form to build the kind 6 task, passing the
     * connect result as target.
     */
    constructor(target: Any, firstArg: Any, secondArg: String, flag: Boolean, kind: Int) : this(
        kind = kind,
        target = target,
        firstArg = firstArg,
        secondArg = secondArg,
        flag = flag,
    )

    override fun run() {
        when (kind) {
            0 -> {
                val context = target as Context
                val monitor = firstArg as PhoneNetworkMonitor
                val pendingResult = secondArg as BroadcastReceiver.PendingResult
                // Every throwable is swallowed, and the finally block releases the broadcast's
                // pending result on every path.
                try {
                    val manager = RemoteNotificationManager.getInstance(context)
                    // Switch to Firebase when the current messaging backend is not active
                    if (!manager.messaging.isAutoInitEnabled) {
                        manager.messaging = FirebasePushMessaging()
                    }
                    manager.handleRemoteMessage(monitor, flag == true)
                } catch (ignored: Throwable) {
                } finally {
                    pendingResult.finish()
                }
            }
            1 -> {
                val context = target as Context
                val pushEvent = firstArg as PushEvent
                @Suppress("UNCHECKED_CAST")
                val applySettings = secondArg as Map<String, String>
                // Failures from the push handler are discarded and nothing is reported back.
                runCatching {
                    ProviderPushHandler.handlePush(context, pushEvent, flag == true, applySettings)
                }
            }
            2 -> {
                val importer = target as ConfigImporter
                val settings = firstArg as String
                val url = secondArg as String
                // Runs on whichever thread executes this task, and no result is posted afterwards.
                importer.submit(settings, UpdateAction.ADD, null, null, url, flag == true)
            }
            3 -> {
                val activity = target as MainActivity
                val id = firstArg as String
                val client = secondArg as Clock
                // An exception from refresh becomes a FailedFetch with an "unexpected" message, so
                // the UI update below always gets a result.
                val fetchResult = runCatching { activity.subscriptionClient().refresh(id, null) }
                    .map { it as FetchResult }
                    .getOrElse { FailedFetch(MessageError("unexpected"), false, false) }
                activity.runOnUiThread(ServerUpdateRunnable(activity, id, fetchResult, flag == true, client))
            }
            4 -> {
                val activity = target as MainActivity
                val token = firstArg as String
                val connectionMethod = secondArg as String
                // A throwing connect becomes FailedResult("unexpected"). Kind 6 then reports it
                // with code 9 and falls through to the generic reset-and-toast branch.
                val useMarkdown = runCatching { ServerConnector.connect(activity, token) }
                    .map { it as ConnectResult }
                    .getOrElse { FailedResult("unexpected") }
                // Argument order puts the result in target, the activity in firstArg and
                // connectionMethod in secondArg, which matches the casts in kind 6.
                activity.runOnUiThread(ConnectTask(useMarkdown, activity, connectionMethod, flag == true, 6))
            }
            5 -> {
                val activity = target as MainActivity
                val inLink = firstArg as String
                val link = secondArg as ConnectMethod
                // An exception from addLink becomes a SubscriptionError with an empty list, which
                // is then passed on to the UI update.
                val result = runCatching { activity.subscriptionClient().addLink(inLink, flag == true, null) }
                    .map { it as SubscriptionResult }
                    .getOrElse { SubscriptionError(MessageError("unexpected"), emptyList()) }
                activity.runOnUiThread(ServerUpdateRunnable(activity, result, inLink, flag == true, link))
            }
            6 -> {
                val result = target as ConnectResult
                val activity = firstArg as MainActivity
                val msg = secondArg as String
                when (result) {
                    is ReadyResult -> {
                        val callback = StatusMessageCallback(activity, msg)
                        // flag chooses whether to restart a running tunnel or start a fresh one.
                        if (flag == true) {
                            VpnToggle.restartVpn(activity, callback)
                        } else {
                            VpnToggle.startVpn(activity, callback)
                        }
                    }
                    is FailedResult -> {
                        val reason = result.reason
                        Log.w("DodoConnect", "connect not started: $reason")
                        // Each known failure reason maps to a fixed code. For example, "geodata"
                        // gives 3, and reasons not listed, such as "service_blocked", give 9. This
                        // call runs for every failure, before the message is chosen below.
                        activity.onTunnelFailed(
                            when (reason) {
                                "not_selected", "no_selected_server" -> 2
                                "geodata" -> 3
                                "unsupported_link" -> 4
                                "routing" -> 5
                                "server_bootstrap" -> 6
                                "unsafe_config" -> 7
                                "network_settings" -> 8
                                else -> 9
                            },
                            msg,
                        )
                        // This second switch only picks the user-facing message. service_blocked
                        // and provider_notice leave the connection state alone, and the other
                        // branches reset it.
                        when (reason) {
                            "service_blocked" -> {
                                // A failed lookup becomes null, which falls back to the translated
                                // "serviceBlocked" text for the current language.
                                val provider = runCatching {
                                    ProviderRepository.findLastServerProvider(activity)
                                }.getOrNull()
                                activity.showLongToast(
                                    provider?.let { activity.describeBlocking(it) }
                                        ?: LocalizedStrings2.translate(
                                            LanguageSettings.getCurrentOption(activity).code,
                                            "serviceBlocked",
                                        ),
                                )
                            }
                            "provider_notice" -> {
                                val locale = LanguageSettings.getCurrentOption(activity).code
                                // Reads the last server link directly from the shared preferences
                                // map under its prefixed key. A value that is not a string, or
                                // that starts with either reserved prefix, becomes an empty
                                // string.
                                val subscription = (activity.getSharedPreferences(
                                    "FlutterSharedPreferences",
                                    0,
                                ).all["${"flutter."}${"last_server_link"}"] as? String)
                                    ?.takeIf { !it.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") && !it.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu") }
                                    ?.trim()
                                    .orEmpty()
                                // This local reason shadows the failure reason. If no config is
                                // found or its notice is empty, the localized default notices are
                                // shown instead.
                                val reason = ServerConnector.findServerConfig(FlutterPrefs(activity, 0), subscription)
                                activity.showToast(
                                    reason?.let { LinkSettings.noticeFor(it, locale) }
                                        ?.takeIf { it.isNotEmpty() }
                                        ?: LinkSettings.localize(locale, LinkSettings.DEFAULT_NOTICES),
                                )
                            }
                            "server_bootstrap" -> {
                                activity.connectionState().reset()
                                // Unlike the other branches, this one shows a long Toast directly
                                // instead of using showToast.
                                Toast.makeText(activity, activity.getString(2131689550), Toast.LENGTH_LONG).show()
                            }
                            else -> {
                                activity.connectionState().reset()
                                activity.showToast(activity.getString(2131689548))
                            }
                        }
                    }
                }
            }
            7 -> {
                val service = target as ChangeStore
                val firstState = firstArg as n0_2
                val secondState = secondArg as n0_2
                // Failures in either path are dropped, so the main-thread runnable below is always
                // posted.
                runCatching {
                    if (flag) {
                        val holdCount = service.holdCount
                        // With flag set, the current holdCount is handed to the callback without
                        // being incremented.
                        service.runExclusive(ServiceCallback(holdCount, 1, service))
                    } else {
                        service.holdCount++
                        // Set by the step when the service should finish its work
                        val shouldFinish = Ref.BooleanRef()
                        service.runExclusive(ServiceStep(7, service, shouldFinish))
                        if (shouldFinish.element) {
                            service.finishWork()
                        }
                    }
                }
                // Posted whatever the outcome, carrying both states on to ChangeStoreRunnable.
                postOnMainThread(
                    ChangeStoreRunnable(service, firstState, secondState, 0),
                )
            }
            else -> {
                val logger = target as DiagnosticLogger
                val command = firstArg as SettingsResult
                val task = secondArg as String
                // Only whether setEnabled succeeded is kept. The toast action gets that together
                // with the requested state, so it can report either outcome.
                val result = runCatching { logger.setEnabled(flag == true) }
                postOnMainThread(
                    DiagnosticToastAction(command, task, result.isSuccess, flag == true),
                )
            }
        }
    }
}
