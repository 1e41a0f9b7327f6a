/*
 * Wraps many unrelated deferred UI and background actions in one class that implements c3.a_2, so
 * a single type can be passed wherever a callback is expected. The kind field picks the branch
 * that a() runs, and the three captured slots hold that branch's inputs. Their types differ per
 * kind and are recovered by casts, so a wrong kind and slot pairing fails with a
 * ClassCastException only when a() runs. The secondary constructors only reorder arguments into
 * the slots. Every branch returns Unit except kind 7, which returns a string.
 */
package actions

import actions2.ProviderOffer
import actions2.RemoteNotificationManager
import actions2.SubscriptionRepository
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.r0_2
import androidx.compose.runtime.v1_2
import app.diagnostics.DiagnosticStrings
import app.diagnostics.DiagnosticsActionTask
import app.diagnostics.DiagnosticsClient
import app.diagnostics.DiagnosticsManager
import app.diagnostics.InvalidInputException
import app.diagnostics.ProbeJob
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.home.AddServerMethod
import app.dodo.dalnetro.home.DelegatingAction
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.settings.NotificationsScreenKt
import app.layout.AppEndpoint
import app.layout.AppLayout
import app.layout.CacheStore
import app.layout.InboxMessageHolder
import app.layout.NotificationCard
import app.network.Ask
import app.network.Query
import app.network.TunnelSettings
import app.provider.MultiProvider
import app.subscription.ProfileLinks
import app.subscription.SubscriptionProfile
import app.tasks.TaskRunnable2
import app.vpn.ConnectionWatchdog
import app.vpn.VpnToggle
import app.vpn.VpnToggleHandler
import ping2.BackgroundTask2
import ping2.PingMethod
import ping2.PingProbeManager
import ping2.PingProbeRequest
import ping2.PingSettings
import ping2.PingTarget
import ping2.ProbeCache
import util.bufmap.BackendList
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/** Отложенное действие интерфейса; [kind] выбирает, что выполняет [a]. */
class ActionTask(
    @JvmField val capturedC: Any?,
    @JvmField val capturedA: Any?,
    @JvmField val capturedB: Any?,
    @JvmField val kind: Int
) : c3.a_2 {
    /**
     * onBusy goes to capturedC, source to capturedA and settingsState to capturedB, with kind 22.
     * layoutScope is not stored.
     */
    constructor(layoutScope: androidx.compose.foundation.layout.D_2, settingsState: n0_2, onBusy: DiagnosticsManager, source: String) : this(onBusy, source, settingsState, 22)
    /**
     * Places context in capturedC, keys in capturedA and preferences in capturedB, matching the
     * casts in branch 4.
     */
    constructor(keys: RemoteNotificationManager, preferences: Ref.ObjectRef<Any?>, context: Context) : this(context, keys, preferences, 4)
    /**
     * The second argument ends up in capturedB and the third in capturedA. The Any? casts make the
     * call pick the primary constructor instead of this one.
     */
    constructor(capturedC: Any?, capturedB: n0_2, capturedA: n0_2, kind: Int) : this(capturedC, capturedA as Any?, capturedB as Any?, kind)

    override fun a(): Any? {
        when (kind) {
            0 -> {
                val chooserSubtitle = capturedC as Context
                val context = capturedA as ShareContent
                val deliver = capturedB as n0_2
                // If no clipboard service is returned, nothing is copied, but the flag below is
                // still set.
                chooserSubtitle.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(context.linkTitle, context.url))
                deliver.value = true
                return Unit
            }

            1 -> {
                val setPulled = capturedC as AssistantController
                val type = capturedA as v1_2
                val inbox = capturedB as n0_2
                // Wraps the current value's field in a new D.b_2 instance, so the state holder
                // receives a new object rather than the same one.
                val value = (type.value as D.b_2).a
                inbox.value = D.b_2(value)
                setPulled.suspended = true
                setPulled.introShowing = false
                // Both flags are set before markHintShown and publishState, which run last.
                setPulled.markHintShown()
                setPulled.publishState()
                return Unit
            }

            2 -> {
                val active = capturedC as AtomicReference<Any?>
                val deliver = capturedA as AtomicBoolean
                val state = capturedB as ProbeJob
                (active.getAndSet(null) as HttpURLConnection?)?.disconnect()
                DiagnosticsClient.deliverOnce(deliver, state, Result.failure<Any?>(InvalidInputException("diagnostics_transport")))
                return Unit
            }

            3 -> {
                val runs = capturedC as Context
                val outbox = capturedA as ArrayList<*>
                val context = capturedB as DelegatingAction
                // The finally block calls complete even when a subscription throws. Any ids after
                // the failing one are skipped. An empty list only completes.
                try {
                    SubscriptionRepository.getInstance(runs).let { trackers ->
                        for (runId in outbox) {
                            trackers.prepare()
                            trackers.processSubscription(runId as String)
                        }
                    }
                } finally {
                    context.complete()
                }
                return Unit
            }

            4 -> {
                val statusCode = capturedC as Context
                val keys = capturedA as RemoteNotificationManager
                val sender = capturedB as Ref.ObjectRef<Any?>
                val api = keys.isEnabled()
                // Dispatches only when the enabled state differs from the last value seen. For
                // example, if the stored value is null and isEnabled is true, true is stored and
                // work is queued, and a later call with true does nothing.
                if (api != sender.element) {
                    sender.element = api
                    val provider = MultiProvider(statusCode, 3)
                    RemoteNotificationManager.executor.execute(DispatchRunnable(provider, 3))
                }
                return Unit
            }

            5 -> {
                val onError = capturedC as c3.a_2
                val next = capturedA as c3.c_2
                val onSuccess = capturedB as ProviderOffer
                // onError.a() always runs before the payload is handed to next.
                onError.a()
                next.h(onSuccess.payload)
                return Unit
            }

            6 -> {
                (capturedC as PingProbeManager).startProbe(capturedA as PingProbeRequest, capturedB as Protocol, null, null)
                return Unit
            }

            7 -> {
                val preferences = capturedC as Ref.BooleanRef
                val span = capturedA as SubscriptionProfile
                val method = capturedB as Ref.ObjectRef<Any?>
                // BooleanRef makes the link get computed only once, and later calls return the
                // cached value from the ObjectRef.
                if (!preferences.element) {
                    preferences.element = true
                    val code = ProfileLinks.normalizeLink(span.url, true)
                    method.element = if (code != null) {
                        // An empty normalized link falls back to a local key, so id 42 gives
                        // "local:42". A null link stays null.
                        if (code.isEmpty()) "local:" + span.id else code
                    } else {
                        null
                    }
                }
                return method.element as String?
            }

            8 -> {
                val strongOwner = capturedC as ConnectionWatchdog
                val start = (capturedA as Ref.ObjectRef<*>).element as String?
                val kind = capturedB as Ref.IntRef
                strongOwner.report(kind.element, 2, start)
                return Unit
            }

            9 -> {
                val subtitle = capturedC as Context
                val task = capturedA as BackendList
                val closer = capturedB as VpnToggleHandler
                VpnToggle.toggle(subtitle, task, closer)
                return Unit
            }

            10 -> {
                val ownerActivity = capturedC as MainActivity
                val kind = capturedB as ArrayList<*>
                // The identity check applies results only if this request is still the pending
                // one. A stale request skips the updates, but onPingsFinished still runs.
                if (ownerActivity.pendingPingRequest === capturedA) {
                    ownerActivity.pendingPingRequest = null
                    for (runId in kind) {
                        ownerActivity.pingResults[(runId as PingTarget).id] = ownerActivity.getRepository().resultFor(runId).value()
                    }
                    val sites = ownerActivity.getUiState()
                    // Clears the in-progress list through copy, leaving the other UI state fields
                    // unchanged.
                    ownerActivity.setUiState(sites.copy(inProgress = emptyList()))
                    (ownerActivity.probeCache.value as ProbeCache).results?.takeIf { it.isNotEmpty() }?.let {
                        // Posts a follow-up on the decor view after 500 ms, but only when the
                        // cache holds a non-empty result set.
                        ownerActivity.getWindow().getDecorView().postDelayed(androidx.activity.d_2(7, ownerActivity), 500L)
                    }
                }
                ownerActivity.onPingsFinished()
                return Unit
            }

            11 -> {
                val preferences = capturedC as Query
                val onFinish = capturedA as MainActivity
                val finishItem = capturedB as SubscriptionItem
                // Requires the query to be an Ask, and the cast throws otherwise. Dialogs are
                // dismissed only after the candidate is applied.
                MainActivity.applyCandidate(finishItem, onFinish, (preferences as Ask).candidate.id)
                MainActivity.dismissDialogs(onFinish, true, 1)
                return Unit
            }

            12 -> {
                (capturedC as c3.e_2).f(capturedA as SubscriptionItem, capturedB as NotificationCard)
                return Unit
            }

            13 -> {
                val handler = capturedC as Handler
                val timer = capturedA as CacheStore
                val controller = capturedB as l0_2
                // The work runs later on the handler's thread, not inside a().
                handler.post(TaskRunnable2(24, timer, controller))
                return Unit
            }

            14 -> {
                val controller = capturedC as HomeCallbacks
                val subtitle = capturedA as SubscriptionItem
                val onDeviceNotification = capturedB as ServerItem
                controller.onServerClick.f(subtitle, onDeviceNotification)
                return Unit
            }

            15 -> {
                val controller = capturedC as HomeCallbacks
                val subtitle = capturedA as SubscriptionItem
                val notification = capturedB as NotificationCard
                controller.onNotificationClick.f(subtitle, notification)
                return Unit
            }

            16 -> {
                val componentHeight = capturedC as AppLayout
                val callbacks = capturedA as HomeCallbacks
                val barVisible = capturedB as n0_2
                // When the layout is not ready, the primary action is not run and only the flag is
                // raised.
                if (componentHeight.isReady) {
                    callbacks.onPrimaryAction.a()
                } else {
                    barVisible.value = true
                }
                return Unit
            }

            17 -> {
                val callbacks = capturedC as HomeCallbacks
                val method = capturedA as AddServerMethod
                (capturedB as n0_2).value = false
                callbacks.onAddServerMethod.h(method)
                return Unit
            }

            18 -> {
                val next = capturedC as c3.c_2
                val value = capturedA as String
                val onSelected = capturedB as n0_2
                // Sends a freshly constructed TunnelSettings before storing the selected value.
                next.h(TunnelSettings())
                onSelected.value = value
                return Unit
            }

            19 -> {
                val onChange = capturedC as c3.c_2
                val offset = capturedA as PingSettings
                val onErrorA = capturedB as PingMethod
                // copy replaces only the method and keeps the other settings.
                onChange.h(offset.copy(method = onErrorA))
                return Unit
            }

            20 -> {
                val onAnswer = capturedC as c3.c_2
                val resolution = capturedA as PingSettings
                val mutableIntA = capturedB as r0_2
                onAnswer.h(resolution.copy(attempts = e3.a_2.T(mutableIntA.h())))
                return Unit
            }

            21 -> {
                val controller = capturedC as InboxMessageHolder
                val onReadCallback = capturedA as RemoteNotificationManager
                val controller2 = capturedB as l0_2
                // Messages already read are skipped, and unread ones are handled on the executor
                // instead of the caller's thread.
                if (!controller.isRead) {
                    NotificationsScreenKt.executor.execute(BackgroundTask2(onReadCallback, controller, controller2, 15))
                }
                return Unit
            }

            22 -> {
                val failureTitle = capturedB as n0_2
                val onBusy = capturedC as DiagnosticsManager
                val source = capturedA as String
                // Clears any earlier failure text first, so only a failure in this run shows a
                // message.
                failureTitle.value = null
                // If the first postTask throws, the second task is never posted, and the exception
                // is caught and not rethrown.
                val result = runCatching {
                    onBusy.postTask(DiagnosticsActionTask(onBusy, 2))
                    onBusy.postTask(DecodeException(4, onBusy, ConnectionCheckClick(17)))
                }
                if (result.exceptionOrNull() != null) {
                    // The English or Russian text is chosen from source by DiagnosticStrings.pick.
                    failureTitle.value = DiagnosticStrings.pick(source, "Не удалось завершить действие. Диагностические данные не добавлены в сообщение.", "Could not complete the action. No diagnostic details were added to this message.")
                }
                return Unit
            }

            23 -> {
                val segment = capturedC as AppEndpoint
                val searchResults = capturedB as n0_2
                val searchExpanded = capturedA as n0_2
                searchResults.value = segment.address
                searchExpanded.value = false
                return Unit
            }

            24 -> {
                val onError = capturedC as c3.e_2
                val details = capturedB as n0_2
                val result = capturedA as n0_2
                // Passes the current values of both holders, which may be null, as they are at
                // call time.
                onError.f(details.value as String?, result.value as String?)
                return Unit
            }

            else -> {
                // Covers every kind not matched above.
                val preferences = capturedC as Context
                val controller = capturedA as c3.a_2
                val keys = capturedB as n0_2
                val api = keys.value as Set<*>
                // Mode 0 is Context.MODE_PRIVATE.
                val editor: SharedPreferences.Editor = preferences.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                // The set is stored as a JSON array string, preceded by a fixed literal prefix,
                // under the key formed by joining the two literals.
                JSONArray(api.toList()).toString().let { editor.putString("flutter.".plus("enabled_apps"), "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + it) }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. The controller callback then runs without waiting for that write.
                editor.apply()
                controller.a()
                return Unit
            }
        }
    }
}
