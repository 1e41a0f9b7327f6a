/*
 * Applies the outcome of a background operation as a single Runnable, and the constructor used
 * decides which of three jobs it does: finish a subscription refresh, finish adding a key, or run
 * a connection check and post its report through UiThread. All three constructors fill the same
 * six untyped fields, and run casts them back according to mode, so each field must hold exactly
 * the type its constructor gave it. Success updates the server list, queues follow-up work and may
 * restart the connection. Failures become toasts, a rescue request, or a trouble screen in the
 * assistant.
 */
package app.dodo.dalnetro

import actions.ActionCallback
import actions.ActionTask
import actions.AssistantStage
import actions.ConfigSource
import actions.ConnectMethod
import actions.ImportTrouble
import actions.LocalStrings
import actions.ShareLinkParser
import actions.SourceType
import androidx.compose.runtime.n0_2
import app.dodo.dalnetro.geo.ConnectionChecker
import app.dodo.dalnetro.settings.LanguageSettings
import app.dodo.dalnetro.settings.UiThread
import app.dodo.dalnetro.ui.LocalizedStrings2
import jobs.RescueJob
import app.layout.BlockManager
import limits.AttemptTracker
import ping2.BackgroundTask2
import ping2.ProbeTask
import rescue.RescueRequest
import rescue.RescueTrigger
import app.rescue.UpdateAction
import app.subscription.ConnectResult
import app.subscription.ErrorCode
import app.subscription.Failed
import app.subscription.FailedFetch
import app.subscription.FetchResult
import subscription.InvalidKeyError
import app.subscription.LinkParser
import app.subscription.LoadFailedResult
import subscription.ParseError
import app.subscription.Placeholder
import app.subscription.ProviderUtils
import app.subscription.Resolved
import app.subscription.ResourceError
import app.subscription.Sentinel
import app.subscription.SubscriptionError
import app.subscription.Tagged
import subscription.UrlParser
import app.subscription.UrlUtils
import app.tasks.TaskRunnable2
import java.util.Locale

/**
 * Mode 0 handles the result of a subscription refresh, mode 1 the result of adding a key,
 * mode 2 runs a connection check and hands the report to the UI thread.
 */
class ServerUpdateRunnable : Runnable {
    /**
     * Chosen by the constructor, never changed: 0 means refresh, 1 means add, and any other value
     * runs the connection check.
     */
    private val mode: Int
    /**
     * Untyped so that the three modes can share storage; in mode 2 this holds a state object, not
     * an activity.
     */
    private val activity: Any?
    private val serverId: Any?
    private val result: Any?
    private val notify: Boolean
    /**
     * Holds a no-argument lambda in mode 0, a ConnectMethod in mode 1 (which is also copied into
     * the ImportTrouble), and a state object in mode 2.
     */
    private val callback: Any?

    constructor(activity: MainActivity, serverId: String, result: FetchResult, notify: Boolean, callback: (() -> Unit)?) {
        // Refresh result for one subscription id; notify decides whether toasts, problem reporting
        // and automatic rescue happen.
        this.mode = 0
        this.activity = activity
        this.serverId = serverId
        this.result = result
        this.notify = notify
        this.callback = callback
    }

    /**
     * Here serverId is the raw text the user entered, so it is later decoded, trimmed and
     * rate-limited as a link.
     */
    constructor(activity: MainActivity, result: ConnectResult, serverId: String, notify: Boolean, callback: ConnectMethod) {
        this.mode = 1
        this.activity = activity
        this.result = result
        this.serverId = serverId
        this.notify = notify
        this.callback = callback
    }

    /**
     * Carries four state objects and the notify flag, which is passed straight to
     * ConnectionChecker.check.
     */
    constructor(notify: Boolean, activity: n0_2, serverId: n0_2, result: n0_2, callback: n0_2) {
        this.mode = 2
        this.notify = notify
        this.activity = activity
        this.serverId = serverId
        this.result = result
        this.callback = callback
    }

