/*
 * Parses a V2Ray JSON config, picks a routing target, and appends a password-protected SOCKS
 * inbound on 127.0.0.1. It then puts a rule sending that inbound to the target ahead of the
 * existing routing rules and returns the re-serialized JSON. Targets are tried in order: an
 * outbound tagged proxy with a supported protocol, the first outbound if supported (tagging it
 * when untagged), the first balancer's tag, then any supported tagged outbound. Invalid arguments,
 * a missing outbounds array, an existing tunnel inbound or no target return the input string
 * unchanged.
 */
package app.vpn

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Adds a local, password-protected SOCKS inbound to an already generated
 * V2Ray configuration and routes it to a real outbound or a balancer. When
 * no target is found, the config is returned unchanged.
 */
public object V2rayConfigInjector {
    /**
     * Outbound protocols the tunnel route may target directly.
     */
    private val SUPPORTED_PROTOCOLS = setOf(
        "vless", "vmess", "trojan", "shadowsocks", "socks", "http", "wireguard",
        "hysteria", "hysteria2", "tuic", "masque",
    )

    /**
     * @throws JSONException when the config isn't valid JSON.
     */
    @Throws(JSONException::class)
    public fun injectSocksInbound(
        config: String,
        port: Int,
        user: String,
        password: String,
    ): String {
        // Checked before parsing, so bad arguments return the input even when it is not valid
        // JSON.
        if (port !in 1..65535 || user.isEmpty() || password.isEmpty()) return config

        val root = JSONObject(config)
        // A missing inbounds array is created on root, but that change is lost if a later early
        // return hands back the original string.
        val inbounds = root.optJSONArray("inbounds")
            ?: JSONArray().also { root.put("inbounds", it) }
        val outbounds = root.optJSONArray("outbounds") ?: return config

        // Inbound tags are collected first, for the duplicate check, and outbound tags after, so a
        // fresh tag avoids both.
        val tags = mutableSetOf<String>()
        for (i in 0 until inbounds.length()) {
            inbounds.optJSONObject(i)?.optString("tag", "")?.let(tags::add)
        }
        // Already injected: leave the config as it is.
        if (INBOUND_TAG in tags) return config
        for (i in 0 until outbounds.length()) {
            outbounds.optJSONObject(i)?.optString("tag", "")?.let(tags::add)
        }

        // Non-object entries are skipped, so positions here can differ from those in the outbounds
        // array.
        val outboundCandidates = (0 until outbounds.length()).mapNotNull(outbounds::optJSONObject)
        val proxyOutbound = outboundCandidates.firstOrNull {
            it.optString("tag") == "proxy" && protocolOf(it) in SUPPORTED_PROTOCOLS
        }

        val target: Pair<String, String>? = if (proxyOutbound != null) {
            "outboundTag" to "proxy"
        } else run {
            // Only the first outbound is tried here. If its protocol is unsupported, the search
            // moves on to balancers.
            val first = outboundCandidates.firstOrNull()
            if (first != null && protocolOf(first) in SUPPORTED_PROTOCOLS) {
                val firstTag = first.optString("tag", "")
                if (firstTag.isNotEmpty()) return@run "outboundTag" to firstTag

                // Give the untagged outbound a free tag that no balancer or
                // observatory selector (prefix match) would pick up.
                val selectorCandidates = mutableListOf<String>()
                (root.optJSONObject("routing")?.optJSONArray("balancers"))?.let { array ->
                    for (i in 0 until array.length()) {
                        // Selectors match by prefix, so a selector that is a prefix of the base
                        // name rejects all 32 candidates, and the code falls through to the
                        // balancer.
                        selectorCandidates += parseSelectorTags(array.optJSONObject(i)?.opt("selector"))
                    }
                }
                listOf("observatory", "burstObservatory").forEach { key ->
                    selectorCandidates += parseSelectorTags(
                        root.optJSONObject(key)?.opt("subjectSelector"),
                    )
                }
                // Tries the base name, then suffixes -2 through -32, 32 names in all. The first
                // one that is not already a tag and is not matched by any selector wins.
                val freshTag = (
                    sequenceOf("dodo-app-tunnel-proxy") +
                        (2..32).asSequence().map { "dodo-app-tunnel-proxy-$it" }
                    ).firstOrNull { candidate ->
                    candidate !in tags && selectorCandidates.none { candidate.startsWith(it) }
                }
                if (freshTag != null) {
                    // Mutates the parsed outbound in place, so the returned JSON carries the new
                    // tag.
                    first.put("tag", freshTag)
                    tags.add(freshTag)
                    return@run "outboundTag" to freshTag
                }
            }

            // Only the first balancer is used, and only when its tag is non-empty.
            val balancerTag = root.optJSONObject("routing")?.optJSONArray("balancers")
                ?.optJSONObject(0)?.optString("tag", "")?.takeIf { it.isNotEmpty() }
            if (balancerTag != null) return@run "balancerTag" to balancerTag

            // Last resort: any supported outbound with a tag, such as the second outbound when the
            // first was unsupported.
            outboundCandidates.firstOrNull {
                protocolOf(it) in SUPPORTED_PROTOCOLS && it.optString("tag", "").isNotEmpty()
            }?.let { "outboundTag" to it.getString("tag") }
        }

        target ?: return config

        val (targetKey, targetValue) = target
        inbounds.put(
            JSONObject()
                .put("tag", INBOUND_TAG).put("listen", "127.0.0.1").put("port", port)
                .put("protocol", "socks")
                .put("settings", JSONObject().put("auth", "password").put("accounts", JSONArray().put(
                    JSONObject().put("user", user).put("pass", password),
                )).put("udp", false))
                .put("sniffing", JSONObject().put("enabled", false)),
        )

        // The tunnel rule goes ahead of all existing rules.
        val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
        val oldRules = routing.optJSONArray("rules") ?: JSONArray()
        // A new array is built because the tunnel rule must come first. Old entries are then
        // copied in their order, whatever their type.
        val rules = JSONArray().put(
            JSONObject().put("type", "field")
                .put("inboundTag", JSONArray().put(INBOUND_TAG))
                .put(targetKey, targetValue),
        )
        for (i in 0 until oldRules.length()) rules.put(oldRules.get(i))
        routing.put("rules", rules)
        // Returned as compact JSON, so the input's formatting is not kept.
        return root.toString()
    }

    /**
     * Compared in lowercase, so VLESS or Vless also matches the set.
     */
    private fun protocolOf(outbound: JSONObject): String =
        outbound.optString("protocol", "").lowercase(Locale.ROOT)

    /** V2Ray may encode one selector either as a string or an array of strings. */
    private fun parseSelectorTags(raw: Any?): List<String> = when (raw) {
        is String -> listOf(raw)
        is JSONArray -> (0 until raw.length())
            .mapNotNull { raw.opt(it) as? String }
        else -> emptyList()
    }
    private const val INBOUND_TAG = "dodo-app-tunnel"
}
