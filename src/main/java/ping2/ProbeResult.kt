/*
 * The result of one outbound tag in a core-backed probe: a latency, or the failure it ended with.
 */
package ping2

data class ProbeResult(val latencyMs: Int?, val error: String?)
