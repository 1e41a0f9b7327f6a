/*
 * A Runnable that does one of three jobs chosen by kind, using three untyped payload slots that
 * each job casts to its own types. Kind 0 starts a network switch, kind 1 queues a core update in
 * the background, and any other kind copies recent logs to the clipboard and posts the result to
 * the UI thread. (Kind 1 is not built; see run.)
 */
package app.network

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import app.diagnostics.DiagnosticLogger
import delegates.StreamUtils

/**
 * What first, second and third hold depends on kind; a payload of the wrong type fails with
 * ClassCastException in run.
 */
class NetworkTask(
  val context: Context,
  val label: String,
  val first: Any,
  val second: Any?,
  val third: Any,
  val kind: Int,
) : Runnable {

  /**
   * Sets kind to 2 and puts buffer, callback and state into first, second and third, the slots the
   * log-copy branch reads.
   */
  constructor(buffer: DiagnosticLogger, context: Context, state: MutableState<Boolean>, callback: (Boolean) -> Unit, label: String) : this(context, label, buffer, callback, state, 2)

  override fun run() {
    when (kind) {
      0 -> {
        val currentName = first as String
        val targetName = second as String?
        // The finisher goes into SwitchCallback when the switch starts, and is finished directly
        // if starting throws.
        val finisher = third as ReceiverFinisher
        runCatching {
          StreamUtils.start(
            context.applicationContext,
            label,
            currentName,
            targetName,
            SwitchCallback(0, finisher),
          )
        }.onFailure {
          // If the switch cannot be started, the receiver is finished here.
          Log.w("DodoNetworkSwitch", "network switch failed: ${it.javaClass.simpleName}")
          finisher.finish()
        }
      }
      // Kind 1 (a core update through another version's profile store) is taken out: nothing
      // built makes it.
      1 -> {
      }
      else -> {
        val buffer = first as DiagnosticLogger
        @Suppress("UNCHECKED_CAST")
        val callback = second as (Boolean) -> Unit
        @Suppress("UNCHECKED_CAST")
        val state = third as MutableState<Boolean>
        val copied = runCatching {
          // The clipboard text is the logger's text asked with a limit of 800 lines.
          val text = buffer.getLogText(800)
          val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          // copied is false if any step throws, for example if the clipboard service is
          // unavailable.
          clipboard.setPrimaryClip(ClipData.newPlainText("DoDo logs", text))
        }.isSuccess
        // The result is reported on the UI side whether or not the copy worked: the export flag
        // is cleared and the callback gets the outcome.
        Handler(Looper.getMainLooper()).post { state.value = false; callback(copied) }
      }
    }
  }
}
