/*
 * Written from its callers (RescueLauncher, ProxiedHttpClient, ReleasableResource): the loopback
 * HTTP proxy inbound a rescue core listens on, with the user name and password of its one account.
 */
package app.rescue

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Endpoint(val user: String, val port: Int, val password: String) {
    /** [config] with its inbounds replaced by this HTTP proxy inbound on 127.0.0.1. */
    fun buildConfig(config: JSONObject): JSONObject {
        val copy = JSONObject(config.toString())
        val account = JSONObject().put("user", user).put("pass", password)
        val inbound = JSONObject().put("tag", "rescue-in").put("listen", "127.0.0.1").put("port", port).put("protocol", "http")
            .put("settings", JSONObject().put("accounts", JSONArray().put(account)))
        return copy.put("inbounds", JSONArray().put(inbound))
    }

    /** The Proxy-Authorization value of the account. */
    fun proxyAuthorization(): String =
        "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))

    companion object {
        @JvmField val random = SecureRandom()
    }
}
