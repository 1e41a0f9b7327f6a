/*
 * The map codec XrayConfigBuilder shares between builders: default outbound settings, removal of
 * null-valued entries, and conversion of nested maps and lists to org.json values.
 */
package codec

import org.json.JSONArray
import org.json.JSONObject

class ProxyLinkCodec {
    /** Settings of an outbound without a server: every field unset, so it serializes as {}. */
    fun buildServerSettings(): Map<String, Any?> = linkedMapOf(
        "vnext" to null,
        "servers" to null,
        "response" to null,
        "network" to null,
        "address" to null,
        "port" to null,
        "domainStrategy" to null,
        "redirect" to null,
        "userLevel" to null,
    )

    /** Copies maps and lists, leaving out map entries whose value is null. */
    fun stripNullValues(value: Any?): Any? = when (value) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { copy ->
            for ((key, item) in value) if (item != null) copy[key.toString()] = stripNullValues(item)
        }
        is List<*> -> value.map { stripNullValues(it) }
        else -> value
    }

    fun toJsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { json ->
            for ((key, item) in value) json.put(key.toString(), toJsonValue(item))
        }
        is List<*> -> JSONArray().also { json -> value.forEach { json.put(toJsonValue(it)) } }
        else -> value
    }
}
