/*
 * An item of ProbeLoop's work queue: one target index (IndexItem) or a batch outcome to expand
 * into indices (ResultItem).
 */
package ping2

abstract class QueueItem
