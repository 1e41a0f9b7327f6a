/*
 * Predicate whose kind picks the test. Kind 0 checks that a subscription key's id is in the set.
 * Other kinds accept a JSON rule only if its outboundTag is direct and it contains none of the
 * set's keys.
 */
package app.layout

import org.json.JSONObject
import java.util.Locale

internal class DirectOutboundFilter(val excludedKeys: Set<String>, val kind: Int) : Function1<Any?, Boolean> {
    override operator fun invoke(candidate: Any?): Boolean {
        when (kind) {
    0 -> {
        val key = candidate as SubscriptionKey
        return excludedKeys.contains(key.subscriptionId)
    }
    else -> {
        if (candidate !is JSONObject) return false
        if (candidate.opt("outboundTag")?.toString() != "direct") return false
        if (excludedKeys.any { key -> candidate.has(key) }) return false
        val networkValue = candidate.opt("network")?.toString()?.lowercase(Locale.ROOT)
        // Case is ignored, so UDP,TCP passes, while tcp alone fails.
        return networkValue == null || networkValue.isEmpty() || networkValue == "tcp,udp" || networkValue == "udp,tcp"
    }
        }
    }
}
