/*
 * The "http_batch" config test of PingProbe.runConfigTest: one core over the checked config
 * measures every requested tag against the test URL within the probe's remaining budget. Each tag
 * is reported to the client as it finishes (message 5: id, tag, rawMs or failure), and the
 * results are returned for runCore. Null means the core refused the config.
 */
package probing

import android.os.Bundle
import android.os.Message
import app.dodo.dalnetro.ping.AndroidPingProbeService
import org.json.JSONObject
import ping2.Outbounds
import ping2.PingProbe
import ping2.ProbeResult

class ConfigTestTask(
    val service: AndroidPingProbeService,
    val config: JSONObject,
    val tags: List<String>,
    val testUrl: String,
    val probe: PingProbe,
    val concurrency: Int,
) : () -> Map<String, ProbeResult>? {
    override fun invoke(): Map<String, ProbeResult>? {
        val outcomes = service.coreBridge.value.probeAddresses(
            config, tags, testUrl, probe.remainingMillis, concurrency, { probe.isExpired }, null,
        ) { tag, outcome ->
            // A row that cannot be delivered is dropped; the final reply still ends the request.
            runCatching {
                probe.replyTo.send(Message.obtain(null, 5).apply {
                    data = Bundle().apply {
                        putString("id", probe.requestId)
                        putString("tag", tag)
                        outcome.latency?.let { putLong("rawMs", it.toLong()) }
                        outcome.failure?.let { putString("failure", Outbounds.mapErrorCategory(it)) }
                    }
                })
            }
        } ?: return null
        return outcomes.mapValues { (_, outcome) -> ProbeResult(outcome.latency, outcome.failure) }
    }
}
