/*
 * Turns one Function1 into many callbacks for MainActivity: the caseId fixed at construction picks
 * which branch every invoke runs, and the branch casts value to the type it expects, so a
 * mismatched argument throws ClassCastException. Most branches return Unit, while some return a
 * Boolean answer, a ConnectUiState or a preview File for the caller to use. All branches act only
 * through the activity's shared fields and helpers, sending UI work through runOnUiThread and
 * slower work to BackgroundTaskRunner or the activity's executor.
 */
package app.dodo.dalnetro

import actions.ConnectMethod
import actions2.ProviderOffer
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.settings.LanguageOption
import layout.BackgroundTaskRunner
import app.layout.BlockList
import app.layout.PreviewItem
import app.network.NetworkType
import app.subscription.ErrorCode
import app.subscription.ErrorCodeResult
import app.subscription.Failed
import app.subscription.LinkParser
import app.subscription.LoadFailedResult
import app.subscription.MessageError
import app.subscription.Placeholder
import app.subscription.Resolved
import app.subscription.ResourceError
import app.subscription.SubscriptionError
import app.tasks.TaskRunnable2
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import java.io.File
import pairing.ConnectUiState
import ping2.BackgroundTask2
import ping2.PingTarget

class MainActivityCallback(
    val caseId: Int,
    val activity: MainActivity,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (caseId) {
            0 -> {
                val updated = value as String
                val state = activity.getActionState()
                // The state is published only when the text really changes, so repeating the same
                // value does not notify observers again.
                if (state.intro != updated) {
                    state.intro = updated
                    state.publishState()
                }
                return Unit
            }

            1 -> {
                val itemId = value as String
                // The runner is acquired before the task is queued, and each task carries the item
                // id and mode 1.
                BackgroundTaskRunner.acquire(activity)
                BackgroundTaskRunner.execute(MainActivityTask(activity, itemId, 1))
                return Unit
            }

            2 -> {
                val state = value as androidx.compose.ui.focus.y_2
                // Slot 1 of focusStates is written here, while cases 20 and 21 write slot 0.
                activity.focusStates[1] = state.a()
                return Unit
            }

            3 -> {
                val item = value as ServerItem
                // Returns a Boolean that is true when the server's link is in the activity's
                // excluded ids.
                return activity.getExcludedIds().contains(item.link)
            }

            4 -> {
                val newType = value as NetworkType
                // Nothing happens when the reported type equals the current one, so repeated
                // callbacks for the same network cost nothing.
                if (newType != activity.getNetworkType()) {
                    // The old type is read before the state is overwritten, because the repository
                    // work below runs only when a previous type existed.
                    val previousType = activity.getNetworkType()
                    activity.networkState.value = newType
                    // The failover backoff is extended on every real change, the first one from
                    // null included.
                    activity.failoverPolicy.extendBackoff(15)
                    if (previousType != null) {
                        // Restart a running repository, otherwise just flush it.
                        runCatching {
                            val repository = activity.getRepository()
                            // The running flag is read under the repository lock, but reset or
                            // flush is called after the lock is released; any exception is
                            // swallowed by runCatching.
                            val running = synchronized(repository.lock) {
                                repository.running
                            }
                            if (running) {
                                repository.reset()
                            } else {
                                repository.flush()
                            }
                        }
                    }
                    // The delayed runnable is posted on every real change, including the first
                    // one, and fires 3000 ms later on the decor view's thread.
                    activity.window.decorView.postDelayed(
                        androidx.activity.d_2(28, activity),
                        3000L
                    )
                }
                return Unit
            }

            5 -> {
                val nextExcludes = value as BlockList
                // The incoming block list is not passed on; only the UI-thread runnable with id 2
                // is posted.
                activity.runOnUiThread(MainActivityRunnable(2, activity))
                return Unit
            }

            6 -> {
                val pingCandidates = value as List<*>
                // The candidate list and the activity go to the UI thread inside a TaskRunnable2
                // with id 15.
                activity.runOnUiThread(TaskRunnable2(15, pingCandidates, activity))
                return Unit
            }

            7 -> {
                val updatedOffer = value as ProviderOffer
                activity.runOnUiThread(TaskRunnable2(16, activity, updatedOffer))
                return Unit
            }

            8 -> {
                val snackbarMessage = value as String
                // Returns true only when toasts are enabled and the short toast was shown, false
                // otherwise.
                return if (activity.toastsEnabled.value) {
                    activity.showToast(snackbarMessage)
                    true
                } else {
                    false
                }
            }

            9 -> {
                val toastMessage = value as String
                // Same rule as case 8, but uses the long toast.
                return if (activity.toastsEnabled.value) {
                    activity.showLongToast(toastMessage)
                    true
                } else {
                    false
                }
            }

            10 -> {
                val target = value as PingTarget
                val repository = activity.getRepository()
                // The repository is loaded before taking the lock, so the lookup below sees the
                // stored ping records.
                repository.ensureLoaded()
                // Unsupported targets count as available; others need a cached network profile.
                var available = true
                synchronized(repository.lock) {
                    val probe = repository.resolveIdentity(target, repository.protocolOf(target))
                    // For example, a supported target whose record is missing, or whose
                    // networkProfile is null, makes this return false.
                    if (probe.kind != "unsupported") {
                        val record = repository.pingRecords.byIdentity[probe.identity]
                        if (record?.networkProfile == null) {
                            available = false
                        }
                    }
                }
                return available
            }

            11 -> {
                val link = value as String
                val normalized = link.lowercase()
                // The scheme check uses the lowercased copy, so any letter case matches, but the
                // original link is unwrapped; if unwrap returns null the raw link is used.
                val effectiveLink = if (normalized.startsWith("dodoapp://")) {
                    LinkParser.resolveLink(link) ?: link
                } else {
                    link
                }
                // The original link, not effectiveLink, is passed to the UI runnable further down,
                // together with the computed state.
                val result = activity.getConnectRepository().connect(effectiveLink, true, null)

                val uiState = when (result) {
                    is Resolved ->
                        ConnectUiState(connecting = true)
                    Placeholder.EMPTY ->
                        ConnectUiState(connecting = false)
                    is SubscriptionError -> {
                        val subscriptionError = result.error
                        // For a LoadFailedResult, device-limit and expiry codes come first; any
                        // other code maps to "no_servers" if noServers is set, else to "offline"
                        // if shouldRetry is set, else to "other". An expired result with noServers
                        // set still yields "expired".
                        val errorKey = when (subscriptionError) {
                            is LoadFailedResult -> when (subscriptionError.failure) {
                                ErrorCode.HWID_LIMIT,
                                ErrorCode.HWID_REQUIRED -> "device_limit"
                                ErrorCode.EXPIRED -> "expired"
                                else -> when {
                                    subscriptionError.noServers -> "no_servers"
                                    subscriptionError.shouldRetry -> "offline"
                                    else -> "other"
                                }
                            }
                            is ErrorCodeResult -> "protected_link"
                            is ResourceError -> "service_blocked"
                            is MessageError -> "other"
                        }
                        // The raw subscription error is kept next to its key so the UI can show
                        // more than the short code.
                        ConnectUiState(
                            connecting = false,
                            error = errorKey,
                            subscriptionError = subscriptionError,
                        )
                    }
                    is Failed,
                    Placeholder.UNKNOWN ->
                        ConnectUiState(connecting = false, error = "other")
                }

                // The state is both posted to the UI thread and returned, so the caller gets it at
                // once without waiting for the post.
                activity.runOnUiThread(BackgroundTask2(uiState, activity, link, 8))
                return uiState
            }

            12 -> {
                val providerItem = value as PreviewItem
                val store = activity.getAppStore()
                // With create=false a missing preview directory gives null, and the branch then
                // returns null without creating anything.
                val root = store.previewDir(create = false)
                return root?.let { dir ->
                    val candidate = File(
                        dir,
                        (if (store.previewKey == null) "" else "preview-") + providerItem.id + ".jpg"
                    )
                    // Returns the File only if it exists as a regular file, otherwise null.
                    if (candidate.isFile) candidate else null
                }
            }

            13 -> {
                val subscriptionToLabel = value as SubscriptionItem
                activity.connectTo(subscriptionToLabel.id, null, true)
                return Unit
            }

            14 -> {
                val selectedSubscription = value as SubscriptionItem
                activity.selectedSubscription.value = selectedSubscription
                return Unit
            }

            15 -> {
                val url = value as String
                try {
                    // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task; if no app can
                    // handle the URL or access is denied, the exception is caught and the call
                    // still returns Unit.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: ActivityNotFoundException) {
                } catch (_: SecurityException) {
                }
                return Unit
            }

            16 -> {
                val nextSubscription = value as SubscriptionItem
                activity.connectTo(nextSubscription.id, null, true)
                return Unit
            }

            17 -> {
                val item = value as SubscriptionItem
                activity.connectServer(item)
                return Unit
            }

            18 -> {
                val selected = value as SubscriptionItem
                activity.selectedSubscription.value = selected
                return Unit
            }

            19 -> {
                val removedServer = value as Boolean
                // busy is cleared before the worker is queued, so the UI is no longer marked busy
                // while the worker runs.
                activity.busy.value = false
                activity.executor.execute(MainActivityWorker(activity, removedServer, 8))
                return Unit
            }

            20 -> {
                val newState = value as androidx.compose.ui.focus.y_2
                activity.focusStates[0] = newState.a()
                return Unit
            }

            21 -> {
                val updatedState = value as androidx.compose.ui.focus.y_2
                activity.focusStates[0] = updatedState.a()
                return Unit
            }

            22 -> {
                val provider = value as LanguageOption
                // The language dialog is hidden before the language is applied.
                activity.languageDialogVisible.value = false
                activity.changeLanguage(provider)
                return Unit
            }

            23 -> {
                val serverLink = value as String
                // The manual import clears the awaiting-start flag first; the link import in case
                // 24 leaves that flag as it is.
                activity.setAwaitingStart(false)
                activity.importInput(serverLink, ConnectMethod.MANUAL)
                return Unit
            }

            24 -> {
                val link = value as String
                activity.importInput(link, ConnectMethod.LINK)
                return Unit
            }

            25 -> {
                val sourceId = value as Boolean
                runCatching {
                    // The store name and "flutter." key prefix follow the layout of Flutter's
                    // shared_preferences plugin on Android.
                    activity.getSharedPreferences("FlutterSharedPreferences", 0)
                        .edit {
                            putBoolean("flutter." + "dodo.android.auto_connect_on_launch.v1", sourceId)
                        }
                }.also { result ->
                    if (result.isSuccess) activity.autoConnectOnLaunch.value = sourceId
                    if (result.isFailure) {
                        androidx.compose.runtime.u.j(activity, "getString(...)", R.string.settings_save_failed)
                    }
                }
                return Unit
            }

            26 -> {
                val b = value as Boolean
                runCatching {
                    activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .edit { putBoolean("flutter." + "dodo.android.auto_connect_fastest.v1", b) }
                }.also { r ->
                    if (r.isSuccess) activity.autoConnectFastest.value = b
                    if (r.isFailure) androidx.compose.runtime.u.j(activity, "getString(...)", R.string.settings_save_failed)
                }
                return Unit
            }

            27 -> {
                val receiverEnabled = value as Boolean
                // Only the enabled field changes; the other LAN sharing settings are copied from
                // the current state.
                activity.saveLanSharing(
                    activity.lanSharingState.value.copy(enabled = receiverEnabled),
                )
                return Unit
            }

            28 -> {
                val newValue = value as Boolean
                // As in case 27, only requiresPassword changes before the whole state is saved.
                activity.saveLanSharing(activity.lanSharingState.value.copy(requiresPassword = newValue))
                return Unit
            }

            else -> {
                // Every caseId not listed above ends here, so any other id is treated as the
                // ping-as-bars toggle and needs a Boolean.
                val value = value as Boolean
                runCatching {
                    activity.getSharedPreferences("FlutterSharedPreferences", 0)
                        .edit {
                            putBoolean("flutter." + "dodo.android.ping_as_bars.v1", value)
                        }
                }.also { result ->
                    if (result.isSuccess) activity.pingAsBars.value = value
                    if (result.isFailure) {
                        androidx.compose.runtime.u.j(activity, "getString(...)", R.string.settings_save_failed)
                    }
                }
                return Unit
            }
        }
    }
}
