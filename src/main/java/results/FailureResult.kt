/*
 * A batch outcome that ProbeLoop hands to PingManager.expandBatch: the indices of the targets the
 * batch left without a result, which then get a probe of their own.
 */
package results

class FailureResult(val indices: List<Int>)
