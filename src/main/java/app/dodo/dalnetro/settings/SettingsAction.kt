/*
 * Packs three unrelated settings actions into one no-argument function object. Each constructor
 * fixes kind and stores its arguments in shared untyped fields, and invoke casts them back
 * according to kind. Kind 0 resets the probe rows to running and hands the same state holders to a
 * ConnectionCheckRunner on connectionCheckExecutor. Kind 1 either performs a diagnostics task
 * directly, reporting a localized error on failure, or requests it through the manager. Kind 2
 * updates the log state and passes a localized outcome to a callback. Because what a field means
 * depends on kind, a constructor and its invoke branch must change together.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.MutableState
import app.dodo.dalnetro.ConnectionCheckRunner
import app.dodo.dalnetro.geo.ConnectionCheckState
import app.dodo.dalnetro.geo.ProbeResult
import common.StateCallback
import app.diagnostics.DiagnosticStrings
import app.diagnostics.DiagnosticsManager
import diagnostics.DiagnosticsTask

/** One of three settings actions, picked by the constructor that built it. */
@Suppress("UNCHECKED_CAST")
class SettingsAction : () -> Unit {
    /**
     * Set only by the constructors to 0, 1 or 2; any value other than 0 or 1 falls into the last
     * branch.
     */
    private val kind: Int
    /**
     * Probe list for kind 0, DiagnosticsManager for kind 1, result callback for kind 2.
     */
    private val target: Any?
    private val firstState: MutableState<Any?>
    /**
     * The meanings of the three state slots differ by kind; see the constructor that sets them.
     */
    private val secondState: MutableState<Any?>
    private val thirdState: MutableState<Any?>
    /**
     * For kind 0 it is forwarded to the runner; for kind 1 it chooses a direct perform over a
     * request; for kind 2 it is the success flag, which SettingsTask sets from whether clearing
     * the logs threw.
     */
    private val enabledState: Boolean
    /**
     * Finished state for kind 0, language tag for kinds 1 and 2.
     */
    private val extra: Any?

    /** Marks every probe as running and starts the connection check in the background. */
    constructor(
        probes: List<ProbeResult>,
        running: MutableState<Any?>,
        error: MutableState<Any?>,
        results: MutableState<Any?>,
        enabledState: Boolean,
        finished: MutableState<Any?>
    ) {
        // Slots: running goes to firstState, error to secondState, results to thirdState.
        kind = 0
        target = probes
        firstState = running
        secondState = error
        thirdState = results
        this.enabledState = enabledState
        extra = finished
    }

    /** Runs the diagnostics action directly when allowed, otherwise requests it. */
    constructor(
        enabledState: Boolean,
        manager: DiagnosticsManager,
        message: MutableState<Any?>,
        busy: MutableState<Any?>,
        error: MutableState<Any?>,
        language: String
    ) {
        // Slots: message goes to firstState, busy to secondState, error to thirdState.
        kind = 1
        this.enabledState = enabledState
        target = manager
        firstState = message
        secondState = busy
        thirdState = error
        extra = language
    }

    /** Reports the outcome of clearing the diagnostic logs. */
    constructor(
        enabledState: Boolean,
        onResult: (String) -> Unit,
        language: String,
        busy: MutableState<Any?>,
        logText: MutableState<Any?>,
        logsEnabled: MutableState<Any?>
    ) {
        // Slots: busy goes to firstState, logText to secondState, logsEnabled to thirdState.
        kind = 2
        this.enabledState = enabledState
        target = onResult
        extra = language
        firstState = busy
        secondState = logText
        thirdState = logsEnabled
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val probes = target as List<ProbeResult>
                val finished = extra as MutableState<Any?>
                // The running flag and the cleared error are written before the work starts, so no
                // stale error is shown beside running rows.
                firstState.value = true
                secondState.value = null
                // Keeps each probe's titleKey, order and count; for example, three probes become
                // three running rows with no details.
                val running = probes.map {
                    ProbeResult(it.titleKey, ConnectionCheckState.RUNNING, "connection_check_state_running", emptyList())
                }
                thirdState.value = running
                // The runner receives the holders in the order results, running, error, finished.
                connectionCheckExecutor.execute(
                    ConnectionCheckRunner(enabledState, thirdState, firstState, secondState, finished)
                )
            }
            1 -> {
                val manager = target as DiagnosticsManager
                val language = extra as String
                // Message and error are cleared and busy is set before any work, so an earlier
                // outcome is not shown beside the new attempt.
                firstState.value = null
                secondState.value = true
                thirdState.value = null
                if (enabledState) {
                    // runCatching catches any throwable from perform; its return value is
                    // discarded, and only a failure sets the error text.
                    val failure = runCatching {
                        manager.perform(DiagnosticsTask(manager, 1))
                    }.exceptionOrNull()
                    if (failure != null) {
                        thirdState.value = DiagnosticStrings.localized(
                            language,
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435. \u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u044b \u0432 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435.",
                            "Could not complete the action. No diagnostic details were added to this message."
                        )
                    }
                    // In the request path busy stays true here; the busy holder is handed to a
                    // StateCallback instead.
                    secondState.value = false
                } else {
                    manager.request(StateCallback(secondState, 23))
                }
            }
            else -> {
                val onResult = target as (String) -> Unit
                val language = extra as String
                // Busy is cleared on both outcomes.
                firstState.value = false
                if (enabledState) {
                    // Only after a successful clear are the shown log text emptied and the
                    // logs-enabled flag turned off.
                    secondState.value = ""
                    thirdState.value = false
                }
                // onResult is always called exactly once, with either the success or the failure
                // text.
                onResult(
                    if (enabledState) {
                        DiagnosticStrings.translate("diagnostic_logs_cleared", language)
                    } else {
                        DiagnosticStrings.localized(
                            language,
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0441 \u043b\u043e\u0433\u0430\u043c\u0438. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443.",
                            "Could not complete the log action. Please try again."
                        )
                    }
                )
            }
        }
    }
}
