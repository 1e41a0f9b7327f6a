/*
 * The network-switch jobs of TaskRunnable2 (which stays out of the build): kind 1 shows a network
 * notice as the "dodo.network-switch" notification, kind 10 is NetworkPlanScheduler's due check,
 * which asks (notification with a switch action) or switches (broadcast to NetworkSwitchReceiver)
 * as the plan decides. primary and secondary are cast by kind as there.
 */
package app.tasks

import actions2.ExpiryNotificationScheduler
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.R
import app.dodo.dalnetro.network.NetworkSwitchReceiver
import app.network.AskPlan
import app.network.IdleState
import app.network.NetworkChangeEvent
import app.network.PhoneNetworkMonitor
import app.network.SwitchToEntry
import app.state.NetworkSnapshot
import kotlin.math.max

class BoundTaskRunnable(val taskId: Int, val primary: Any?, val secondary: Any?) : Runnable {
    override fun run() {
        when(taskId) {
            1 -> {
                // A registered noticeHandler gets the text first. If it returns true, no system
                // notification is posted.
                val text = primary as String
                val ctx = secondary as Context
                val callback = NetworkSwitchReceiver.noticeHandler
                // When no handler is registered, or the handler returns false, the text is shown
                // as a notification.
                if(callback == null || !(callback(text))) {
                    // Notification channels exist only from API 26. A channel is created only when
                    // find returns none. Any failure while creating it is swallowed, and posting
                    // is still attempted.
                    if(Build.VERSION.SDK_INT >= 26) {
                        runCatching { ExpiryNotificationScheduler(ctx).ensureChannel() }
                    }

                    val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                    // BigTextStyle shows the whole text when the notification is expanded. Auto
                    // cancel removes the notification once it is tapped.
                    val b = NotificationCompat.Builder(ctx, "dodo_app_updates").apply {
                        setSmallIcon(R.drawable.ic_stat_name)
                        setContentTitle("DoDo")
                        setContentText(text)
                        setStyle(NotificationCompat.BigTextStyle().bigText(text))
                        setAutoCancel(true)
                        setPriority(1)
                    }

                    // The notification opens the app only if the package manager returns a launch
                    // intent. Otherwise it has no tap action. UPDATE_CURRENT replaces the extras
                    // of an existing pending intent that has the same request code.
                    if(launchIntent != null) {
                        b.setContentIntent(PendingIntent.getActivity(ctx, 13684967, launchIntent,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                    }

                    val notification = b.build()
                    try {
                        // The tag and id together identify the notification. A later post with the
                        // same pair, including the network question in code 10, replaces this
                        // notice. A SecurityException is treated as notifications being off.
                        NotificationManagerCompat.from(ctx).notify("dodo.network-switch", 13684967, notification)
                    }

                    catch(ignored: SecurityException) {
                        // notifications are off
                    }

                }

            }

            10 -> {
                val move = primary as NetworkPlanScheduler
                val request = secondary as NetworkChangeEvent
                // pendingTask is cleared first, so this run no longer counts as scheduled, even
                // when stopped makes it do nothing.
                move.pending = null
                if(!move.stopped) {
                    // A null plan gives a null decision, which only schedules the next check.
                    val switchPlan = move.plan()
                    val monitor = move.monitor as PhoneNetworkMonitor
                    val nowMs = move.clock()
                    val state = monitor.snapshot as NetworkSnapshot
                    val current = request.type
                    val decision = switchPlan?.let { plan ->
                        val notedType = state.type
                        val notedAt = state.since?.let { noted ->
                            val consideredSince = max(0L, request.settleMs)
                            consideredSince + noted

                        }

                        // the noted type counts only once it has settled
                        val stableType = if(notedType != null && notedAt != null && nowMs >= notedAt) notedType else null
                        // A decision is made only when the settled type is the same object as the
                        // event's type. Any mismatch returns null and the check is rescheduled.
                        if(stableType !== current) {
                            return@let null
                        }

                        val planned = plan.resolve(monitor.owner as String, current)
                        // needsRecheck is set so that code 2 fires the change callback on the next
                        // report, even for an unchanged type.
                        monitor.needsRecheck = true
                        when(planned) {
                            is IdleState -> null

                            is AskPlan -> {
                                // An ask is issued only once per noted time. If attachment already
                                // equals notedAt, null is returned. Otherwise notedAt is recorded
                                // and the plan is returned.
                                if(monitor.lastAskSince == state.since) null else {
                                    monitor.lastAskSince = state.since
                                    planned
                                }

                            }

                            is SwitchToEntry -> {
                                // A switch is issued only once per noted time, tracked through
                                // switchMark. It also records current as lastType, so code 2
                                // compares later reports against this type.
                                if(monitor.lastSwitchSince == state.since) null else {
                                    monitor.lastSwitchSince = state.since
                                    monitor.lastHandledType = current
                                    planned
                                }

                            }

                            else -> throw NoWhenBranchMatchedException()
                        }

                    }

                    // A null decision covers several cases: no plan, an unsettled or different
                    // type, IdleState, or a repeat for the same noted time. All of them just
                    // schedule the next check.
                    if(decision == null) {
                        move.scheduleNext()
                    }

                    else if(switchPlan != null) {
                        // The server being left is sent as the FROM key next to the target entry's
                        // LINK key, so the receiver gets both ends of the switch.
                        val currentKey = move.serverKey as String
                        val appCtx = move.context as Context
                        when(decision) {
                            is IdleState -> {
                            }

                            is AskPlan -> {
                                Log.i("DodoNetworkSwitch",
                                        "network changed to ${current.raw}: asking to change the server")
                                // If textFor returns null for an ask, no notification is posted at
                                // all.
                                val text = switchPlan.formatText(decision, current)
                                val texts = switchPlan.texts
                                if(text != null) {
                                    val linkKey = decision.entry.linkKey
                                    // Two intents are built. The broadcast to
                                    // NetworkSwitchReceiver performs the switch from the
                                    // notification's action button. The activity intent, which
                                    // also carries the question text, opens the app on tap.
                                    val askIntent = Intent(appCtx, NetworkSwitchReceiver::class.java).apply {
                                        action = "app.dodo.dalnetro.action.NETWORK_SWITCH"
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY", linkKey)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY", currentKey)

                                    }

                                    val open = Intent(appCtx, MainActivity::class.java).apply {
                                        action = "app.dodo.dalnetro.action.NETWORK_QUESTION"
                                        // NEW_TASK is required to start an activity from a
                                        // non-activity context. SINGLE_TOP delivers the intent to
                                        // an existing top instance instead of stacking a new one.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY", linkKey)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY", currentKey)
                                        putExtra("app.dodo.dalnetro.extra.NETWORK_TEXT", text)

                                    }

                                    // The channel check runs here too, so the question can be
                                    // posted even if no earlier notice created the channel.
                                    if(Build.VERSION.SDK_INT >= 26) {
                                        runCatching { ExpiryNotificationScheduler(appCtx).ensureChannel() }
                                    }

                                    val b = NotificationCompat.Builder(appCtx, "dodo_app_updates").apply {
                                        setSmallIcon(R.drawable.ic_stat_name)
                                        setContentTitle(texts.title)
                                        setContentText(text)
                                        setStyle(NotificationCompat.BigTextStyle().bigText(text))
                                        setAutoCancel(true)
                                        setPriority(1)
                                        // The tap action and the button share a request code. This
                                        // is fine because an activity PendingIntent and a
                                        // broadcast PendingIntent never match each other.
                                        // UPDATE_CURRENT refreshes the extras for each new
                                        // question.
                                        setContentIntent(PendingIntent.getActivity(appCtx, 13684967, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                                        addAction(NotificationCompat.Action(0, texts.askAction,
                                                PendingIntent.getBroadcast(appCtx, 13684967, askIntent,
                                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)))
                                    }

                                    val notification = b.build()
                                    try {
                                        // The same tag and id as code 1 are used, so the newest
                                        // notice or question replaces the previous one.
                                        NotificationManagerCompat.from(appCtx).notify("dodo.network-switch", 13684967, notification)
                                    }

                                    catch(ignored: SecurityException) {
                                        Log.i("DodoNetworkSwitch",
                                                "network question not shown: notifications are off")
                                    }

                                }

                            }

                            is SwitchToEntry -> {
                                // A switch decision acts without asking: it sends the broadcast
                                // directly. Its text is computed here too, even though no
                                // notification is shown.
                                Log.i("DodoNetworkSwitch",
                                        "network changed to ${current.raw}: changing the server")
                                val intent = Intent(appCtx, NetworkSwitchReceiver::class.java).apply {
                                    action = "app.dodo.dalnetro.action.NETWORK_SWITCH"
                                    putExtra("app.dodo.dalnetro.extra.NETWORK_LINK_KEY", decision.entry.linkKey)
                                    putExtra("app.dodo.dalnetro.extra.NETWORK_FROM_KEY", currentKey)
                                    putExtra("app.dodo.dalnetro.extra.NETWORK_TEXT", switchPlan.formatText(decision, current))

                                }

                                // Sending is attempted once. On failure, only the exception's
                                // class name is logged.
                                runCatching { appCtx.sendBroadcast(intent) }
                                        .onFailure {
                                            Log.w("DodoNetworkSwitch",
                                                    "switch not requested: ${it.javaClass.simpleName}")

                                        }

                            }

                            else -> throw NoWhenBranchMatchedException()
                        }

                    }

                }

            }

            else -> {
            }
        }
    }
}
