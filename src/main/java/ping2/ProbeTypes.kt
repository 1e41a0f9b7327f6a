/*
 * The names PingProbeManager.startProbe and its callers use for the probe types: the request
 * (PingProbeRequest), the options of an "http_batch" request (PingBatchRequest) and the listener
 * that receives each batch row as it arrives.
 */
package ping2

typealias ProbeParams = PingProbeRequest
typealias BatchOptions = PingBatchRequest
typealias ProbeListener = (PingBatchRow) -> Unit
