/*
 * Runs one deferred job chosen by an integer kind, so one Runnable class can be posted for many
 * unrelated targets. The constructor stores the kind and an untyped target, and run casts that
 * target to the type its branch expects, so a target of the wrong type throws ClassCastException
 * only when the task runs. Some branches catch failures with runCatching or empty catch blocks so
 * that errors stop inside that branch, while others let exceptions reach the caller. Any kind
 * outside 0 to 28 falls to the last branch, which logs a timeout warning and completes a
 * ServiceHolder with null.
 */
package app.tasks

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.os.Trace
import android.util.Log
import android.view.inputmethod.InputMethodManager
import app.callbacks.CallbackRunnable
import app.camera.CameraCallback
import app.diagnostics.ScheduledAction
import app.dodo.dalnetro.notifications.DodoFirebaseMessagingService
import app.dodo.dalnetro.notifications.FirebasePushMessaging
import app.dodo.dalnetro.ping.AndroidPingProbeService
import app.layout.CacheStore
import app.layout.ModeState
import app.layout.ProviderStore
import app.layout.SubscriptionLambda
import dodo.support.ServiceHolder
import app.network.NetworkMonitor
import app.network.PhoneNetworkMonitor
import app.network.ReceiverFinisher
import ping2.PingManager
import ping2.PingProbeManager
import app.prefs.PreferenceLineQueue
import app.push.PushManager
import app.rescue.DefaultTarget
import app.rescue.Host
import app.rescue.RescueSyncer
import app.rescue.RescueTarget
import app.rescue.Scope
import app.subscription.HostNames
import app.subscription.UrlUtils
import app.vpn.VpnTaskRunner
import com.journeyapps.barcodescanner.BarcodeView
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

