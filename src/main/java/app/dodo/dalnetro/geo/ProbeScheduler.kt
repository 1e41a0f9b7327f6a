/*
 * Holds shared probe state guarded by lock. That state covers probes in flight, subscriptions
 * whose last probe was skipped (with their label), per-subscription finish counts, and one pending
 * result with an expiry time. onProbeFinished moves a probe out of the pending map into one of
 * these, then bumps the revision flow and calls listeners outside the lock. nextProbe picks what
 * to surface now, in priority order.
 */
package app.dodo.dalnetro.geo

import kotlinx.coroutines.flow.MutableStateFlow

object ProbeScheduler {
    val lock = Any()
    val clock: () -> Long = { System.currentTimeMillis() }
    var nextId = 1L
    val pendingProbes = linkedMapOf<Long, PendingProbe>()
    val lastHosts = linkedMapOf<String, String?>()
    val failureCounts = hashMapOf<String, Int>()
    var currentSubscription: String? = null
    var currentStartMs = 0L
    var currentLatency: Long? = null
    var pendingResult: ConnectionCallback? = null
    var resultDeadline = 0L
    val revision = MutableStateFlow(0L)
    @Volatile
    var subscriptionListener: ((String) -> Unit)? = null

    @Volatile
    var statusListener: ((String) -> Unit)? = null

    fun bumpRevision() { revision.value += 1L }
    fun onProbeFinished(probeId: Long, outcome: ProviderState) {
        var skipOverlay: String? = null
        var notify: String? = null
        synchronized(lock) {
            // An unknown or already finished id returns without bumping the revision.
            val probe = pendingProbes.remove(probeId) ?: return
            // Clearing the current-subscription fields happens only when the last pending probe is
            // gone.
            if (pendingProbes.isEmpty()) { currentSubscription = null; currentStartMs = 0L; currentLatency = null }
            // Every finished probe is counted here, whatever its outcome.
            failureCounts.merge(probe.subscriptionId, 1, Int::plus)
            val now = clock()
            // Only probes that ran long enough are surfaced as a result.
            val auditWorthy = now - probe.timestamp >= 400L
            when (outcome) {
                ProviderState.REFRESHED, ProviderState.UPDATED -> {
                    lastHosts.remove(probe.subscriptionId)
                    notify = probe.subscriptionId
                    // UPDATED always records a success result, while REFRESHED does so only after
                    // at least 400 ms. Success results stay visible for 2.5 s and failures for 4
                    // s.
                    if (auditWorthy || outcome == ProviderState.UPDATED) { pendingResult = ConnectionCallback(probeId, probe.subscriptionId, probe.label, true); resultDeadline = now + 2_500 }
                }
                ProviderState.FAILED -> {
                    lastHosts.remove(probe.subscriptionId)
                    notify = probe.subscriptionId
                    if (auditWorthy) { pendingResult = ConnectionCallback(probeId, probe.subscriptionId, probe.label, false); resultDeadline = now + 4_000 }
                }
                // A skip remembers the subscription and keeps its previous label when the probe
                // has none.
                ProviderState.SKIPPED -> { lastHosts[probe.subscriptionId] = probe.label ?: lastHosts[probe.subscriptionId]; skipOverlay = probe.subscriptionId }
            }
        }
        // The revision bump and the listener calls happen after the lock is released, so listener
        // code never runs while holding it.
        bumpRevision()
        skipOverlay?.let { subscriptionListener?.invoke(it) }
        notify?.let { statusListener?.invoke(it) }
    }

    fun failureCount(subscriptionId: String): Int = synchronized(lock) { failureCounts[subscriptionId] ?: 0 }

    fun removeSubscription(subscriptionId: String) {
        synchronized(lock) { lastHosts.remove(subscriptionId); if (pendingResult?.subscriptionId == subscriptionId) pendingResult = null }
        bumpRevision()
    }

    /**
     * Priority runs in this order: the oldest pending probe at least 400 ms old, then the first
     * skipped subscription in insertion order, then the pending result if its deadline has not
     * passed, and otherwise null. A probe started 300 ms ago, for example, is not surfaced yet.
     */
    fun nextProbe(): DecodeException? = synchronized(lock) {
        val now = clock()
        pendingProbes.values.filter { now - it.timestamp >= 400L }.minByOrNull { it.timestamp }?.let {
            Protocol(it.subscriptionId, it.label, currentSubscription, currentStartMs, currentLatency)
        } ?: lastHosts.entries.firstOrNull()?.let { CoreSession(it.key, it.value) }
            ?: pendingResult?.takeIf { now < resultDeadline }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    fun snapshotHosts(): LinkedHashSet<String> = synchronized(lock) { LinkedHashSet(lastHosts.keys) }
}
