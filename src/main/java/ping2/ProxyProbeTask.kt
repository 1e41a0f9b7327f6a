/*
 * The proxy-latency probe of PingProbe.runProxyTest ("http_get"/"http_head"): one core over the
 * probe config measures the candidate outbound tags against the test URL within the probe's
 * remaining budget. Kind 0 waits for every candidate, so PingProbe can pick the lowest latency.
 * Null means the core refused the config.
 */
package ping2

import app.dodo.dalnetro.ping.AndroidPingProbeService
import org.json.JSONObject

class ProxyProbeTask(
    val service: AndroidPingProbeService,
    val config: JSONObject,
    val tags: List<String>,
    val testUrl: String,
    val probe: PingProbe,
    val kind: Int,
) : () -> Map<String, ProbeResult>? {
    override fun invoke(): Map<String, ProbeResult>? {
        val outcomes = service.coreBridge.value.probeAddresses(
            config, tags, testUrl, probe.remainingMillis, tags.size, { probe.isExpired },
        ) ?: return null
        return outcomes.mapValues { (_, outcome) -> ProbeResult(outcome.latency, outcome.failure) }
    }
}