/** Runs one of several small tasks, picked by [kind], against [target]. */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
) : Runnable {
    /**
     * Builds a kind 12 task, so running it writes the initial record into file through
     * ProviderStore.writeInitialRecord.
     */
    constructor(store: ProviderStore, file: File) : this(12, file)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // The CallbackRunnable wraps the view, and its target, not the wrapper, is the
            // BarcodeView that gets resumed.
            0 -> BarcodeViews.resume((target as CallbackRunnable).target as BarcodeView)
            1 -> {
                val controller = (target as CameraCallback).controller
                // busy is cleared first, so processNext runs with the controller no longer marked
                // busy.
                controller.busy = false
                controller.processNext()
            }
            2 -> V2rayController.a(target as ArrayList<*>)
            // Any exception from tryStart is caught and dropped.
            3 -> runCatching { (target as ScheduledAction).tryStart() }
            4 -> V2rayVPNService.a(target as V2rayVPNService)
            5 -> (target as ReceiverFinisher).finish()
            6 -> {
                val monitor = target as PhoneNetworkMonitor
                // The network type is detected again from the monitor's owner, which must be a
                // Context, and handed to onNetworkChanged.
                monitor.onNetworkChanged(NetworkMonitor.detectNetworkType(monitor.owner as Context))
            }
            7 -> {
                val service = target as DodoFirebaseMessagingService
                runCatching {
                    val applicationContext = service.applicationContext
                    val manager = PushManager.getInstance(applicationContext)
                    // An inactive provider is replaced by a new FirebasePushMessaging before
                    // start, and an active one is kept; any failure in the block, including from
                    // getInstance, is caught and dropped.
                    if (!manager.provider.isActive()) {
                        manager.provider = FirebasePushMessaging()
                    }
                    manager.start()
                }
            }
            8 -> {
                val manager = target as PushManager
                // prepare runs outside the try, so its exceptions reach the caller; only reading
                // and publishing the stored token are guarded, and a failed read leaves token
                // unchanged.
                manager.prepare()
                try {
                    manager.token = manager.tokenStore.read()
                    manager.publishToken()
                } catch (e: Throwable) {
                }
            }
            9 -> {
                val service = target as AndroidPingProbeService
                // When shouldExit says this instanceId must stop, the whole process is killed at
                // once, not just the service.
                if (AndroidPingProbeService.shouldExit(service.instanceId)) {
                    Process.killProcess(Process.myPid())
                }
            }
            10 -> {
                val manager = target as PingProbeManager
                // Unbinds only when no requests are pending and the connection is still bound.
                // bound and service are reset even when unbindService throws, so the flags match
                // the attempt.
                if (manager.pendingRequests.isEmpty() && manager.bound) {
                    try {
                        manager.context.unbindService(manager.connection)
                    } catch (e: Throwable) {
                    }
                    manager.bound = false
                    manager.service = null
                }
            }
            // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
            // during the loop don't change this pass, and each listener's exception is caught so
            // the rest still run.
            11 -> for (listener in (target as PingManager).listeners as CopyOnWriteArrayList<() -> Any?>) {
                runCatching { listener() }
            }
            12 -> ProviderStore.writeInitialRecord(target as File)
            13 -> (target as SubscriptionLambda).update(ModeState.IDLE)
            14 -> runCatching { (target as CacheStore).backupStores(force = false) }
            15 -> {
                val scope = target as Scope
                val syncer = scope.callback.target as RescueSyncer
                // DefaultTarget is always first, and up to 16 hosts from stored subscriptions
                // follow it.
                val targets = ArrayList<RescueTarget>()
                targets.add(DefaultTarget)
                val urls = runCatching {
                    // A failing database read yields an empty list, which leaves only
                    // DefaultTarget to sync.
                    scope.repository.database.subscriptionDao().getAll().map { it.url }
                }.getOrDefault(emptyList())
                for (url in urls) {
                    val parsed = UrlUtils.parse(url.trim())
                    // Only URLs that parse and whose normalized scheme is https give a host; any
                    // other URL is skipped.
                    val host = if (parsed == null || UrlUtils.normalizeScheme(parsed.scheme) != "https") {
                        null
                    } else {
                        HostNames.normalize(parsed.host)
                    }
                    // At most 17 targets, without duplicate hosts.
                    if (host == null || targets.size >= 17 || targets.contains(Host(host))) {
                        continue
                    }
                    // Example: three stored URLs, https for host a, http for host b and https for
                    // host a again, give DefaultTarget plus one Host for a, because the http URL
                    // and the repeat are dropped.
                    targets.add(Host(host))
                }
                for (item in targets) {
                    // Each target is synced on its own, so one failing sync doesn't stop the rest.
                    runCatching { syncer.sync(item) }
                }
            }
            16 -> (target as ReceiverFinisher).finish()
            // The target function is called with false, and its result is ignored.
            17 -> (target as (Boolean) -> Any?)(false)
            18 -> {
                val executor = target as androidx.activity.k_2
                val runnable = executor.f
                // The stored runnable runs once and is then cleared; if run throws, f stays set.
                if (runnable != null) {
                    runnable.run()
                    executor.f = null
                }
            }
            19 -> {
                val activity = target as androidx.activity.q
                try {
                    // Only the two exceptions whose messages match these exact strings are
                    // ignored; any other message, or a null one, is rethrown.
                    androidx.activity.q.f(activity)
                } catch (e: IllegalStateException) {
                    if (e.message != "Can not perform this action after onSaveInstanceState") {
                        throw e
                    }
                } catch (e: NullPointerException) {
                    if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") {
                        throw e
                    }
                }
            }
            20 -> androidx.activity.r.c(target as androidx.activity.r)
            21 -> androidx.compose.material.ripple.l_2.a(target as androidx.compose.material.ripple.l_2)
            22 -> {
                val manager = target as androidx.compose.ui.contentcapture.e_2
                // Nothing happens unless manager.h() returns true. The pass then runs in a fixed
                // order: ids in previousNodes that manager.g().a rejects get a VIEW_DISAPPEAR
                // record added to manager.h, manager.j is called, each node in manager.g() is
                // compared with its previousNodes entry, and finally previousNodes is rebuilt from
                // manager.g().
                val enabled = manager.h()
                val previousNodes = manager.p
                val view = manager.c
                if (enabled) {
                    view.x(true)
                    val previousIds = previousNodes.b
                    forEachSlot(previousNodes.a) { slot ->
                        val id = previousIds[slot]
                        if (!manager.g().a(id)) {
                            manager.h.add(
                                androidx.compose.ui.contentcapture.f_2(
                                    id, manager.o, androidx.compose.ui.contentcapture.g.VIEW_DISAPPEAR, null
                                )
                            )
                            // manager.l.u is called once for every record added.
                            manager.l.u(Unit)
                        }
                    }
                    manager.j(view.semanticsOwner.a(), manager.q_2)
                    val currentNodes = manager.g()
                    val currentIds = currentNodes.b
                    forEachSlot(currentNodes.a) { slot ->
                        val id = currentIds[slot]
                        val previous = previousNodes.b(id) as androidx.compose.ui.platform.t1_2?
                        val current = currentNodes.b(id) as androidx.compose.ui.platform.u1_2?
                        val node = current?.a ?: throw androidx.compose.runtime.u.a("no value for specified key")
                        val nodeId = node.g
                        val properties = node.d.c
                        val propertyKeys = properties.b
                        forEachSlot(properties.a) { propertySlot ->
                            val key = propertyKeys[propertySlot] as androidx.compose.ui.semantics.x_2
                            val textKey = androidx.compose.ui.semantics.t.z
                            if (key == textKey) {
                                // A node with no earlier entry always reports its text, while a
                                // known node reports only when the first text value differs. Only
                                // the first element of each text list is compared, and a missing
                                // text is passed on as the string null.
                                if (previous == null) {
                                    val text = (properties.g(textKey) as List<*>?)?.firstOrNull() as androidx.compose.ui.text.h_2?
                                    manager.k(nodeId, text.toString())
                                } else {
                                    val oldText = (previous.a.c.g(textKey) as List<*>?)?.firstOrNull() as androidx.compose.ui.text.h_2?
                                    val newText = (properties.g(textKey) as List<*>?)?.firstOrNull() as androidx.compose.ui.text.h_2?
                                    if (oldText != newText) {
                                        manager.k(nodeId, newText.toString())
                                    }
                                }
                            }
                        }
                    }
                    // previousNodes is emptied and refilled with t1_2 copies of every current
                    // node, so the next run compares against this state.
                    previousNodes.c()
                    val nodes = manager.g()
                    val nodeIds = nodes.b
                    val nodeValues = nodes.c
                    forEachSlot(nodes.a) { slot ->
                        val node = nodeValues[slot] as androidx.compose.ui.platform.u1_2
                        previousNodes.g(nodeIds[slot], androidx.compose.ui.platform.t1_2(node.a, manager.g()))
                    }
                    manager.q_2 = androidx.compose.ui.platform.t1_2(view.semanticsOwner.a(), manager.g())
                    // r is cleared only after the full pass; when h() is false, r keeps its value.
                    manager.r = false
                }
            }
            23 -> {
                val view = target as androidx.compose.ui.platform.D_2
                view.B0 = false
                val event = view.v0_3!!
                // The stored event must be a hover exit, action 10 in MotionEvent, and anything
                // else throws before L is called; a null event throws NullPointerException through
                // the !! operator.
                if (event.actionMasked != 10) {
                    throw IllegalStateException("The ACTION_HOVER_EXIT event was not cleared.")
                }
                view.L(event)
            }
            24 -> {
                val delegate = target as androidx.compose.ui.platform.M_2
                // Each trace section is closed in finally, so begin and end stay paired even when
                // the work throws; L is cleared only after both steps return.
                Trace.beginSection("measureAndLayout")
                try {
                    delegate.d.x(true)
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    delegate.i()
                } finally {
                    Trace.endSection()
                }
                delegate.L = false
            }
            25 -> {
                val service = target as androidx.compose.ui.text.input.F_2
                val inputMethod = service.b
                service.n = null
                val commands = service.m
                val view = service.a
                // When this view lacks focus but another text editor in the window has it,
                // commands.g() is called and the task returns without touching the input method.
                if (!view.isFocused) {
                    val focused = view.rootView.findFocus()
                    if (focused != null && focused.onCheckIsTextEditor()) {
                        commands.g()
                        return
                    }
                }
                val content = commands.c
                val size = commands.g
                var startInput: Boolean? = null
                var showKeyboard: Boolean? = null
                // Commands fold into two flags: ordinal 0 sets both to true, ordinal 1 sets both
                // to false, and ordinals 2 and 3 set showKeyboard, true only for ShowKeyboard,
                // while startInput isn't false. Example: ordinal 0 and then a non-ShowKeyboard
                // command give startInput true and showKeyboard false; ordinal 1 and then
                // ShowKeyboard leave both false.
                for (i in 0 until size) {
                    val command = content[i] as androidx.compose.ui.text.input.D_2
                    when (command.ordinal) {
                        0 -> {
                            startInput = true
                            showKeyboard = startInput
                        }
                        1 -> {
                            startInput = false
                            showKeyboard = startInput
                        }
                        2, 3 -> if (startInput != false) {
                            showKeyboard = command == androidx.compose.ui.text.input.D_2.ShowKeyboard
                        }
                    }
                }
                commands.g()
                // A start restarts input before the keyboard call and a stop restarts it after;
                // with startInput still null, no restart happens.
                if (startInput == true) {
                    ((inputMethod.b as Lazy<*>).value as InputMethodManager).restartInput(inputMethod.a)
                }
                if (showKeyboard != null) {
                    if (showKeyboard) {
                        (inputMethod.c.f as androidx.compose.ui.input.pointer.x_2).P()
                    } else {
                        (inputMethod.c.f as androidx.compose.ui.input.pointer.x_2).H()
                    }
                }
                if (startInput == false) {
                    ((inputMethod.b as Lazy<*>).value as InputMethodManager).restartInput(inputMethod.a)
                }
            }
            26 -> {
                val owner = target as androidx.lifecycle.C_2
                val registry = owner.j
                // ON_PAUSE is sent when owner.f is zero and sets owner.g. ON_STOP needs owner.c at
                // zero and owner.g already set, so in this task a stop only follows a recorded
                // pause.
                if (owner.f == 0) {
                    owner.g = true
                    registry.d(androidx.lifecycle.n_2.ON_PAUSE)
                }
                if (owner.c == 0 && owner.g) {
                    registry.d(androidx.lifecycle.n_2.ON_STOP)
                    owner.h = true
                }
            }
            27 -> (target as VpnTaskRunner).execute()
            28 -> {
                val queue = target as PreferenceLineQueue
                // Locking on entries keeps other code that synchronizes on the same deque from
                // changing it while it is joined.
                synchronized(queue.entries as ArrayDeque<*>) {
                    val editor = (queue.preferences as SharedPreferences).edit()
                    val key = queue.key as String
                    val builder = StringBuilder()
                    // Every entry is followed by separator, the last one too: entries a and b with
                    // separator ; store a;b;. An empty deque stores an empty string.
                    for (entry in queue.entries as ArrayDeque<*>) {
                        builder.append(entry as String)
                        builder.append(queue.separator as String)
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.putString(key, builder.toString()).apply()
                }
            }
            else -> {
                val request = target as ServiceHolder
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.intent.action + " finishing.")
                // The holder's completion is finished with null after the warning, so anything
                // waiting on it is released.
                request.completion.complete(null)
            }
        }
    }
}

