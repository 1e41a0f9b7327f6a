/*
 * A Runnable that does one of three jobs chosen by kind, using three untyped payload slots that
 * each job casts to its own types. Kind 0 starts a network switch, kind 1 queues a core update in
 * the background, and any other kind copies recent logs to the clipboard and posts the result to
 * the UI thread. (Only kind 0 is built; see run.)
 */
package app.network

import android.content.Context
import android.util.Log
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
      // Kind 1 (a core update through another version's profile store) and kind 2 (the log
      // copy to the clipboard, which the diagnostic-logs page does itself) are taken out: nothing
      // built makes them.
      else -> {
      }
    }
  }
}
