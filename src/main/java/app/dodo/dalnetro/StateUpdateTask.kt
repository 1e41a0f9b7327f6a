/*
 * Builds closures that run later. The first takes a snapshot of the assistant's inputs from
 * activity state and, when the snapshot changes, resets acknowledgement and notices, schedules a
 * subscription-change callback and republishes. The second ends a log action by clearing the busy
 * flag and passing a localized result to onResult.
 */
package app.dodo.dalnetro

import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.home.ConnectionState
import app.dodo.dalnetro.home.SubscriptionProfile
import actions.AssistantInputs
import actions.AssistantUtils
import report.Localizer

internal fun MainActivity.assistantUpdate(servers: List<*>, profile: SubscriptionProfile, online: Boolean): () -> Unit = {
    val importState = getImportState()
    val selectedId = profile.id
    val state = getConnectionState()
    val enabled = assistantEnabled.value
    val selected = getServerSelection().selected
    val favorites = getServerSelection().favorites()
    val hidden = getHiddenServers()
    val networkType = getNetworkType()
    // Servers of this profile that match the current network type.
    val matching = if (networkType == null) {
        // With no known network type, no server counts as matching.
        emptySet()
    } else {
        profile.items.flatMap { it.matchingServers(networkType) }.toSet()
    }
    val inputs = AssistantInputs(servers, selectedId, state, enabled, selected, favorites, online, hidden, matching)
    val previous = importState.inputs
    if (inputs != previous) {
        importState.inputs = inputs
        // acknowledged is also cleared whenever connecting or connected, so it survives only with
        // an unchanged profile while disconnected or disconnecting.
        if (selectedId != previous.selectedId) importState.acknowledged = false
        if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) importState.acknowledged = false
        if (state != ConnectionState.DISCONNECTED) importState.pendingNotice = null
        // The 4000 ms callback is scheduled only when the derived current subscription differs
        // between the old and new inputs and the import state is enabled.
        if (AssistantUtils.currentSubscription(inputs)?.id != AssistantUtils.currentSubscription(previous)?.id && importState.enabled) {
            importState.schedule(importState.handler, 4000L) { importState.onSubscriptionChanged() }
        }
        importState.update()
        importState.publish()
    }
}

internal fun logActionDone(onResult: (String) -> Unit, success: Boolean, lang: String, busy: MutableState<Boolean>): () -> Unit = {
    busy.value = false
    val message = if (success) {
        Localizer.text("diagnostic_logs_copied", lang)
    } else {
        // Picks one of the two messages by lang.
        Localizer.choose(lang,
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0441 \u043b\u043e\u0433\u0430\u043c\u0438. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.",
            "Could not complete the log action. Please try again.")
    }
    onResult(message)
}