/** Calls [action] with the index of every occupied slot described by a hash map's metadata words. */
private inline fun forEachSlot(metadata: LongArray, action: (Int) -> Unit) {
    // lastIndex leaves out the final word of metadata, and an array shorter than two words visits
    // nothing.
    val lastIndex = metadata.size - 2
    if (lastIndex < 0) return
    var index = 0
    while (true) {
        var word = metadata[index]
        // The mask holds the high bit of each byte. The test keeps a byte's high bit only when
        // that bit is set and bit 0 is clear, so a word is scanned unless all eight of its bytes
        // have that form.
        if ((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
            // count is 8 for every word before lastIndex and 7 at lastIndex, because there index
            // minus lastIndex is 0, its inverse is -1 and the unsigned shift gives 1. With three
            // words, only slots 0 to 14 can be visited.
            val count = 8 - ((index - lastIndex).inv() ushr 31)
            for (offset in 0 until count) {
                // A byte below 128 marks an occupied slot, and its slot number is eight times the
                // word index plus the byte offset.
                if ((word and 0xffL) < 128L) {
                    action((index shl 3) + offset)
                }
                word = word shr 8
            }
            // A scanned last word ends the loop here; an unscanned last word ends it at the index
            // check below.
            if (count != 8) return
        }
        if (index == lastIndex) return
        index++
    }
}
