/*
 * Adds or refreshes a subscription using a rescue response picked from the candidate channels, and
 * reports each stage to the activity. isAllowed asks the channel store whether a refresh may go
 * ahead. runImport reads the three dispatchers' payloads, invalidates cached scopes, collects
 * candidates and calls the subscription repository. It then maps the outcome to a status through
 * toResult. Every status and result callback is posted to the UI thread through uiHost's activity.
 */
package app.rescue

import app.log.NetworkHelper
import app.subscription.ErrorCode
import app.subscription.FailedFetch
import app.subscription.LoadFailedResult
import app.subscription.LocalizedError
import app.subscription.Resolved
import app.subscription.SubscriptionError
import app.subscription.Tagged
import rescue.RescueMode
import rescue.RescueStep
import java.util.concurrent.ExecutorService

// the activity an import reports to (app.dodo.dalnetro.SubscriptionOpener, left out)
private typealias SubscriptionOpener = RescueHost

class ConfigImporter(

    val host: SubscriptionOpener,
    val primaryStore: RescueChannelStore,
    val secondaryStore: ScopeCache?,
    val fallbackStore: RescueData?,
    val notifier: () -> Any?,
    val options: () -> Boolean,
    val uiHost: SubscriptionOpener,
    val workExecutor: ExecutorService,
    val callbackExecutor: ExecutorService,
    val sessionId: String,
) {
    /**
     * Supplies the time passed to every isUpdateNeeded check.
     */
    val clock: () -> Long = TimeMillisSource2
    /**
     * Leaves the choice of rescue response among the candidates to RescueData.select.
     */
    val rescuePicker: (List<Any?>, RescueData) -> RescueChannelSet = { candidates, data -> data.select(candidates) }
    val backoff: () -> Long? = TimeMillisSource2
    val pendingRequests = LinkedHashMap<Any?, Any?>()

    fun isAllowed(
        action: UpdateAction,
        hostName: String?,
    ): Boolean {
        // This cast throws if the dispatcher's payload is not a RescueChannelStore.
        val store = primaryStore
        // Any candidate allows the action. With none, the action is still allowed if the
        // error-event scope needs an update, or if a refresh with a host name finds that its host
        // scope needs one.
        if (NetworkHelper.collectRefreshCandidates(action, hostName, store).isEmpty()) {
            if (!store.isUpdateNeeded(SubscriptionErrorEvent, clock(), sessionId) &&
                (action != UpdateAction.REFRESH || hostName == null ||
                    !store.isUpdateNeeded(Host(hostName), clock(), sessionId))
            ) return false
        }

        return true
    }

    fun runImport(
        key: String,
        action: UpdateAction,
        subscriptionUrl: String?,
        name: String?,
        addUrl: String?,
        makeActive: Boolean,
    ) {
        // Progress is published before any check, so the UI shows Adding or Refreshing even when
        // the import fails at once.
        publishStatus(key, action, name, if (action == UpdateAction.ADD) ImportStatus.Adding else ImportStatus.Refreshing)
        val store = primaryStore
        val scopeCache = secondaryStore
        // Without rescue data there is nothing to pick from, so the import ends as Failed.
        val data = fallbackStore
        if (data == null) {
            publishStatus(key, action, name, ImportStatus.Failed)
            return
        }
        // host of an https subscription url, if any
        val subscriptionHost = if (subscriptionUrl != null) {
            val parsed = runCatching { java.net.URI(subscriptionUrl.trim()) }.getOrNull()
            // An unparsable or non-https URL gives a null host, so only the error-event scope is
            // invalidated and candidates are collected without a host.
            if (parsed == null || parsed.scheme?.lowercase() != "https" || parsed.host == null) null else parsed.host.lowercase()
        } else {
            null
        }
        val scopes = if (action == UpdateAction.REFRESH && subscriptionHost != null) {
            listOf(Host(subscriptionHost), SubscriptionErrorEvent)
        } else {
            listOf(SubscriptionErrorEvent)
        }
        for (scope in scopes) {
            // Each invalidation is wrapped separately, so a failure on one scope does not stop the
            // others or the import.
            runCatching { scopeCache?.invalidate(scope) }
        }
        val candidates = NetworkHelper.collectRefreshCandidates(action, subscriptionHost, store)
        if (candidates.isEmpty()) {
            publishStatus(key, action, name, ImportStatus.Failed)
            return
        }
        val rescue = rescuePicker(candidates, data)
        if (action == UpdateAction.ADD) {
            val result = runCatching {
                // A null addUrl is passed as an empty string. Any exception becomes null and ends
                // in Failed.
                host.activity.subscriptionClient().addLink(addUrl ?: "", makeActive, rescue)
            }.getOrNull()
            when (result) {
                is Resolved -> {
                    val activity = uiHost.activity
                    activity.runOnUiThread { activity.onSubscriptionAdded(result) }
                    publishStatus(key, action, name, ImportStatus.Done)
                }
                is SubscriptionError -> publishStatus(key, action, name, toResult(result.error, rescue))
                else -> publishStatus(key, action, name, ImportStatus.Failed)
            }
        } else {
            // A missing name is passed to refresh as an empty string.
            val refreshName = name ?: ""
            val result = runCatching {
                host.activity.subscriptionClient().refresh(refreshName, rescue)
            }.getOrNull()
            when (result) {
                is Tagged -> {
                    val activity = uiHost.activity
                    activity.runOnUiThread { activity.onSubscriptionRefreshed(result) }
                    publishStatus(key, action, name, ImportStatus.Done)
                }
                is FailedFetch -> {
                    // The failure callback only runs when the failure is cacheable, but the status
                    // below is published either way.
                    if (result.cacheable) {
                        val label = name ?: ""
                        val activity = uiHost.activity
                        activity.runOnUiThread { activity.onRefreshFailed(label, result) }
                    }
                    publishStatus(key, action, name, toResult(result.error, rescue))
                }
                else -> publishStatus(key, action, name, ImportStatus.Failed)
            }
        }
    }

    fun publishStatus(
        key: String,
        action: UpdateAction,
        name: String?,
        status: RescueStep,
    ) {
        // The key, action, status and name are bundled so the activity can tell which import the
        // update belongs to.
        val presentation = RescuePresentation(key, if (action == UpdateAction.ADD) RescueMode.ADD else RescueMode.UPDATE, status, name)
        val activity = uiHost.activity
        activity.runOnUiThread { activity.showRescueStatus(presentation) }
    }

    // Retryable or cancelled loads and non-provider rescues get no error text.
    fun toResult(
        error: LocalizedError,
        rescue: RescueChannelSet,
    ): RescueStep {
        // The channel is null when the rescue is not a RescueChannelSet or has no channel. For
        // example, a LoadFailedResult with shouldRetry() true gives Failed, while any other error
        // under a null channel falls through to the provider text.
        when ((rescue as? RescueChannelSet)?.channel) {
            null -> if (error is LoadFailedResult && (error.shouldRetry() || error.failure == ErrorCode.CANCELLED)) return ImportStatus.Failed
            ProbeOutcome.PROVIDER_ANSWER -> {}
            else -> return ImportStatus.Failed
        }
        // The error text's language follows the activity's isRussian setting.
        return ProviderAnswer(error.localize(uiHost.activity.isRussian()))
    }

    /**
     * Runs an import on the work executor (ConnectTask kind 2 adds, BackgroundTask2 kind 4
     * refreshes once the user takes the offered rescue); its stages reach the activity.
     */
    fun submit(
        key: String,
        action: UpdateAction,
        subscriptionUrl: String?,
        name: String?,
        addUrl: String?,
        makeActive: Boolean,
    ) {
        workExecutor.execute { runImport(key, action, subscriptionUrl, name, addUrl, makeActive) }
    }
}
