/*
 * Handles probe channel messages for an owner picked by kind. Kind 0 means the probing service:
 * message 1 validates and starts a probe, replying via replyTo, 2 stops one and 3 stops all as
 * cancelled. Other kinds mean a PingProbeManager: 5 forwards one batch row and 4 finishes a
 * request. Every message reports handled, even an unknown what.
 */
package ping2

import android.os.Handler
import android.os.Message
import android.os.ParcelFileDescriptor
import app.dodo.dalnetro.ping.AndroidPingProbeService
import util.ProbeIo as AppHelpers

internal class ProbeMessageHandler(private val kind: Int, private val owner: Any) : Handler.Callback {
    override fun handleMessage(message: Message): Boolean {
        when (kind) {
            0 -> {
                val service = owner as AndroidPingProbeService
                val probes = service.activeProbes
                val tokens = AndroidPingProbeService.sessionRegistry
                when (message.what) {
                    1 -> {
                        // Setting the loader before the first read lets the bundle unparcel the
                        // parcelables it carries.
                        val data = message.data.apply { classLoader = ParcelFileDescriptor::class.java.classLoader }
                        val id = data.getString("id").orEmpty()
                        val replyTo = message.replyTo
                        // The first failing check decides the reply, and each rejection hands the
                        // bundle to closeConfigFd first; without replyTo nothing is done.
                        if (replyTo == null) {
                            // no-op without reply channel
                        } else if (!tokens.isUnclaimed(service.sessionId)) {
                            AppHelpers.closeConfigFd(data)
                            AndroidPingProbeService.sendResult(replyTo, id, null, "unavailable")
                        } else if (!Regex("[A-Za-z0-9_-]{1,80}").matches(id) || probes.size >= 4 || probes.containsKey(id)) {
                            AppHelpers.closeConfigFd(data)
                            AndroidPingProbeService.sendResult(replyTo, id, null, "busy")
                        } else {
                            val timeoutMs = data.getInt("timeoutMs")
                            val kind = data.getString("kind")
                            // Only http_batch reads budgetMs and tags; other kinds use the timeout
                            // as budget.
                            val budgetMs = if (kind == "http_batch") data.getInt("budgetMs") else timeoutMs
                            val tags = if (kind == "http_batch") data.getStringArrayList("tags") else null
                            // Example: http_batch with timeout 5000, budget 30000 and three short
                            // tags passes; timeout 1500, budget 50000 or 25 tags fails.
                            val valid = timeoutMs in 2_000..10_000 && kind in ProbeKinds.KINDS && (
                                kind != "http_batch" || (
                                    timeoutMs <= budgetMs && budgetMs in timeoutMs..45_000 &&
                                        !tags.isNullOrEmpty() && tags.size <= 24 &&
                                        tags.all { !it.isNullOrEmpty() && it.length <= 512 }
                                    )
                            )
                            if (!valid) {
                                AppHelpers.closeConfigFd(data)
                                AndroidPingProbeService.sendResult(replyTo, id, null, "unsupported")
                            } else {
                                // The probe is registered before scheduling; one runnable starts
                                // now on the worker pool, the other fires on the main handler
                                // after budgetMs.
                                PingProbe(service, id, data, replyTo, timeoutMs, budgetMs).also {
                                    probes[id] = it
                                    service.mainHandler.postDelayed(ProbeRunnable(it, 0), budgetMs.toLong())
                                    service.workerPool.execute(ProbeRunnable(it, 1))
                                }
                            }
                        }
                        return true
                    }
                    2 -> {
                        // An unknown or missing id matches nothing and is ignored.
                        probes[message.data.getString("id").orEmpty()]?.stop("cancelled")
                        return true
                    }
                    3 -> {
                        probes.values.forEach { it.stop("cancelled") }
                        return true
                    }
                }
            }
            else -> {
                val manager = owner as PingProbeManager
                when (message.what) {
                    5 -> {
                        val probeId = message.data.getString("id").orEmpty()
                        // Rows without a tag are dropped; the request stays pending because only
                        // message 4 removes it.
                        val tag = message.data.getString("tag") ?: return true
                        // rawMs survives only when present and within 1 to 60000: 250 stays 250,
                        // while 0 or 60001 becomes null.
                        manager.pendingRequests[probeId]?.finishCallback?.invoke(
                            PingBatchRow(
                                latencyMs = message.data.getLong("rawMs").takeIf { message.data.containsKey("rawMs") && it in 1..60_000 }?.toInt(),
                                tag = tag,
                                failure = message.data.getString("failure")
                            )
                        )
                        return true
                    }
                    4 -> {
                        val id = message.data.getString("id").orEmpty()
                        // A repeated 4 for the same id finds nothing; close failures are swallowed
                        // and fields cleared before the callback.
                        manager.pendingRequests.remove(id)?.let { request ->
                            runCatching { request.pipe?.close() }
                            request.pipe = null
                            request.pendingConfig = null
                            request.callback.invoke(
                                PingProbeResult(
                                    rawMs = (if (message.data.containsKey("rawMs")) message.data.getLong("rawMs") else null)
                                        ?.takeIf { it in 1..60_000 }?.toInt(),
                                    error = message.data.getString("error")
                                )
                            )
                        }
                        // Runs even when no request matched.
                        manager.scheduleTimeoutCheck()
                        return true
                    }
                }
            }
        }
        return true
    }
}
