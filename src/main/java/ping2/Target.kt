/*
 * Names a probe target by outbound tag or by balancer JSON.
 */
package ping2

import org.json.JSONObject

internal data class Target(val outboundTag: String? = null, val balancer: JSONObject? = null)
