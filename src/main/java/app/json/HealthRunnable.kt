/*
 * Runs one of two jobs chosen by the constructor, with the untyped fields reused across modes and
 * cast back in run. Mode 0 logs core health, optionally non-zero tun counters and one in-tunnel
 * probe, then reposts itself every five minutes while the core runs. Mode 1 works out a broadcast
 * result code, either from a wrapped intent or by processing the payload alongside an ack task on
 * a shared single-thread executor, and always finishes the PendingResult.
 */
package app.json

import android.os.Handler
import android.util.Log
import app.dodo.dalnetro.core.RustXrayNative
import kotlin.concurrent.read
import kotlin.jvm.internal.Ref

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

    override fun run() {
        // Mode 1, the delivery of an FCM broadcast, is Firebase's own receiver code that the
        // shrinker merged here; it is taken out (the app uses firebase-messaging itself).
        if (mode == 0) {
            runHealthCheck()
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

    private companion object {
        const val LOG_TAG = "DodoNewCore"
        const val HEALTH_INTERVAL_MS = 300_000L
    }
}
