/*
 * A probe in flight: its start time in clock milliseconds, its subscription and an optional label.
 */
package app.dodo.dalnetro.geo

class PendingProbe(
    val timestamp: Long,
    val subscriptionId: String,
    val label: String?,
)
