/*
 * Turns one of several UI actions into a no-argument function object: the constructor stores four
 * untyped slots plus a kind, and invoke casts the slots to the types that kind expects before
 * acting. A slot of the wrong type throws ClassCastException only when the action runs, not when
 * it is built. The actions start probes on PingProbeManager, copy text to the clipboard, trigger a
 * server ping, or update Compose MutableState flags around a connection check, so callers must
 * fill the slots in the order each branch reads them.
 */
package ping2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import app.diagnostics.DiagnosticStrings
import app.dodo.dalnetro.geo.ConnectionCheckReport
import app.dodo.dalnetro.geo.GeoManager
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.settings.ConnectionCheckScreens
import app.dodo.dalnetro.settings.NotificationsScreenKt
import java.time.LocalTime

class ConnectionCheckClick(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int) : () -> Unit {

    /**
     * Fills the four slots with context, text, callback and language and selects kind 5, the
     * support-code copy action.
     */
    constructor(context: Context, text: String, onMessage: (String) -> Unit, language: String) :
        this(context, text, onMessage, language, 5)

    override fun invoke() {
        when (kind) {
            0 -> {
                val manager = first as PingProbeManager
                val options = second as BatchOptions
                val callback = third as ProbeListener
                val listener = fourth as ProbeListener
                // Always sends kind "http_batch" together with non-null options, which startProbe
                // requires; other kinds with batch options are rejected as "unsupported" there.
                manager.startProbe(
                    ProbeParams(
                        requestId = options.id,
                        kind = "http_batch",
                        timeoutMs = options.timeoutMs,
                        configJson = options.configJson,
                        testURL = options.testURL
                    ),
                    callback,
                    options,
                    listener
                )
            }

            1 -> {
                val a = first as Context
                val s = second as String
                val onCopied = third as () -> Unit
                val s1 = fourth as MutableState<Boolean>
                // When the clipboard service is absent, the safe call skips the copy, but the flag
                // is still set and onCopied still runs.
                val clipboardManager = a.getSystemService(ClipboardManager::class.java)
                clipboardManager?.setPrimaryClip(ClipData.newPlainText("", s))
                s1.value = true
                onCopied()
            }

            2 -> {
                val callbacks = first as HomeCallbacks
                val subscription = second as SubscriptionItem
                val server = third as ServerItem
                (fourth as MutableState<Boolean>).value = false
                callbacks.listener.onServerPing(subscription, server)
            }

            3 -> ConnectionCheckScreens.runInBackground(
                first as GeoManager,
                second as MutableState<Boolean>,
                third as MutableState<ConnectionCheckReport?>,
                fourth as MutableState<String>
            )

            4 -> {
                val report = first as ConnectionCheckReport
                val checkRunning = second as MutableState<Boolean>
                val report2 = third as MutableState<ConnectionCheckReport?>
                val checkTimeText = fourth as MutableState<String>
                // The running flag drops before the report is published, and the time text is
                // refreshed last.
                checkRunning.value = false
                report2.value = report
                checkTimeText.value = run {
                    val localTime = LocalTime.now()
                    val o = arrayOf<Any?>(localTime.hour, localTime.minute, localTime.second)
                    // Each field is padded to two digits, so 9:05:07 becomes "09:05:07".
                    String.format("%02d:%02d:%02d", *o)
                }
            }

            5 -> {
                val context = first as Context
                val t = second as String
                val c = third as (String) -> Unit
                val s2 = fourth as String
                context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("support", t))
                // DiagnosticStrings.pick receives the language string and both message texts, and
                // whatever it returns is passed to the callback.
                val s3 = DiagnosticStrings.pick(s2, "Код скопирован", "Code copied")
                c(s3)
            }

            else -> {
                val selection = first as MutableState<Any?>
                val running = second as MutableState<Boolean>
                val target = fourth as MutableState<*>
                // The selection is cleared and running is set before the work is queued, so the UI
                // shows the running state before any result can arrive.
                selection.value = null
                running.value = true
                // The third slot goes to BackgroundTask uncast, along with the running flag, the
                // target state and the value 16.
                NotificationsScreenKt.executor.execute(BackgroundTask(third, running, target, 16))
            }
        }
    }
}
