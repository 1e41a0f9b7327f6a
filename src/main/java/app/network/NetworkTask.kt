/*
 * A Runnable that does one of three jobs chosen by kind, using three untyped payload slots that
 * each job casts to its own types. Kind 0 starts a network switch, kind 1 queues a core update in
 * the background, and any other kind copies recent logs to the clipboard and posts the result to
 * the UI thread.
 */
package app.network

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.runtime.n0_2
import app.dodo.dalnetro.CopyLogsResult
import app.dodo.dalnetro.home.ProfileCore
import app.dodo.dalnetro.home.ProfileList
import app.dodo.dalnetro.settings.UiThread
import logging.LogBuffer
import delegates.StreamUtils
import util.Texts
import work.Background

/**
 * What first, second and third hold depends on kind; a payload of the wrong type fails with
 * ClassCastException in run.
 */
class NetworkTask(
  val context: Context,
  val label: String,
  val first: Any,
  val second: Any,
  val third: Any,
  val kind: Int,
) : Runnable {

  /**
   * Sets kind to 2 and puts buffer, callback and state into first, second and third, the slots the
   * log-copy branch reads.
   */
  constructor(buffer: LogBuffer, context: Context, state: n0_2, callback: (Boolean) -> Unit, label: String) : this(context, label, buffer, callback, state, 2)

  override fun run() {
    when (kind) {
      0 -> {
        val currentName = first as String
        val targetName = second as String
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
      1 -> {
        val hints = first as () -> Unit
        val usage = second as ProfileCore
        val body = third as ProfileList
        // Only queues the work; the update does not run on this thread.
        Background.enqueue(
          context,
          CoreUpdate(
            label,
            context,
            hints,
            usage,
            body,
          ),
        )
      }
      else -> {
        val buffer = first as LogBuffer
        val callback = second as (Boolean) -> Unit
        val state = third as n0_2
        val copied = runCatching {
          // The clipboard text is built from buffer.recent with a limit of 800.
          val text = Texts.forClipboard(buffer.recent(800))
          val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          // copied is false if any step throws, for example if the clipboard service is
          // unavailable.
          clipboard.setPrimaryClip(ClipData.newPlainText("DoDo logs", text))
        }.isSuccess
        // The result is reported on the UI side whether or not the copy worked.
        UiThread.post(CopyLogsResult(callback, copied, label, state))
      }
    }
  }
}
