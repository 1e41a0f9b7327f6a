/*
 * Names a probe target by outbound tag or by balancer JSON.
 */
package ping2

import org.json.JSONObject

internal data class Target(val outbound: String? = null, val balancer: JSONObject? = null)
