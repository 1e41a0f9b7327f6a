/*
 * JSON helpers for the Xray configs the native core opens: deep copies, typed views of arrays,
 * address tests, and the repairs and checks XrayProfileOpener, NewCoreManager, XrayProbe and
 * RescueLauncher make before a config reaches the core. Lists returned here hold the config's own
 * objects, so changes made through them land in the config.
 */
package app.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object ConfigJsonUtils {

    /**
     * Field names that make up a config's structure. A core message naming one of them without a
     * place is not healed by removing the field; the outbounds are repaired instead.
     */
    @JvmField
    val knownFields: Set<String> = setOf(
        "inbounds", "outbounds", "routing", "dns", "log", "protocol", "settings", "tag",
        "streamSettings", "rules", "balancers", "servers", "vnext", "address", "port",
    )

    /** A part of a profile the core cannot run, with its place in the config. */
    class Rejection(val path: String, val reason: String) {
        fun render(): String = "$path: $reason"
        override fun toString(): String = render()
    }

    /** Copies objects and arrays at every depth; other values are returned as they are. */
    @JvmStatic
    fun deepCopy(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { copy ->
            for (key in value.keys()) copy.put(key, deepCopy(value.opt(key)))
        }
        is JSONArray -> JSONArray().also { copy ->
            for (i in 0 until value.length()) copy.put(deepCopy(value.opt(i)))
        }
        else -> value
    }

    /** The objects of an array (other entries skipped), or null when [value] is no array. */
    @JvmStatic
    fun asJsonList(value: Any?): List<JSONObject>? {
        val array = value as? JSONArray ?: return null
        return (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }
    }

    @JvmStatic
    fun objectList(value: Any?): List<JSONObject>? = asJsonList(value)

    /** The strings of an array (other entries skipped), or null when [value] is no array. */
    @JvmStatic
    fun stringList(value: Any?): List<String>? {
        val array = value as? JSONArray ?: return null
        return (0 until array.length()).mapNotNull { array.opt(it) as? String }
    }

    @JvmStatic
    fun networkList(value: Any?): List<String>? = stringList(value)

    /** A non-empty string, or null. */
    @JvmStatic
    fun stringOrNull(value: Any?): String? = (value as? String)?.takeIf { it.isNotEmpty() }

    /** How many of [items] [test] holds for; [test] runs on every item. */
    @JvmStatic
    fun countMatches(items: List<JSONObject>, test: (JSONObject) -> Boolean): Int {
        var count = 0
        for (item in items) if (test(item)) count++
        return count
    }

    /**
     * Removes [field] from the object at [path] (".a.b[2]" form, relative to [root]). True when
     * the field was there.
     */
    @JvmStatic
    fun hasField(root: JSONObject, field: String, path: String): Boolean {
        var node: Any? = root
        Regex("\\.([^.\\[]+)|\\[(\\d+)]").findAll(path).forEach { step ->
            node = if (step.groupValues[1].isNotEmpty()) {
                (node as? JSONObject)?.opt(step.groupValues[1])
            } else {
                (node as? JSONArray)?.opt(step.groupValues[2].toInt())
            }
        }
        val target = node as? JSONObject ?: return false
        if (!target.has(field)) return false
        target.remove(field)
        return true
    }

    /** Removes [field] wherever it occurs under [node] and returns the places it was found. */
    @JvmStatic
    fun findFieldPaths(node: Any?, field: String, path: String): List<String> {
        val found = ArrayList<String>()
        when (node) {
            is JSONObject -> {
                if (node.has(field)) {
                    node.remove(field)
                    found.add("$path.$field")
                }
                for (key in node.keys().asSequence().toList()) {
                    found.addAll(findFieldPaths(node.opt(key), field, "$path.$key"))
                }
            }
            is JSONArray -> for (i in 0 until node.length()) {
                found.addAll(findFieldPaths(node.opt(i), field, "$path[$i]"))
            }
        }
        return found
    }

    /** The mask list of an outbound's streamSettings.finalmask.tcp, or null. */
    private fun tcpMasks(out: JSONObject): JSONArray? =
        ((out.opt("streamSettings") as? JSONObject)?.opt("finalmask") as? JSONObject)?.opt("tcp") as? JSONArray

    private fun isFragment(mask: Any?): Boolean =
        ((mask as? JSONObject)?.opt("type") as? String)?.lowercase(Locale.ROOT) == "fragment"

    /**
     * Drops the fragment masks of [out] at one of three stages, each wider than the one before:
     * 1 outbounds chained through a dialer proxy, 2 outbounds not on plain TCP, 3 every outbound.
     * True when a mask was dropped.
     */
    @JvmStatic
    fun dropFragmentMask(out: JSONObject, stage: Int): Boolean {
        val masks = tcpMasks(out) ?: return false
        val stream = out.opt("streamSettings") as JSONObject
        val applies = when (stage) {
            1 -> (stream.opt("sockopt") as? JSONObject)?.opt("dialerProxy") is String
            2 -> (stream.opt("network") as? String)?.lowercase(Locale.ROOT) !in setOf(null, "tcp", "raw")
            else -> true
        }
        if (!applies) return false
        val kept = JSONArray()
        for (i in 0 until masks.length()) if (!isFragment(masks.opt(i))) kept.put(masks.opt(i))
        if (kept.length() == masks.length()) return false
        (stream.opt("finalmask") as JSONObject).put("tcp", kept)
        return true
    }

    /** Keeps only the first fragment mask of [out]. True when one was dropped. */
    @JvmStatic
    fun keepFirstFragmentMask(out: JSONObject): Boolean {
        val masks = tcpMasks(out) ?: return false
        val kept = JSONArray()
        var seen = false
        for (i in 0 until masks.length()) {
            val mask = masks.opt(i)
            if (isFragment(mask)) {
                if (seen) continue
                seen = true
            }
            kept.put(mask)
        }
        if (kept.length() == masks.length()) return false
        ((out.opt("streamSettings") as JSONObject).opt("finalmask") as JSONObject).put("tcp", kept)
        return true
    }

    /** Whether a balancer's selector (tag prefixes) picks the outbound tagged [tag]. */
    @JvmStatic
    fun hasOutboundTag(balancer: JSONObject, tag: String): Boolean =
        stringList(balancer.opt("selector")).orEmpty().any { it.isNotEmpty() && tag.startsWith(it) }

    /** An IPv4 or IPv6 literal (brackets and a zone allowed). */
    @JvmStatic
    fun isIpAddress(value: String): Boolean {
        val v = value.removePrefix("[").removeSuffix("]").substringBefore('%')
        if (v.contains(':')) return v.count { it == ':' } >= 2 && v.all { it.isLetterOrDigit() && it.lowercaseChar() in "0123456789abcdef" || it == ':' || it == '.' }
        val parts = v.split('.')
        return parts.size == 4 && parts.all { p -> p.length in 1..3 && p.all(Char::isDigit) && p.toInt() <= 255 }
    }

    @JvmStatic
    fun isIpLiteral(value: String): Boolean = isIpAddress(value)

    /** The server addresses an outbound names in its settings. */
    private fun serverEntries(out: JSONObject): List<JSONObject> {
        val settings = out.opt("settings") as? JSONObject ?: return emptyList()
        return listOf("vnext", "servers", "peers").flatMap { asJsonList(settings.opt(it)).orEmpty() } + settings
    }

    private fun hostOf(entry: JSONObject): String? =
        stringOrNull(entry.opt("address"))
            ?: stringOrNull(entry.opt("endpoint"))?.let { it.removePrefix("[").substringBeforeLast(':').removeSuffix("]") }

    /** The server names (not IP literals) of the outbounds, each once, in config order. */
    @JvmStatic
    fun outboundHosts(config: JSONObject): List<String> {
        val hosts = LinkedHashSet<String>()
        for (out in asJsonList(config.opt("outbounds")).orEmpty()) {
            for (entry in serverEntries(out)) {
                val host = hostOf(entry) ?: continue
                if (!isIpAddress(host)) hosts.add(host)
            }
        }
        return hosts.toList()
    }

    /** The outbounds' server names in lower case. */
    @JvmStatic
    fun serverAddresses(config: JSONObject): Set<String> =
        outboundHosts(config).mapTo(LinkedHashSet()) { it.lowercase(Locale.ROOT) }

    /**
     * Narrows the dns.hosts addresses of each server whose outbound asks for one address family
     * (sockopt.domainStrategy UseIPv4/ForceIPv4 or UseIPv6/ForceIPv6) to that family, where the
     * other family is there too. Returns how many names changed.
     */
    @JvmStatic
    fun chooseAddressFamilies(config: JSONObject): Int {
        val hosts = (config.opt("dns") as? JSONObject)?.opt("hosts") as? JSONObject ?: return 0
        var switched = 0
        for (out in asJsonList(config.opt("outbounds")).orEmpty()) {
            val strategy = (((out.opt("streamSettings") as? JSONObject)?.opt("sockopt") as? JSONObject)
                ?.opt("domainStrategy") as? String)?.lowercase(Locale.ROOT) ?: continue
            val wantV6 = when {
                strategy.endsWith("ipv4") -> false
                strategy.endsWith("ipv6") -> true
                else -> continue
            }
            for (entry in serverEntries(out)) {
                val host = hostOf(entry) ?: continue
                val addresses = stringList(hosts.opt(host)) ?: continue
                val chosen = addresses.filter { it.contains(':') == wantV6 }
                if (chosen.isNotEmpty() && chosen.size < addresses.size) {
                    hosts.put(host, JSONArray(chosen))
                    switched++
                }
            }
        }
        return switched
    }

    /** Spells each outbound's protocol in lower case, as the core names its handlers. */
    @JvmStatic
    fun normalize(config: JSONObject): Int {
        var changed = 0
        for (out in asJsonList(config.opt("outbounds")).orEmpty()) {
            val protocol = out.opt("protocol") as? String ?: continue
            val lower = protocol.trim().lowercase(Locale.ROOT)
            if (lower != protocol) {
                out.put("protocol", lower)
                changed++
            }
        }
        return changed
    }

    /**
     * Prepares a copy of [config] for the Rust core: the copy, the adaptations made and what the
     * core cannot run (no outbounds, an outbound without a protocol).
     */
    @JvmStatic
    fun adaptForNewCore(config: JSONObject): Triple<JSONObject, MutableList<String>, List<Rejection>> {
        val copy = deepCopy(config) as JSONObject
        val adaptations = ArrayList<String>()
        val rejected = ArrayList<Rejection>()
        val spelled = normalize(copy)
        if (spelled > 0) adaptations.add("outbound protocol spelled in lower case on $spelled outbound(s)")
        val outbounds = copy.opt("outbounds") as? JSONArray
        if (outbounds == null || outbounds.length() == 0) {
            rejected.add(Rejection("$.outbounds", "the Rust core needs at least one outbound"))
        } else {
            for (i in 0 until outbounds.length()) {
                val out = outbounds.opt(i) as? JSONObject
                if (stringOrNull(out?.opt("protocol")) == null) {
                    rejected.add(Rejection("$.outbounds[$i]", "an outbound without a protocol is not supported by the Rust core"))
                }
            }
        }
        return Triple(copy, adaptations, rejected)
    }

    @JvmStatic
    fun validate(config: JSONObject): Triple<JSONObject, MutableList<String>, List<Rejection>> = adaptForNewCore(config)

    @JvmStatic
    @Throws(JSONException::class)
    fun normalizeOutboundConfig(root: JSONObject): ArrayList<String> {
        val changes = ArrayList<String>()
        (root.opt("routing") as? JSONObject)?.let { routing ->
            (routing.opt("domainStrategy") as? String)?.let { oldStrategy ->
                val normalizedStrategy = when (oldStrategy.lowercase()) {
                    "ipondemand", "ip-on-demand", "ip_on_demand" -> "IPOnDemand"
                    "always-ip", "always_ip", "alwaysip" -> oldStrategy
                    else -> oldStrategy
                }
                if (normalizedStrategy != oldStrategy) {
                    routing.put("domainStrategy", normalizedStrategy)
                    changes.add("routing domainStrategy read as $normalizedStrategy")
                }
            }
        }
        val outbounds = root.opt("outbounds") as? JSONArray ?: return changes
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.opt(index) as? JSONObject ?: continue
            val path = "$.outbounds[$index]"
            when ((outbound.opt("protocol") as? String)?.lowercase()) {
                "http", "socks" -> {
                    val servers = (outbound.opt("settings") as? JSONObject)?.opt("servers") as? JSONArray
                    if (servers != null) {
                        var removedFields = 0
                        var removedUsers = 0
                        for (serverIndex in 0 until servers.length()) {
                            val server = servers.opt(serverIndex) as? JSONObject ?: continue
                            listOf("method", "", "password", "level").forEach { field ->
                                if (server.has(field)) {
                                    server.remove(field)
                                    removedFields++
                                }
                            }
                            val users = server.opt("users") as? JSONArray ?: continue
                            val kept = JSONArray()
                            for (userIndex in 0 until users.length()) {
                                val entry = users.opt(userIndex)
                                if (entry !is JSONObject) {
                                    kept.put(entry)
                                    continue
                                }
                                val user = entry
                                if (user.has("level")) {
                                    user.remove("level")
                                    removedFields++
                                }
                                val username = user.opt("user") as? String
                                val password = user.opt("pass") as? String
                                val onlyCredentialKeys = user.keys().asSequence().all { key -> key == "user" || key == "pass" }
                                if (username.isNullOrEmpty() && password.isNullOrEmpty() && onlyCredentialKeys) {
                                    removedUsers++
                                } else {
                                    kept.put(user)
                                }
                            }
                            if (kept.length() == 0) {
                                server.remove("users")
                            } else {
                                server.put("users", kept)
                            }
                        }
                        if (removedFields > 0) {
                            changes.add("removed $removedFields unused SOCKS/HTTP server field(s) on $path")
                        }
                        if (removedUsers > 0) {
                            changes.add("SOCKS/HTTP user without credentials read as no authentication on $path")
                        }
                    }
                }
                "dns" -> {
                    val rules = (outbound.opt("settings") as? JSONObject)?.opt("rules") as? JSONArray
                    if (rules != null) {
                        var spelled = 0
                        for (ruleIndex in 0 until rules.length()) {
                            val rule = rules.opt(ruleIndex) as? JSONObject ?: continue
                            if (rule.has("qtype") && !rule.has("qType")) {
                                rule.put("qType", rule.opt("qtype"))
                                rule.remove("qtype")
                                spelled++
                            }
                        }
                        if (spelled > 0) {
                            changes.add("DNS rule qType spelled for the new core on $path")
                        }
                    }
                }
            }
        }
        return changes
    }
}
