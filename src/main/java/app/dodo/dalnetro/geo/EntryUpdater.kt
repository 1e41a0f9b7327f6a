/*
 * Writes a subscription, start time and optional latency into a ProbeScheduler's shared
 * current-entry fields.
 */
package app.dodo.dalnetro.geo

class EntryUpdater(private val receiver: ProbeScheduler) : (String, Long, Long?) -> Unit {
  override fun invoke(subscription: String, startMs: Long, latency: Long?) {
    // Setting all three under one lock means readers holding it never see a half-updated entry.
    synchronized(receiver.lock) {
      receiver.currentSubscription = subscription
      receiver.currentStartMs = startMs
      // Non-positive latencies are treated as missing
      receiver.currentLatency = latency?.takeIf { it > 0L }
    }
  }
}
