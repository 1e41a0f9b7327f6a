/*
 * Runs blocking settings work and posts the outcome back through runOnMainThread. Each constructor
 * fixes kind and stores its arguments in shared untyped fields, and run casts them back. Kind 0
 * enables remote notifications and persists the prompt and opt-in flags, then hands the permission
 * result to a SettingsUpdate. Kind 1 loads the log setting and recent entries for a
 * SettingsUpdate. Kind 2 clears the logs and hands the result to a SettingsAction. Failures never
 * escape run: they become false flags or a failed Result.
 */
package app.dodo.dalnetro.settings

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import app.diagnostics.DiagnosticLogger
import notifications.NotificationController
import notifications.NotificationPermission

/** Background work for the settings screens; the constructor used picks the task. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class SettingsTask : Runnable {
    /**
     * The numbering does not follow declaration order: the second constructor sets 2 and the third
     * sets 1.
     */
    private val kind: Int
    private val source: Any?
    private val target: Any?
    private val firstState: MutableState<Any?>
    /**
     * Holds the Context for kind 0, the logText state for kind 2 and the third state for kind 1.
     */
    private val middle: Any?
    private val tail: Any?
    private val lastState: MutableState<Any?>

    /** Enables remote notifications and checks whether the runtime permission is still missing. */
    constructor(
        controller: NotificationController,
        launcher: androidx.activity.compose.l_2,
        promptState: androidx.compose.runtime.m0,
        context: Context,
        language: String,
        resultState: androidx.compose.runtime.l0_2
    ) {
        // The prompt and result holders are stored through the shared state fields and cast back
        // to their own types in run.
        kind = 0
        source = controller
        target = launcher
        firstState = promptState as MutableState<Any?>
        middle = context
        tail = language
        lastState = resultState as MutableState<Any?>
    }

    /** Clears the diagnostic logs. */
    constructor(
        columnScope: androidx.compose.foundation.layout.D_2,
        logger: DiagnosticLogger,
        onResult: (String) -> Unit,
        language: String,
        busy: MutableState<Any?>,
        logText: MutableState<Any?>,
        logsEnabled: MutableState<Any?>
    ) {
        // busy, logText and logsEnabled are placed so that run passes them on in the order the
        // SettingsAction log constructor expects.
        kind = 2
        source = logger
        target = onResult
        tail = language
        firstState = busy
        middle = logText
        lastState = logsEnabled
    }

    /** Loads the diagnostic log setting and the most recent log entries. */
    constructor(
        scope: kotlinx.coroutines.u,
        logger: DiagnosticLogger,
        first: MutableState<Any?>,
        second: MutableState<Any?>,
        third: MutableState<Any?>,
        fourth: MutableState<Any?>,
        fifth: MutableState<Any?>
    ) {
        // Every state shifts one slot (first into target), and run restores the first-to-fifth
        // order when building SettingsUpdate.
        kind = 1
        source = logger
        target = first
        firstState = second
        middle = third
        tail = fourth
        lastState = fifth
    }

    override fun run() {
        when (kind) {
            0 -> {
                val controller = source as NotificationController
                val launcher = target as androidx.activity.compose.l_2
                val promptState = firstState as androidx.compose.runtime.m0
                val context = middle as Context
                val language = tail as String
                val resultState = lastState as androidx.compose.runtime.l0_2
                // Any throw from enable or the preference writes yields false, the same result as
                // when no permission is needed.
                val needsPermission = runCatching {
                    controller.enable()
                    controller.promptSeen = true
                    controller.optedIn = true
                    val editor = controller.storage.preferences.edit()
                    // Each stored key is the prefix joined to the versioned name, so any reader
                    // must use the full concatenated string.
                    editor.putBoolean("flutter." + "dodo.remote_notifications.prompt_seen.v1", true)
                    editor.putBoolean("flutter." + "dodo.remote_notifications.opt_in.v1", true)
                    editor.apply()
                    // From API 33 on, notifications need a runtime permission.
                    Build.VERSION.SDK_INT >= 33 &&
                        !(controller.permission.current as NotificationPermission).isGranted()
                }.getOrDefault(false)
                // Compose state and the launcher are not touched on this thread; SettingsUpdate
                // receives them on the main thread.
                runOnMainThread(
                    SettingsUpdate(needsPermission, launcher, promptState, controller, context, language, resultState)
                )
            }
            1 -> {
                val logger = source as DiagnosticLogger
                // A missing key (null) or a read failure both yield false.
                val logsEnabled = runCatching {
                    logger.preferences.getBoolean("diagnostic_logs_enabled") ?: false
                }.getOrDefault(false)
                // Kept as a Result, so a read failure reaches SettingsUpdate instead of being
                // replaced with an empty list.
                val recentLogs = runCatching { logger.readRecent(260) }
                runOnMainThread(
                    SettingsUpdate(
                        logsEnabled,
                        recentLogs,
                        target as MutableState<Any?>,
                        firstState,
                        middle as MutableState<Any?>,
                        tail as MutableState<Any?>,
                        lastState
                    )
                )
            }
            else -> {
                val logger = source as DiagnosticLogger
                val onResult = target as (String) -> Unit
                val language = tail as String
                // cleared is true only if clear returns without throwing, and it becomes
                // SettingsAction's success flag.
                val cleared = runCatching { logger.clear() }.isSuccess
                runOnMainThread(
                    SettingsAction(cleared, onResult, language, firstState, middle as MutableState<Any?>, lastState)
                )
            }
        }
    }
}
