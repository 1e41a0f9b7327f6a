/*
 * What PingProbe's own-routing check reads from a probe config: the rule keys it can evaluate,
 * JSON array helpers, the target the first matching rule names (RouteTarget) and the candidate
 * tags that target resolves to (ProbeRoute).
 */
package probing

import org.json.JSONArray
import org.json.JSONObject

/** The target of the first rule that routes the test request. */
sealed class RouteTarget
data class OutboundTarget(val tag: String) : RouteTarget()
data class BalancerTarget(val tag: String) : RouteTarget()
object NoMatch : RouteTarget()

/** What a route target resolves to: tags to probe, a blocking outbound, or nothing known. */
sealed class ProbeRoute
data class TagList(val tags: List<String>) : ProbeRoute()
object Blocked : ProbeRoute()
object Unresolved : ProbeRoute()

object RoutingRules {
    /** Rule keys whose conditions the check can evaluate; a rule with any other key is skipped. */
    val allowedRuleKeys = setOf("type", "ruleTag", "inboundTag", "network", "protocol", "port", "domain", "outboundTag", "balancerTag")

    /** The object elements of a JSON array; anything else gives an empty list. */
    fun jsonObjects(value: Any?): List<JSONObject> {
        val array = value as? JSONArray ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }
    }

    /** The string elements of a JSON array, or null when the value is not an array. */
    fun stringList(value: Any?): List<String>? {
        val array = value as? JSONArray ?: return null
        return (0 until array.length()).mapNotNull { array.opt(it) as? String }
    }
}
