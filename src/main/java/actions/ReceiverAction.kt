/*
 * Implements no-argument function references whose body is chosen by kind and applied to the bound
 * receiver. Most kinds drive an assistant controller: they change its role, input, intro or
 * pending subscription and then publish its state so observers see the change. Other kinds build a
 * diagnostic credential, read or refresh ping probes and session snapshots, cache a supplied
 * string for one second, deliver focus changes, set up content capture for a view or clear focus.
 * Kinds above 28 repeat the primary action of kind 27.
 */
package actions

import android.os.Build
import android.view.View
import android.view.contentcapture.ContentCaptureSession
import androidx.compose.foundation.text.selection.D0_2
import app.dodo.dalnetro.AssistantHost
import app.dodo.dalnetro.MainActivity
import config.encodeBase64
import app.dalnetro.model.AutofillIdProvider
import contentcapture.ContentCaptureApi29
import contentcapture.ContentCaptureApi30
import app.diagnostics.AndroidDiagnosticCredential
import app.diagnostics.DiagnosticsCodec
import kotlin.jvm.internal.FunctionReferenceImpl
import ping2.PingProbe
import ping2.ProbeHolder
import session.SessionRegistry

class ReceiverAction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
    /**
     * The receiver is cast in each branch, and a receiver of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val controller = receiver as AssistantController
            controller.resetConversation()
            // The role is set and the state published after the reset, so observers see the
            // restart role.
            controller.role = IntroRole.RESTART
            controller.publishState()
            Unit
        }
        1 -> {
            val controller = receiver as AssistantController
            controller.clearInput()
            controller.publishState()
            Unit
        }
        2 -> {
            val controller = receiver as AssistantController
            controller.role = IntroRole.DEFAULT
            controller.publishState()
            Unit
        }
        3 -> {
            (receiver as AssistantController).start()
            Unit
        }
        4 -> {
            val controller = receiver as AssistantController
            // The intro is cleared and published only when one is showing; advance runs either
            // way.
            if (controller.intro != null) {
                controller.intro = null
                controller.publishState()
            }
            controller.advance()
            Unit
        }
        5 -> {
            val controller = receiver as AssistantController
            controller.clearInput()
            controller.publishState()
            Unit
        }
        6 -> {
            val controller = receiver as AssistantController
            controller.pendingSubscription = null
            controller.publishState()
            Unit
        }
        7 -> {
            val controller = receiver as AssistantController
            val prompt: AssistantHost = controller.host
            val o: SubscribePayload? = controller.pendingSubscription
            if (o != null) {
                // The pending subscription is cleared before any work starts, so a second
                // invocation finds null and does nothing.
                controller.pendingSubscription = null
                val webLink: String = o.subscriptionId
                when (o.kind.ordinal) {
                    0 -> {
                        // A missing string produces an empty reminder instead of an exception.
                        val working = controller.strings()["reminderWorking"] as String? ?: ""
                        prompt.activity.showReminder(working)
                        controller.activeSubscriptionId = webLink
                        val callback = SubscriptionCallback(controller, webLink, 0)
                        prompt.activity.runSubscription(webLink, callback, true)
                        // A second callback for the same id is scheduled 45 seconds later,
                        // separate from the one passed to the subscription run.
                        controller.scheduler.schedule(45_000L, SubscriptionCallback(controller, webLink, 1))
                    }
                    1 -> {
                        val pinging = controller.strings()["reminderPinging"] as String? ?: ""
                        prompt.activity.showReminder(pinging)
                        prompt.startPing(webLink, SimpleCallback(17))
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                // The state is published only when a subscription was pending.
                controller.publishState()
            }
            Unit
        }
        8 -> {
            receiver as DiagnosticsCodec
            val installId: String = DiagnosticsCodec.installId()
            val arg = ByteArray(32)
            DiagnosticsCodec.random.nextBytes(arg)
            // Converts the base64 text to the URL-safe alphabet and strips padding. 32 bytes
            // encode to 44 characters with one =, which leaves a 43-character secret.
            val secret = encodeBase64(arg).replace('+', '-').replace('/', '_').replace("=", "")
            AndroidDiagnosticCredential(installId, secret)
        }
        // Kinds 9, 15 and 17 all return the registry snapshot, and kinds 12 and 13 both return the
        // probe result.
        9 -> { (receiver as SessionRegistry).snapshot() }
        10 -> { (receiver as PingProbe).status() }
        11 -> { (receiver as PingProbe).refresh(); Unit }
        12 -> { (receiver as PingProbe).result() }
        13 -> { (receiver as PingProbe).result() }
        14 -> {
            val holder = receiver as ProbeHolder
            // The cache is reused only when now minus cachedAt is between 0 and 999. For a value
            // cached at 5000, a read at 5800 reuses it. A read at 6000, or at a clock earlier than
            // 5000, calls the supplier and updates the timestamp.
            val now: Long = (holder.clock.invoke() as Number).toLong()
            val hit = holder.cached
            // A cached value younger than one second is reused
            if (hit != null && now - holder.cachedAt in 0 until 1000) hit
            else (holder.supplier.invoke() as String).also {
                holder.cached = it; holder.cachedAt = now }
        }
        15 -> { (receiver as SessionRegistry).snapshot() }
        // Milliseconds from a monotonic source, so wall-clock changes do not affect it.
        16 -> { System.nanoTime() / 1_000_000L }
        17 -> { (receiver as SessionRegistry).snapshot() }
        18 -> { (receiver as androidx.activity.J_2).e(); Unit }
        19 -> { (receiver as androidx.activity.J_2).e(); Unit }
        20 -> {
            val manager = receiver as D0_2
            manager.b()
            manager.i()
            Unit
        }
        21 -> { (receiver as D0_2).k(); Unit }
        22 -> {
            // Delivers pending focus events: ancestors of the active node get its state, all others become inactive
            val manager = receiver as androidx.compose.ui.focus.g
            val inactive = androidx.compose.ui.focus.y_2.Inactive
            val targetNodes = manager.d
            val eventNodes = manager.e
            val activeNode = manager.c.get() as androidx.compose.ui.focus.A_2?
            if (activeNode == null) {
                val elements = eventNodes.b
                val metadata = eventNodes.a
                // Each metadata long packs eight one-byte slots. A byte below 128 selects the
                // element at index i*8+j.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var slot = metadata[i]
                        // A word whose test equals the mask has no byte to visit and is skipped
                        // whole.
                        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            // count is 8 for words before lastIndex and 7 at lastIndex, where the
                            // loop also stops. At i equal to lastIndex, (0).inv() ushr 31 is 1.
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (j in 0 until count) {
                                if ((slot and 0xffL) < 128L) {
                                    (elements[(i shl 3) + j] as androidx.compose.ui.focus.f_2).z(inactive)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) break
                        }
                        if (i == lastIndex) break
                        i++
                    }
                }
            } else if (activeNode.r_2) {
                if (targetNodes.a(activeNode)) {
                    activeNode.N0()
                }
                val activeState = activeNode.M0()
                if (!activeNode.c.r_2) {
                    M.a_2.b("visitAncestors called on an unattached node")
                }
                var node: androidx.compose.ui.s? = activeNode.c
                var layoutNode: androidx.compose.ui.node.L_2? = androidx.compose.ui.node.i_2.x(activeNode)
                // Counts nodes on the path that carry bit 0x400. Nodes reached while the count is
                // at most one get the active node's own state; later ones get ActiveParent.
                var focusTargetCount = 0
                while (layoutNode != null) {
                    if ((layoutNode.J.e.h and 0x1400) != 0) {
                        while (node != null) {
                            val kindSet = node.g_2
                            if ((kindSet and 0x1400) != 0) {
                                if ((kindSet and 0x400) != 0) {
                                    focusTargetCount++
                                }
                                if (node is androidx.compose.ui.focus.f_2 && eventNodes.a(node)) {
                                    if (focusTargetCount <= 1) {
                                        node.z(activeState)
                                    } else {
                                        node.z(androidx.compose.ui.focus.y_2.ActiveParent)
                                    }
                                    eventNodes.l(node)
                                }
                            }
                            node = node.i
                        }
                    }
                    // Continues with the layout node returned by u(), starting again from its J.d
                    // node, until none is left.
                    layoutNode = layoutNode.u()
                    node = layoutNode?.J?.d
                }
                // This second sweep repeats the first one over whatever eventNodes holds after the
                // ancestor pass.
                val elements = eventNodes.b
                val metadata = eventNodes.a
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var slot = metadata[i]
                        if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (j in 0 until count) {
                                if ((slot and 0xffL) < 128L) {
                                    (elements[(i shl 3) + j] as androidx.compose.ui.focus.f_2).z(inactive)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) break
                        }
                        if (i == lastIndex) break
                        i++
                    }
                }
            }
            manager.b.a()
            targetNodes.e()
            eventNodes.e()
            manager.f = false
            Unit
        }
        23 -> {
            val owner = receiver as androidx.compose.ui.focus.n_2
            if (owner.l == null || owner.f.M0() == androidx.compose.ui.focus.y_2.Inactive) {
                owner.c.a()
            }
            Unit
        }
        24 -> {
            val view = receiver as View
            var ac: AutofillIdProvider? = null
            // On API 30 and above the view is first passed to ContentCaptureApi30.setImportant. On
            // API 29 and above a provider is built only when the view has a session, so the result
            // is null below 29 or without a session.
            if (Build.VERSION.SDK_INT >= 30) ContentCaptureApi30.setImportant(view)

            if (Build.VERSION.SDK_INT >= 29) {
                val session: ContentCaptureSession? = ContentCaptureApi29.getSession(view)
                if (session != null) ac = AutofillIdProvider(session, view)
            }
            ac
        }
        25 -> {
            val view = receiver as androidx.compose.ui.platform.D_2
            // Focus is cleared when the view itself or one of its descendants holds it.
            if (view.isFocused || view.hasFocus()) view.clearFocus()
            else if (view.hasFocus()) { view.findFocus()?.clearFocus(); view.clearFocus() }
            Unit
        }
        26 -> { (receiver as androidx.compose.ui.platform.D_2).B() }
        27 -> { MainActivity.handlePrimaryAction(receiver as MainActivity); Unit }
        28 -> { MainActivity.handleSecondaryAction(receiver as MainActivity); Unit }
        else -> {
            MainActivity.handlePrimaryAction(receiver as MainActivity)
            Unit
        }
    }
}
