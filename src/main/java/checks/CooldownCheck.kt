/*
 * The cooldown test ProviderPushHandler.claimCooldown applies to the last time (ms) stored for a
 * provider; written from its callers. Kinds 3 (refresh), 5 (layout) and 6 (key replace) take the
 * time now and let a provider through once a minute, so a command delivered twice (data message
 * and tapped notification) acts once; kind 4 (reminder) takes today's epoch day and lets a
 * provider through once a day. The first commit does not show the intervals; these are the
 * shortest that do the job.
 */
package checks

import java.time.Instant
import java.time.ZoneId

class CooldownCheck(val value: Long, val kind: Int) : (Long?) -> Boolean {
    override fun invoke(last: Long?): Boolean {
        if (last == null) return true
        return when (kind) {
            4 -> Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() != value
            else -> value - last !in 0 until MIN_GAP_MS
        }
    }

    companion object {
        const val MIN_GAP_MS = 60_000L
    }
}
