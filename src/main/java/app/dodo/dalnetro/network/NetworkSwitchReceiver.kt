/*
 * Receives a network-switch broadcast, reads the required link and from keys plus optional text,
 * and queues a NetworkTask on the shared single-thread executor. The same ReceiverFinisher, built
 * around one AtomicBoolean and the PendingResult from goAsync, is given both to that task and to a
 * delayed main-thread runnable. The companion holds process-wide state: a volatile
 * MainActivityCallback and a copy-on-write list of listeners.
 */
package app.dodo.dalnetro.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.network.NetworkTask
import app.network.ReceiverFinisher
import app.json.NamedThreadFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles network-switch broadcasts. The switch runs on a single background thread
 * while [BroadcastReceiver.goAsync] keeps the broadcast alive.
 */
class NetworkSwitchReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns before goAsync is called, so there is no
        // PendingResult to finish.
        if (intent == null || intent.action != "app.dodo.dalnetro.action.NETWORK_SWITCH") return
        // Both keys are required, and a missing one also returns early, while the text extra may
        // stay null.
        val linkKey = intent.getStringExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY") ?: return
        val fromKey = intent.getStringExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY") ?: return
        val text = intent.getStringExtra("app.dodo.dalnetro.extra.NETWORK_TEXT")

        val pending = goAsync()
        val settled = AtomicBoolean(false)
        val finisher = ReceiverFinisher(settled, pending, 0)
        val handler = Handler(Looper.getMainLooper())
        // Safety net: ensure the receiver always finishes even if the call/dispatch stalls.
        handler.postDelayed({ finisher.finish() }, 50_000L)

        executor.execute(NetworkTask(context, linkKey, fromKey, text, finisher, 0))
    }

    companion object {
        @Volatile
        @JvmField
        var noticeHandler: ((String) -> Boolean)? = null

        // Single worker thread: switches run one at a time.
        @JvmField
        val executor: ExecutorService =
            Executors.newSingleThreadExecutor(NamedThreadFactory(6))

        @JvmField
        val listeners = CopyOnWriteArrayList<Any>()
    }
}
