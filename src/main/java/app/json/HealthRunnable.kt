/*
 * Runs one of two jobs chosen by the constructor, with the untyped fields reused across modes and
 * cast back in run. Mode 0 logs core health, optionally non-zero tun counters and one in-tunnel
 * probe, then reposts itself every five minutes while the core runs. Mode 1 works out a broadcast
 * result code, either from a wrapped intent or by processing the payload alongside an ack task on
 * a shared single-thread executor, and always finishes the PendingResult.
 */
package app.json

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import app.ack.AckRunnable
import app.dodo.dalnetro.core.RustXrayNative
import app.log.NetworkHelper
import app.push.NotificationDataHolder
import app.push.PushPayloadHolder
import app.thread.ThreadNameFactory
import com.google.firebase.iid.FirebaseInstanceIdReceiver
import kotlin.concurrent.read
import kotlin.jvm.internal.Ref
import java.lang.ref.SoftReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Mode 0: periodic health logging of the running core, rescheduled on the given [Handler].
 * Mode 1: delivery of a received FCM broadcast, finishing its [BroadcastReceiver.PendingResult].
 */
class HealthRunnable : Runnable {

    val mode: Int
    val subject: Any?
    val verbose: Boolean
    /**
     * Mode 0 keeps the probe flag shared by every run; mode 1 keeps the Context.
     */
    val probeDone: Any?
    val callback: Any?

    constructor(manager: NewCoreManager, verbose: Boolean, probeDone: Ref.BooleanRef, callback: Handler) {
        mode = 0
        subject = manager
        this.verbose = verbose
        this.probeDone = probeDone
        this.callback = callback
    }

    constructor(receiver: FirebaseInstanceIdReceiver, intent: Intent, context: Context, verbose: Boolean, pendingResult: BroadcastReceiver.PendingResult?) {
        mode = 1
        subject = intent
        probeDone = context
        this.verbose = verbose
        callback = pendingResult
    }

    override fun run() {
        if (mode == 0) {
            runHealthCheck()
        } else {
            runAck()
        }
    }

    /**
     * Returns without reposting when the core isn't running, which ends the loop; resuming needs a
     * new post.
     */
    private fun runHealthCheck() {
        val manager = subject as NewCoreManager
        val core = manager.core
        if (!core.isRunning) return

        Log.i(LOG_TAG, "health: " + manager.describeStats())

        if (verbose) {
            var counters = ""
            // Rechecks handle and running state under the read lock, since stop or close may have
            // run after the check above.
            core.lock.read {
                if (core.handle != 0L && core.isRunning) {
                    val text = runCatching { RustXrayNative.nativeTunStatsText(core.handle) }.getOrNull()
                    // Zero counts are dropped: "rx: 12 tx: 0" becomes "rx=12".
                    if (text != null) {
                        // Compacts "name: value" pairs into one space-separated line.
                        counters = Regex("(\\w+): (\\d+)").findAll(text)
                            .filter { it.groupValues[2] != "0" }
                            .joinToString(" ") { "${it.groupValues[1]}=${it.groupValues[2]}" }
                    }
                }
            }
            Log.i(LOG_TAG, "tun counters: $counters")
        }

        // The flag is set before probing, so a probe that fails is never retried by later runs.
        if (verbose && !(probeDone as Ref.BooleanRef).element) {
            probeDone.element = true
            // Probe errors are caught here so they can't skip the repost.
            val result = runCatching<ProbeResult> {
                subject.core.probe(
                    timeoutMs = 8_000,
                    url = "https://www.gstatic.com/generate_204",
                    preferredIp = null,
                )
            }
            val message = result.fold(
                onSuccess = {
                    val delay = it.delayMs
                    if (delay != null) "$delay ms" else "failed (kind ${it.failureKind}, http ${it.httpStatus})"
                },
                onFailure = { "error: ${it.message}" },
            )
            Log.i(LOG_TAG, "in-tunnel probe: $message")
        }

        (callback as Handler).postDelayed(this, HEALTH_INTERVAL_MS)
    }

    /**
     * The finally block finishes pendingResult on every path, including exceptions, so a given
     * broadcast is always released.
     */
    private fun runAck() {
        val originalIntent = subject as Intent
        val context = probeDone as Context
        val pendingResult = callback as BroadcastReceiver.PendingResult?
        try {
            val wrappedIntent = originalIntent.getParcelableExtra<Parcelable>("wrapped_intent") as? Intent
            // Stays 500 unless a result code is obtained below.
            var resultCode = 500

            if (wrappedIntent != null) {
                // A wrapped intent supplies the code; otherwise the payload path needs extras, and
                // an intent with neither keeps 500.
                resultCode = FirebaseInstanceIdReceiver.a(wrappedIntent)
            } else {
                val extras = originalIntent.extras
                if (extras != null) {
                    val payload = NotificationDataHolder(originalIntent)
                    val doneSignal = CountDownLatch(1)
                    // The executor lives in a soft-referenced slot guarded by the receiver class's
                    // monitor, so concurrent broadcasts build at most one and a cleared one is
                    // rebuilt.
                    val executor = synchronized(FirebaseInstanceIdReceiver::class.java) {
                        var exec = FirebaseInstanceIdReceiver.b?.get()
                        if (exec == null) {
                            val threadFactory = ThreadNameFactory("pscm-ack-executor")
                            // One thread and an unbounded queue keep acks in submission order; the
                            // thread exits after 60 idle seconds.
                            val executorService = ThreadPoolExecutor(1, 1, 60L,
                                TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(), threadFactory)
                            executorService.allowCoreThreadTimeOut(true)
                            exec = Executors.unconfigurableExecutorService(executorService)
                            FirebaseInstanceIdReceiver.b = SoftReference(exec)
                        }
                        return@synchronized exec
                    }!!

                    executor.execute(AckRunnable(context, payload, doneSignal))
                    try {
                        val task = PushPayloadHolder(context).process(originalIntent)
                        // If processing fails or is interrupted, resultCode stays 500.
                        resultCode = NetworkHelper.awaitTask(task) as Int
                    } catch (e: ExecutionException) {
                        Log.e("FirebaseMessaging", "Failed to send message to service.", e)
                    } catch (e: InterruptedException) {
                        Log.e("FirebaseMessaging", "Failed to send message to service.", e)
                    }

                    try {
                        // Waits at most one second for the ack; a timeout is only logged.
                        if (!doneSignal.await(1L, TimeUnit.SECONDS)) {
                            Log.w("CloudMessagingReceiver", "Message ack timed out")
                        }
                    } catch (e: InterruptedException) {
                        Log.w("CloudMessagingReceiver", "Message ack failed: $e")
                    }
                }
            }
            // The code is set only in verbose mode.
            if (verbose && pendingResult != null) {
                pendingResult.setResultCode(resultCode)
            }
        } finally {
            pendingResult?.finish()
        }
    }

    private companion object {
        const val LOG_TAG = "DodoNewCore"
        const val HEALTH_INTERVAL_MS = 300_000L
    }
}