    override fun run() {
        when (this.mode) {
            0 -> {
                val activity = this.activity as MainActivity
                val serverId = this.serverId as String
                val result = this.result as FetchResult
                val notify = this.notify
                @Suppress("UNCHECKED_CAST")
                val callback = this.callback as (() -> Unit)?
                val pingState = activity.getPingState()
                // Drops this id from the refreshing set before the result is examined, so the
                // refreshing mark clears on every outcome.
                activity.setPingState(pingState.copy(refreshingIds = pingState.refreshingIds - serverId))
                // Posted on the decor view's queue with an 80 ms delay rather than run inline.
                activity.window.decorView.postDelayed(androidx.activity.d_2(11, activity), 80L)
                // Labelled block, so that a launched rescue can leave with return@refresh and
                // still reach the callback at the end.
                run refresh@{
                    if (result is Tagged) {
                        // Forgets the failure time recorded for this id; a failed refresh stores
                        // one below.
                        activity.toastShown.remove(serverId)
                        activity.onServersChanged()
                        val ids = listOf(serverId)
                        // When notify is off, the task gets null instead of the id.
                        activity.backgroundExecutor.execute(BackgroundTask2(activity, if (notify) serverId else null, ids, 9))
                        val manager = activity.rescueManager()
                        // Uses the id carried by the result, not serverId.
                        manager.ioExecutor.execute(TaskRunnable2(9, manager, listOf(result.id)))
                        if (notify) {
                            activity.showToast(LocalizedStrings2.translate(LanguageSettings.getCurrentOption(activity).language, "keyUpdated"))
                        }
                        // Without reconnectNeeded, the connection restarts only if the selected
                        // server is one of this subscription's servers; with it, the connection
                        // always restarts.
                        if (!result.reconnectNeeded) {
                            val home = activity.homeState()
                            if (home != null) {
                                val subscription = home.subscriptions.firstOrNull { it.id == serverId }
                                val servers = subscription?.servers
                                // Reconnect only when the selected server belongs to the refreshed subscription
                                if (servers != null && servers.any { it.id == activity.homeState()?.selectedServerId }) {
                                    activity.restartConnection()
                                }
                            }
                        } else {
                            activity.restartConnection()
                        }
                    } else if (result == Sentinel.TWO) {
                        // Shows the fixed string resource only when notify is set.
                        if (notify) {
                            androidx.compose.runtime.u.j(activity, "getString(...)", 2131689561)
                        }
                    } else if (result != Sentinel.ONE) {
                        if (result !is FailedFetch) {
                            throw NoWhenBranchMatchedException()
                        }
                        val error = result.error
                        // A ResourceError skips the failure record, the reporting and the rescue,
                        // and only shows the blocking description.
                        if (error is ResourceError) {
                            if (notify) {
                                activity.showLongToast(activity.describeBlocking(error.reason))
                            }
                        } else {
                            // Stores the refresh result and the failure time under this id before
                            // the error is reported.
                            activity.onSubscriptionRefreshed(serverId, result)
                            activity.toastShown.put(serverId, System.currentTimeMillis())
                            activity.reportError(result.error, "refresh")
                            if (notify) {
                                // Any exception from BlockManager is swallowed, so the rescue
                                // check and the toast below still run.
                                runCatching {
                                    val reporter = BlockManager.getInstance(activity)
                                    BlockManager.runAsync(ActionTask(8, reporter, serverId))
                                }
                            }
                            if (notify) {
                                val manager = activity.rescueManager()
                                val failure = result.error
                                // A rescue needs all of these: an endpoint, an enabled manager, a
                                // rescuable LoadFailedResult, auto-rescue turned on, and a saved
                                // link that is not blank. If any check fails, control falls
                                // through to the error toast.
                                if (manager.endpointState.endpoint != null && manager.isEnabled()) {
                                    val loadError = failure as? LoadFailedResult
                                    if (loadError != null && loadError.isRescuable() && manager.isAutoRescueEnabled()) {
                                        val storedLink = manager.linkHost.savedLinkFor(serverId)
                                        if (storedLink != null) {
                                            val link = if (storedLink.isBlank()) null else storedLink
                                            if (link != null) {
                                                val action = UpdateAction.REFRESH
                                                val parsed = UrlParser.parse(link.trim())
                                                // Only an https link yields a host; any other
                                                // scheme, or a link that cannot be parsed, passes
                                                // null to canLaunch.
                                                val host = if (parsed == null || UrlParser.normalizeScheme(parsed.scheme) != "https") null
                                                else UrlUtils.normalizeHost(parsed.host)
                                                if (manager.canLaunch(action, host)) {
                                                    val requestId = manager.newRequestId()
                                                    synchronized(manager.pendingRequests) {
                                                        // Caps the pending map: when it already holds 8
                                                        // entries it is emptied, so after this add it holds
                                                        // 1 entry and never more than 8.
                                                        if (manager.pendingRequests.size >= 8) {
                                                            manager.pendingRequests.clear()
                                                        }
                                                        // Keeps the link and the subscription id under the
                                                        // new request id.
                                                        manager.pendingRequests[requestId] = Pair(link, serverId)
                                                    }
                                                    val uiHost = manager.uiHost
                                                    val request = RescueRequest(requestId, action, RescueTrigger.ERROR, serverId)
                                                    val hostActivity = uiHost.activity
                                                    // The request is started on the host activity's UI
                                                    // thread.
                                                    hostActivity.runOnUiThread(TaskRunnable2(19, hostActivity, request))
                                                    // Skips the error toast because the rescue takes
                                                    // over; the callback at the end still runs.
                                                    return@refresh
                                                }
                                            }
                                        }
                                    }
                                }
                                val lastError = result.error
                                // A LoadFailedResult flagged noServers gets a fixed translated
                                // message; any other error localizes itself, in Russian when the
                                // activity reports Russian.
                                val message = if ((lastError as? LoadFailedResult)?.noServers == true) {
                                    LocalStrings.translate(LanguageSettings.getCurrentOption(activity).language, "troubleNoServers")
                                } else {
                                    lastError.localize(activity.isRussian())
                                }
                                activity.showToast(message)
                            }
                        }
                    }
                }
                // Runs on every mode 0 path, including after a rescue launch, and always after any
                // toast.
                callback?.invoke()
            }
            1 -> {
                val activity = this.activity as MainActivity
                val result = this.result as ConnectResult
                val serverId = this.serverId as String
                val notify = this.notify
                val callback = this.callback as ConnectMethod
                // Cleared first, so the adding state ends on every outcome, including the early
                // returns below.
                activity.addingKey.value = false
                if (result is Resolved) {
                    activity.onServersChanged()
                    // Unlike a refresh, no id is passed for notification, and every resolved id is
                    // handed on.
                    activity.backgroundExecutor.execute(BackgroundTask2(activity, null, result.ids, 9))
                    val manager = activity.rescueManager()
                    manager.ioExecutor.execute(TaskRunnable2(9, manager, result.ids))
                    activity.showToast(LocalizedStrings2.translate(LanguageSettings.getCurrentOption(activity).language, "keyAdded"))
                    if (result.reconnectNeeded) {
                        activity.restartConnection()
                    }
                    // Scheduled 80 ms later on the decor view's queue, after the toast and any
                    // restart.
                    activity.window.decorView.postDelayed(androidx.activity.d_2(1, activity), 80L)
                } else if (result is Failed) {
                    // Failed keeps the input text and the returned text together for the key
                    // prompt.
                    activity.keyPrompt.value = Pair(serverId, result.text)
                } else if (result == Placeholder.UNKNOWN) {
                    activity.showToast(
                        if (activity.isRussian()) "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0440\u043e\u0443\u0442\u0438\u043d\u0433\u0430 \u0438\u043c\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043d"
                        else "Routing profile imported"
                    )
                } else if (result != Placeholder.EMPTY) {
                    if (result !is SubscriptionError) {
                        throw NoWhenBranchMatchedException()
                    }
                    val error = result.error
                    if (error is ResourceError) {
                        // Ids that were added before the failure still refresh the server list.
                        if (result.addedIds.isNotEmpty()) {
                            activity.onServersChanged()
                        }
                        activity.showLongToast(activity.describeBlocking((result.error as ResourceError).reason))
                    } else {
                        activity.reportError(error, "add")
                        if (result.addedIds.isNotEmpty()) {
                            activity.onServersChanged()
                        }
                        // A trouble key matched to this error and input takes priority over the
                        // error's own localized text; either way, the message is built before the
                        // rescue check.
                        val troubleKey = ShareLinkParser.troubleKey(result.error, serverId)
                        val message = if (troubleKey != null) {
                            LocalStrings.translate(LanguageSettings.getCurrentOption(activity).language, troubleKey)
                        } else {
                            result.error.localize(activity.isRussian())
                        }
                        val manager = activity.rescueManager()
                        val addError = result.error
                        // return@rescue only abandons the rescue and goes on to the assistant and
                        // the toast, while the plain return below ends run once a rescue job is
                        // queued.
                        run rescue@{
                            if (manager.endpointState.endpoint != null && manager.isEnabled()) {
                                val loadError = addError as? LoadFailedResult
                                if (loadError != null && loadError.isRescuable() && manager.isAutoRescueEnabled()) {
                                    val linkHost = manager.linkHost
                                    linkHost.activity.linkImporter()
                                    // The input is decoded as share text and only its first URL is
                                    // considered; a parse exception skips the rescue.
                                    val decoded = LinkParser.normalize(serverId)
                                    if (decoded.isNotEmpty()) {
                                        val urls = runCatching { LinkParser.parseLinks(decoded) }.getOrNull()
                                        if (urls != null) {
                                            val firstUrl = urls.firstOrNull() as String?
                                            if (firstUrl != null) {
                                                val url = UrlUtils.cleanUrl(firstUrl)
                                                // Because && binds tighter than ||, a subscription
                                                // URL always qualifies, while any other http or
                                                // https URL qualifies only if its host is not known;
                                                // canLaunch must pass in both cases.
                                                if ((LinkParser.isSubscriptionUrl(url) || Regex("^https?://").containsMatchIn(url) && !LinkParser.isKnownHost(url))
                                                    && manager.canLaunch(UpdateAction.ADD, null)
                                                ) {
                                                    val input = serverId.trim()
                                                    val limiter = manager.addLimiter
                                                    val now = manager.currentTime()
                                                    // The rescue starts only on the second failed add of the same link within ten minutes
                                                    synchronized(limiter) {
                                                        val key = AttemptTracker.normalize(input)
                                                        val previous = limiter.attempts[key] ?: emptyList()
                                                        // Keeps only attempts from the last 600000 ms and
                                                        // drops future timestamps. For example, with earlier
                                                        // attempts at 0 and 700000 and now 750000, only
                                                        // 700000 survives, the new attempt makes two, and
                                                        // the rescue proceeds.
                                                        val recent = previous.filter { now >= it && now - it < 600000L }.toMutableList()
                                                        recent.add(now)
                                                        if (recent.size < 2) {
                                                            limiter.attempts[key] = recent
                                                            // Once more than 64 links are tracked, every other
                                                            // key is dropped and only this link's single attempt
                                                            // remains.
                                                            if (limiter.attempts.size > 64) {
                                                                limiter.attempts.keys.retainAll(setOf(key))
                                                            }
                                                            return@rescue
                                                        }
                                                        // Clears the history, so the next failure of this
                                                        // link starts counting from one again.
                                                        limiter.attempts.remove(key)
                                                    }
                                                    synchronized(limiter) {
                                                        limiter.attempts.remove(AttemptTracker.normalize(input))
                                                    }
                                                    val requestId = manager.newRequestId()
                                                    // Queues the rescue with the raw input and notify;
                                                    // the assistant and the toast are skipped.
                                                    manager.workExecutor.execute(RescueJob(manager, requestId, serverId, notify, 2))
                                                    activity.navigate(HomeRoute.HOME)
                                                    return
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        val assistant = activity.assistantController()
                        val assistError = result.error
                        // Only an enabled assistant maps the error to a source type; a null type
                        // falls through to the plain toast.
                        if (assistant.enabled) {
                            val troubleType: SourceType? = when (assistError) {
                                is InvalidKeyError -> SourceType.KEY
                                is ParseError -> SourceType.KEY
                                is ResourceError -> SourceType.DEVICE
                                is LoadFailedResult -> {
                                    val status = assistError.httpStatus
                                    // Groups codes by enum ordinal, so reordering ErrorCode
                                    // changes which source each code is blamed on.
                                    when (assistError.code.ordinal) {
                                        0, 7, 8 -> SourceType.KEY
                                        1, 2, 9, 11 -> SourceType.NETWORK
                                        // Status 404 or 410 blames the key; any other status
                                        // blames the provider.
                                        3 -> if (status != 404 && status != 410) SourceType.PROVIDER else SourceType.KEY
                                        4, 5, 6, 10, 13, 14 -> SourceType.PROVIDER
                                        12 -> null
                                        else -> throw NoWhenBranchMatchedException()
                                    }
                                }
                                else -> throw NoWhenBranchMatchedException()
                            }
                            if (troubleType != null) {
                                val loadError = assistError as? LoadFailedResult
                                val input = serverId.trim()
                                val hwidLimit = loadError?.code == ErrorCode.HWID_LIMIT
                                var provider = loadError?.providerInfo
                                val inputType = ShareLinkParser.detectType(input)
                                // Provider contact details are kept only when the provider is
                                // blamed.
                                if (troubleType != SourceType.PROVIDER) {
                                    provider = null
                                }
                                val contactUrl = ProviderUtils.normalizeLink(provider?.contactUrl)
                                val supportUrl = ProviderUtils.normalizeLink(provider?.supportUrl)
                                // A reset URL is offered only for https subscription input whose
                                // trouble is not the network. It also needs either a link-based
                                // add, or an HWID limit with no contact or support link.
                                val resetUrl = if (inputType == ConfigSource.SUBSCRIPTION) {
                                    val lower = input.lowercase(Locale.ROOT)
                                    if (lower.startsWith("https://") && troubleType != SourceType.NETWORK
                                        && (callback == ConnectMethod.LINK || hwidLimit && contactUrl == null && supportUrl == null)
                                    ) input else null
                                } else {
                                    null
                                }
                                // The HWID flag is set only when the trouble is the provider's.
                                val trouble = ImportTrouble(
                                    callback, inputType, troubleType, message, input, resetUrl,
                                    hwidLimit && troubleType == SourceType.PROVIDER, contactUrl, supportUrl, provider?.supportLabel
                                )
                                // The assistant is reset before the trouble and stage are set,
                                // then either shown or, if already visible, updated.
                                assistant.reset()
                                assistant.trouble = trouble
                                assistant.stage = AssistantStage.TROUBLE
                                if (!assistant.visible) {
                                    assistant.show()
                                } else {
                                    assistant.update()
                                }
                                // Returning here keeps the toast below from appearing over the
                                // assistant.
                                activity.navigate(HomeRoute.HOME)
                                return
                            }
                        }
                        // Reached when the assistant is disabled or no source type applies.
                        activity.showToast(message)
                    }
                }
            }
            else -> {
                val notify = this.notify
                val firstState = this.activity as n0_2
                val secondState = this.serverId as n0_2
                val thirdState = this.result as n0_2
                val fourthState = this.callback as n0_2
                // A check that throws gives a null report, which is still posted, so the UI side
                // always receives a result.
                val report = runCatching {
                    ConnectionChecker.runConnectionChecks(notify, ActionCallback(firstState, 2))
                }.getOrNull()
                // firstState only feeds the check's callback; the report and the other three
                // states go to the UI thread.
                UiThread.post(ProbeTask(report, secondState, thirdState, fourthState, 4))
            }
        }
    }
}
