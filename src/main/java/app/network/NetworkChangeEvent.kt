/*
 * A planned network check: when it is due ([at], wall clock), the network type it is for, and the
 * plan's settle delay in milliseconds that the noted type must have lasted. Written from its
 * callers (NetworkPlanScheduler.reschedule, BoundTaskRunnable kind 10).
 */
package app.network

data class NetworkChangeEvent(val at: Long, val type: NetworkType, val settleMs: Long)
