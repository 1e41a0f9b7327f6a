/*
 * Runs network probes through a bound service and keeps at most four of them pending. startProbe
 * validates the request, builds a Bundle, records a ProbeRequest in pendingRequests and binds the
 * service if needed. Requests then go out at once, or from ProbeConnection once the service
 * messenger arrives. Config text is streamed through a pipe on the executor, and replies come back
 * on the main looper through replyMessenger. Every failure path ends in failRequest, which removes
 * the request so its callback is reported only once.
 */
package ping2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import app.dodo.dalnetro.ping.AndroidPingProbeService
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PingProbeManager(context: Context) {
    val context: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Two threads with a queue of four; when it is full, execute throws, and in sendRequest that
     * lands in the catch block and fails the request.
     */
    val executor = ThreadPoolExecutor(
        2,
        2,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(4)
    )
    /**
     * Insertion order decides the order in which requests are sent when the service connects.
     */
    val pendingRequests = LinkedHashMap<String, ProbeRequest>()
    val replyMessenger = Messenger(Handler(Looper.getMainLooper(), ProbeMessageHandler(1, this)))
    val connection = ProbeConnection(this)
    var serviceMessenger: Messenger? = null
    var bound = false

    fun startProbe(
        request: ProbeParams,
        callback: (PingProbeResult) -> Unit,
        batchOptions: BatchOptions?,
        finishCallback: ProbeListener?
    ) {
        val context = this.context
        val requestId = request.requestId
        val kind = request.kind
        val timeoutMs = request.timeoutMs
        // Without batch options the budget equals the timeout: a 5000 ms probe gets a 5000 ms
        // budget and a delayed task at 7200 ms.
        val budgetMs = if (batchOptions != null) {
            batchOptions.budgetMs
        } else {
            timeoutMs
        }

        // Accepts only a valid id, a known kind, a timeout from 2000 to 10000 ms, and batch
        // options exactly when the kind is "http_batch". The budget must also be at least the
        // timeout and at most 45000 ms.
        if (ID_PATTERN.matches(requestId) && kind in ProbeKinds.KINDS && 2000 <= timeoutMs && timeoutMs < 10001 &&
            (kind == "http_batch") == (batchOptions != null) && timeoutMs <= budgetMs && budgetMs < 45001) {

            // Rejects a duplicate id or a fifth concurrent request with "busy".
            if (this.pendingRequests.size < 4 && !pendingRequests.containsKey(requestId)) {
                val bundle = Bundle()
                bundle.putString("id", requestId)
                bundle.putString("kind", kind)
                bundle.putInt("timeoutMs", timeoutMs)
                bundle.putString("host", request.host)
                bundle.putInt("port", request.port ?: 0)
                bundle.putString("testURL", request.testURL)
                if (batchOptions != null) {
                    bundle.putStringArrayList("tags", ArrayList<String>(batchOptions.tags))
                    bundle.putInt("budgetMs", batchOptions.budgetMs)
                    bundle.putInt("concurrency", batchOptions.concurrency)
                }
                val configJson = request.configJson
                val geoDataScope = request.geoDataScope
                // A scope must be exactly 64 lowercase hex characters; this is checked before the
                // request is recorded, so rejection leaves no state behind.
                if (geoDataScope != null && !HASH_PATTERN.matches(geoDataScope)) {
                    callback(PingProbeResult(error = "unsupported"))
                    return
                }
                if (geoDataScope != null) {
                    bundle.putString("geoDataScope", geoDataScope)
                }
                if (request.ownRouting && kind.startsWith("http_")) {
                    bundle.putBoolean("ownRouting", true)
                }
                // HTTP probes need a config of at most 2 MiB, both in chars and in UTF-8 bytes
                if (kind.startsWith("http_")) {
                    if (configJson == null || configJson.length > 2097152 ||
                        configJson.toByteArray(StandardCharsets.UTF_8).size > 2097152) {
                        callback(PingProbeResult(error = "unsupported"))
                        return
                    }
                }
                val probeRequest = ProbeRequest(requestId, callback, bundle, configJson, finishCallback)
                this.pendingRequests[requestId] = probeRequest
                // The delayed task is posted after budget plus 2200 ms, and it carries both the id
                // and this exact request object.
                mainHandler.postDelayed({ if (pendingRequests[requestId] === probeRequest) failRequest(requestId, "timeout") }, budgetMs.toLong() + 2200L)
                if (!bound) {
                    bound = try {
                        context.bindService(
                            Intent(context, AndroidPingProbeService::class.java),
                            connection,
                            Context.BIND_AUTO_CREATE
                        )
                    } catch (unused: Throwable) {
                        false
                    }
                    if (!bound) {
                        // Removes the request recorded above and reports "unavailable" through its
                        // callback.
                        failRequest(requestId, "unavailable")
                        return
                    }
                }
                // Without a messenger yet, the request waits in the map for onServiceConnected.
                if (this.serviceMessenger != null) {
                    sendRequest(probeRequest)
                }
                return
            }
            callback(PingProbeResult(error = "busy"))
            return
        }
        callback(PingProbeResult(error = "unsupported"))
    }

    fun runOnMainThread(runnable: () -> Unit) {
        // Runs the block inline when already on the main thread; otherwise it posts the block to
        // the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable()
        } else {
            mainHandler.post { runnable() }
        }
    }

    fun sendRequest(probeRequest: ProbeRequest) {
        // Skips requests already sent or no longer the stored entry for their id, such as those
        // already failed.
        if (probeRequest.sent || pendingRequests[probeRequest.requestId] !== probeRequest) {
            return
        }

        val messenger = serviceMessenger
        if (messenger == null) {
            return
        }
        probeRequest.sent = true

        var readEnd: ParcelFileDescriptor? = null
        try {
            // The config text goes to the service through a pipe; the read end travels in the bundle
            if (probeRequest.pendingConfig != null) {
                // createPipe returns the read end first; the read end rides in the bundle and the
                // write end stays with the request.
                val pipe = ParcelFileDescriptor.createPipe()
                readEnd = pipe[0]
                probeRequest.pipe = pipe[1]
                probeRequest.config.putParcelable("configFd", readEnd)
            }

            val message = Message.obtain(null, 1)
            message.data = probeRequest.config
            message.replyTo = this.replyMessenger
            messenger.send(message)
            readEnd?.close()
            // The local read end is closed and its key removed, so the bundle no longer refers to
            // a closed descriptor.
            probeRequest.config.remove("configFd")
            val writeEnd = probeRequest.pipe
            val configText = probeRequest.pendingConfig
            // Clearing the text here means only the PipeTask holds it.
            probeRequest.pendingConfig = null
            if (writeEnd != null && configText != null) {
                executor.execute { try { ParcelFileDescriptor.AutoCloseOutputStream(writeEnd).use { it.write(configText.toByteArray(StandardCharsets.UTF_8)) } } catch (e: Throwable) { mainHandler.post { if (pendingRequests[probeRequest.requestId] === probeRequest) failRequest(probeRequest.requestId, "cancelled") } } }
            }
            return
        } catch (unused: Throwable) {
        }
        try {
            readEnd?.close()
        } catch (unused: Throwable) {
        }
        // Any exception while building or sending ends the request as "unavailable"; failRequest
        // also closes the write end.
        failRequest(probeRequest.requestId, "unavailable")
    }

    /**
     * Sends a message code with an optional "id" and does nothing when no service is connected;
     * send errors are swallowed.
     */
    fun sendMessage(what: Int, id: String?) {
        try {
            val messenger = serviceMessenger
            if (messenger != null) {
                val message = Message.obtain(null, what)
                val bundle = Bundle()
                if (id != null) {
                    bundle.putString("id", id)
                }
                message.data = bundle
                messenger.send(message)
            }
        } catch (unused: Throwable) {
        }
    }

    fun scheduleTimeoutCheck() {
        // Posts a DeferredTask built with value 10 and this manager, to run 250 ms later.
        val idleCheck = Runnable { if (pendingRequests.isEmpty()) disconnect() }
        this.mainHandler.postDelayed(idleCheck, 250L)
    }

    fun disconnect() {
        // The messenger is cleared first so no request is sent while the pending ones are being
        // failed.
        this.serviceMessenger = null
        // The keys are copied because failRequest removes entries from the map.
        val ids = pendingRequests.keys.toList()
        for (id in ids) {
            failRequest(id, "unavailable")
        }

        if (bound) {
            try {
                context.unbindService(connection)
            } catch (ignore: Throwable) {
            }
            bound = false
        }
    }

    fun failRequest(requestId: String, reason: String) {
        // Unknown ids return at once, so repeated failures for one request run its callback only
        // once.
        val request = pendingRequests.remove(requestId) ?: return
        try {
            request.pipe?.close()
        } catch (unused: Throwable) {
        }
        request.pipe = null
        request.pendingConfig = null
        request.callback(PingProbeResult(error = reason))
        scheduleTimeoutCheck()
    }

    companion object {
        /**
         * Ids are 1 to 80 letters, digits, underscores or hyphens.
         */
        val ID_PATTERN = Regex("[A-Za-z0-9_-]{1,80}")
        val HASH_PATTERN = Regex("[0-9a-f]{64}")
    }
}
