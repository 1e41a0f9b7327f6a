/*
 * Starts a native core on a JSON profile and, whenever the core refuses it with a
 * RustXrayCoreException, reads the refusal message and makes one repair to a deep copy before
 * trying again with a fresh core. openProfile drives the loop and chooses the repair. It first
 * handles a field named with its path, then a field named alone. Failing those, it tries the
 * outbound repairs in the order healDns or chainNote, then dropBalancerMember. These helpers edit
 * the copied profile and its outbound list in place and return a note, or null when nothing
 * changed; the notes are returned with the running core.
 */
package app.json

import app.dodo.dalnetro.core.RustXrayCoreException
import app.dodo.dalnetro.core.RustXrayNative
import org.json.JSONArray
import org.json.JSONObject
import java.util.TreeSet

/**
 * Opens a profile with the native core, repairing what the core refuses.
 */
object XrayProfileOpener {

    /**
     * Starts a core on [config]. Each time the core refuses the profile, one
     * repair is made to a copy of it and a new core is tried, up to 24 times.
     *
     * @param config the profile
     * @param attempt called with each new core before the profile is loaded into it
     * @return an [OpenedProfile] pairing the running core with the profile it
     *   accepted and one note per repair
     * @throws IllegalStateException when no repair fits the core's message
     */
    fun openProfile(
        config: JSONObject,
        attempt: (XrayCore) -> Any?,
    ): OpenedProfile {
        // Holds the profile the next core gets; it is replaced by the repaired copy after each
        // refusal, so repairs build on one another across rounds.
        var working = config
        val notes = ArrayList<String>()

        // At most 24 rounds; a round ends by returning the accepted profile, by throwing, or by
        // one repair that feeds the next round.
        repeat(24) {
            // Checked on every round before a core is created; when the native library recorded a
            // load error, the open fails at once with status 255 and no repair is tried.
            RustXrayNative.loadError?.let { err ->
                throw RustXrayCoreException(255, "core library unavailable: $err")
            }
            // A fresh core per round; a refused core is closed in both catch branches below, so a
            // failed round leaves no core open.
            val core = XrayCore(RustXrayNative.nativeCreate())
            val refused = try {
                // attempt sees the core before any profile is loaded; a RustXrayCoreException
                // thrown here is handled like a refusal of the profile.
                attempt(core)
                val configString = working.toString()
                core.loadConfig(configString)
                // This return leaves openProfile itself, since repeat inlines its lambda; notes
                // holds one entry per repair made in earlier rounds.
                return OpenedProfile(core, working, notes)
            } catch (e: RustXrayCoreException) {
                core.close()
                // The exception becomes the value of the try expression, so refused holds the
                // core's refusal for the repair below.
                e
            } catch (e: Throwable) {
                core.close()
                // Any other failure ends the open after closing the core, without a repair
                // attempt.
                throw e
            }

            // A refusal without message text falls back to its status, which matches none of the
            // patterns below and so ends in the IllegalStateException.
            val message = refused.message ?: "status ${refused.status}"
            // every repair works on a copy of the profile
            val copy = ConfigJsonUtils.deepCopy(working) as JSONObject
            // Stays null unless some repair below succeeds; a null value at the end aborts the
            // open.
            var changed: Pair<JSONObject, String>? = null

            // 1) '$.<path>.<field>: unsupported field `<field>`' — the message
            //    names the place of the field
            val parsed = ArrayList<Pair<String, String>>()
            // A refusal may list several problems joined by "; "; each part is parsed on its own,
            // so one round can handle several fields.
            for (part in message.split("; ")) {
                val marker = part.indexOf(": unsupported field `")
                if (marker < 0) continue
                // The path runs from the last '$' before the marker up to the marker, e.g. in
                // "$.outbounds[0].mux: unsupported field `mux`" it is "$.outbounds[0].mux".
                val pathStart = part.lastIndexOf('$', marker)
                if (pathStart < 0) continue
                val path = part.substring(pathStart, marker)
                // Skips the whole ": unsupported field `" marker, 21 characters, so fieldRest
                // starts at the field name.
                val fieldStart = marker + 20 + 1
                val fieldRest = part.substring(fieldStart)
                val fieldEnd = fieldRest.indexOf('`')
                // An empty name (fieldEnd 0), a missing closing backtick (-1) or a name over 64
                // characters drops this part.
                if (fieldEnd <= 0 || fieldEnd > 64) continue
                val field = fieldRest.substring(0, fieldEnd)
                // Only a path whose last segment is the named field counts; the stored pair holds
                // the parent path, so the example gives ("$.outbounds[0]", "mux").
                if (path.endsWith(".$field")) {   // '.' then field
                    parsed.add(Pair(path.dropLast(field.length + 1), field))
                }
            }

            // Once any part carried a path, the lookup by name and the outbound repairs are not
            // tried this round, even if none of the parsed fields is found in the copy.
            if (parsed.isNotEmpty()) {
                // keep only the fields the copy reports for their place
                val present = ArrayList<Pair<String, String>>()
                for (p in parsed) {
                    val fieldName = p.second
                    val pathWithoutDollar = p.first.removePrefix("$")
                    // The parent path is passed without its leading '$', e.g. ".outbounds[0]".
                    if (ConfigJsonUtils.hasField(copy, fieldName, pathWithoutDollar)) {
                        present.add(p)
                    }
                }
                val described = present.map { "${it.first}.${it.second}" }
                // When none of the reported fields is present, changed stays null and the open
                // fails with the core's message.
                if (described.isNotEmpty()) {
                    // The note names at most the first four places, in message order.
                    val shown = described.take(4).joinToString(", ")
                    changed = Pair(copy, "removed unsupported field at $shown")
                }
            } else {
                // 2) no path — a field named alone is looked up at any depth;
                //    otherwise the outbounds are repaired
                var unsupported: String? = null
                // Without the leading ": " the marker is 19 characters long, the offset added
                // below to reach the name.
                val marker = message.indexOf("unsupported field `")
                if (marker >= 0) {
                    val rest = message.substring(marker + 19)
                    val end = rest.indexOf('`')
                    if (end >= 0) {
                        val name = rest.substring(0, end)
                        if (name.isNotEmpty() && name.length <= 64) {
                            unsupported = name
                        }
                    }
                }
                // A name found in ConfigJsonUtils.knownFields, like a message with no readable
                // name, falls through to the outbound repairs instead of a lookup by name.
                if (unsupported != null && unsupported !in ConfigJsonUtils.knownFields) {
                    // every place the field occurs, sorted by path for a stable note
                    val locate = ConfigJsonUtils.findFieldPaths(copy, unsupported, "$")
                    // The TreeSet drops duplicate paths and sorts them, so the note's first four
                    // places do not depend on traversal order.
                    val dedup = TreeSet(locate)
                    if (dedup.isNotEmpty()) {
                        val affected = dedup.take(4).joinToString(", ")
                        changed = Pair(copy, "removed unsupported field at $affected")
                    }
                } else {
                    // The outbound repairs need an outbounds entry that ConfigJsonUtils.asJsonList
                    // accepts; otherwise changed stays null.
                    val outbounds = ConfigJsonUtils.asJsonList(copy.opt("outbounds"))
                    if (outbounds != null) {
                        val outs = outbounds.toMutableList()
                        // Both phrases must appear for the DNS heal; any other message goes to the
                        // fragment-mask repairs, and when the chosen repair returns null the
                        // balancer-member drop is tried last.
                        var note = if (message.contains("cannot participate in a proxy chain") &&
                            message.contains("DNS outbounds")
                        ) {
                            healDns(copy, outs)
                        } else {
                            chainNote(message, outs)
                        }
                        if (note == null) {
                            note = dropBalancerMember(message, copy, outs)
                        }
                        if (note != null) {
                            // The list is written back as a new array because the helpers may
                            // remove entries from outs, not only edit the objects in it.
                            copy.put("outbounds", JSONArray(outs))
                            changed = Pair(copy, note)
                        }
                    }
                }
            }

            val fixed = changed ?: throw IllegalStateException("the new core refused the profile: $message")
            working = fixed.first
            notes.add(fixed.second)
        }
        throw IllegalStateException("the new core refused the profile: too many unsupported fields")
    }

    // ── the DNS heal ──────────────────────────────────────────────────

    /** DNS handlers chained through a dialer proxy answer locally instead. */
    private fun healDns(
        working: JSONObject,
        outs: MutableList<JSONObject>,
    ): String? {
        // Tags named by the handlers' sockopt.dialerProxy; only a non-empty set makes this heal
        // count as a change.
        val loopbackTags = HashSet<String>()   // dialerProxy tags of the DNS handlers
        // Resolvers of handlers without rules whose dialerProxy is not a loopback outbound; they
        // are added to dns.servers as plain strings.
        val directAddressList = ArrayList<String>()
        val fakeServers = ArrayList<Pair<JSONObject, String>>()      // each = (server, dialerProxy tag)
        // Domains of the handlers' existing hijack rules; they limit the copied servers that lead
        // dns.servers.
        val hijackDomains = ArrayList<Any?>()
        var hadHijack = false   // a hijack rule that names no domain
        var dnsHasProxiedChain = false

        // Tags of outbounds whose protocol is loopback, compared case-insensitively.
        val loopbackTagSet = outs
            .filter { (it.opt("protocol") as? String)?.lowercase() == "loopback" }
            .mapNotNull { it.opt("tag") as? String }
            .toSet()
        val allTags = outs
            .mapNotNull { it.opt("tag") as? String }
            .toSet()

        // Only dns outbounds with a string dialerProxy are touched; all others stay as they are.
        for (out in outs) {
            if ((out.opt("protocol") as? String)?.lowercase() != "dns") continue
            // only handlers with sockopt.dialerProxy
            val dialerProxy = ((out.opt("streamSettings") as? JSONObject)
                ?.opt("sockopt") as? JSONObject)
                ?.opt("dialerProxy") as? String ?: continue
            loopbackTags.add(dialerProxy)
            val dnsSettings = out.opt("settings") as? JSONObject ?: JSONObject()
            out.remove("streamSettings")
            val rules = dnsSettings.opt("rules") as? JSONArray
            if (rules != null && rules.length() != 0) {
                val newRules = JSONArray()
                var addedHijack = false
                // Non-object rules are copied unchanged; each "direct" action becomes "hijack" in
                // place.
                for (i in 0 until rules.length()) {
                    val rule = rules.opt(i) as? JSONObject
                    if (rule == null) {
                        newRules.put(rules.opt(i))
                        continue
                    }
                    when ((rule.opt("action") as? String)?.lowercase()) {
                        "direct" -> {
                            rule.put("action", "hijack")
                            addedHijack = true
                        }
                        "hijack" -> {
                            val domains = rule.opt("domain") as? JSONArray
                            // A hijack rule contributes its domain array entries or its single
                            // domain string; one with neither sets hadHijack, which later keeps
                            // the new servers out.
                            val domainString = ConfigJsonUtils.stringOrNull(rule.opt("domain"))
                            when {
                                domains != null && domains.length() > 0 -> {
                                    for (j in 0 until domains.length()) hijackDomains.add(domains.opt(j))
                                }
                                domainString != null -> hijackDomains.add(domainString)
                                else -> hadHijack = true
                            }
                        }
                    }
                    newRules.put(rule)   // null action or any other — kept
                }
                // The rebuilt settings keep only rules and userLevel, so address, port and network
                // leave the handler and are read below from the old dnsSettings.
                val rebuiltSettings = JSONObject().put("rules", newRules)
                if (dnsSettings.has("userLevel")) rebuiltSettings.put("userLevel", dnsSettings.opt("userLevel"))
                out.put("settings", rebuiltSettings)

                val resolver = ConfigJsonUtils.stringOrNull(dnsSettings.opt("address"))
                    ?: ConfigJsonUtils.stringOrNull(dnsSettings.opt("rewriteAddress"))
                // A new server is made only when a direct rule became hijack, the dialerProxy
                // names an existing non-loopback outbound, and a resolver is known from address or
                // else rewriteAddress.
                if (addedHijack && dialerProxy in allTags && dialerProxy !in loopbackTagSet && resolver != null) {
                    val net = (ConfigJsonUtils.stringOrNull(dnsSettings.opt("network"))
                        ?: ConfigJsonUtils.stringOrNull(dnsSettings.opt("rewriteNetwork")))?.lowercase()
                    // the first positive number among port and rewritePort
                    val port = listOf(dnsSettings.opt("port"), dnsSettings.opt("rewritePort"))
                        .mapNotNull { (it as? Number)?.toInt()?.takeIf { n -> n > 0 } }
                        .firstOrNull() ?: 53
                    val server = JSONObject().put("address", if (net == "tcp") "tcp://$resolver" else resolver)
                        .put("tag", "dodo-dns-via-$dialerProxy")
                    if (port != 53) server.put("port", port)
                    // dedupe on the full descriptor
                    if (fakeServers.none { it.first.toString() == server.toString() }) {
                        fakeServers.add(Pair(server, dialerProxy))
                    }
                }
                // Set for every chained handler with rules, whether or not a server was made; it
                // only selects the note.
                dnsHasProxiedChain = true
            } else {
                // no rules — the handler answers everything locally
                val resolver = ConfigJsonUtils.stringOrNull(dnsSettings.opt("address"))
                // Skipped when dialerProxy names a loopback outbound, no address is given, or the
                // address is already listed.
                if (dialerProxy !in loopbackTagSet && resolver != null && resolver !in directAddressList) {
                    directAddressList.add(resolver)
                }
                out.put("settings", JSONObject().put("rules",
                    JSONArray().put(JSONObject().put("action", "hijack"))))
            }
        }

        // No handler was chained, so nothing was modified and the caller moves on to the
        // balancer-member drop.
        if (loopbackTags.isEmpty()) return null

        // the dns section
        var guardFake = false
        (working.opt("dns") as? JSONObject)?.let { dns ->
            val oldServers = dns.opt("servers") as? JSONArray ?: JSONArray()
            val rebuilt = JSONArray()

            // New servers are used only when every hijack rule named domains; guardFake records
            // that they were added.
            if (fakeServers.isNotEmpty() && !hadHijack) {
                if (hijackDomains.isNotEmpty()) {
                    for (i in 0 until oldServers.length()) {
                        val old = oldServers.opt(i)
                        val host = ConfigJsonUtils.stringOrNull(old)
                            ?: ConfigJsonUtils.stringOrNull((old as? JSONObject)?.opt("address"))
                        // Entries named fakedns or localhost, and objects that already carry
                        // domains, are not copied; each copy loses its tag and gets hijackDomains
                        // with skipFallback set.
                        if (host != null && host.lowercase() !in setOf("fakedns", "localhost")) {
                            val base: JSONObject
                            if (old is JSONObject) {
                                if (old.has("domains")) continue
                                base = JSONObject(old.toString())
                                base.remove("tag")
                            } else {
                                base = JSONObject().put("address", host)
                            }
                            base.put("domains", JSONArray(hijackDomains)).put("skipFallback", true)
                            rebuilt.put(base)
                        }
                    }
                }
                for (pair in fakeServers) rebuilt.put(pair.first)
                guardFake = true
            }
            for (s in directAddressList) rebuilt.put(s)

            // With nothing new to add, the servers are left untouched; otherwise the old servers
            // follow the new ones in their old order.
            if (rebuilt.length() > 0) {
                for (i in 0 until oldServers.length()) {
                    val old = oldServers.opt(i)
                    val host = ConfigJsonUtils.stringOrNull(old)
                        ?: ConfigJsonUtils.stringOrNull((old as? JSONObject)?.opt("address"))
                    // When new servers were added, each old server other than fakedns or localhost
                    // goes in as a copy with skipFallback true, a plain string becoming an object
                    // with that address; entries without a readable host are kept as they are.
                    if (guardFake && host != null && host.lowercase() !in setOf("fakedns", "localhost")) {
                        when (old) {
                            is JSONObject -> rebuilt.put(JSONObject(old.toString()).put("skipFallback", true))
                            else -> rebuilt.put(JSONObject().put("address", host).put("skipFallback", true))
                        }
                    } else {
                        rebuilt.put(old)
                    }
                }
                dns.put("servers", rebuilt)
            }
        }

        // the routing section — queries of each new server go to its proxy
        if (guardFake) {
            // A routing section is created when the copy lacks one, so the new rules have a place.
            val routing = working.opt("routing") as? JSONObject ?: JSONObject().also { working.put("routing", it) }
            val oldRules = routing.opt("rules") as? JSONArray ?: JSONArray()
            val rebuiltRules = JSONArray()
            val alreadyRouted = HashSet<String>()
            // Each new server gets one rule, placed ahead of all old rules, sending traffic with
            // that server's tag as inboundTag to its dialerProxy outbound; alreadyRouted keeps one
            // rule per tag.
            for ((source, tag) in fakeServers) {
                val clientTag = source.optString("tag")
                if (alreadyRouted.add(clientTag)) {
                    rebuiltRules.put(JSONObject()
                        .put("inboundTag", JSONArray().put(clientTag))
                        .put("outboundTag", tag))
                }
            }
            for (i in 0 until oldRules.length()) rebuiltRules.put(oldRules.opt(i))   // old order preserved
            routing.put("rules", rebuiltRules)
        }

        // the loopback outbounds the handlers were chained through
        outs.removeAll { out ->
            (out.opt("protocol") as? String)?.lowercase() == "loopback" &&
                (out.opt("tag") as? String) in loopbackTags
        }
        // Loopback outbounds named as a dialerProxy were just removed from outs; the note is the
        // first that applies of new proxied servers, kept rules, or no listed resolvers.
        return if (guardFake) {
            "DNS handler answers locally; its rules kept, its forwarded queries reach its resolver through the proxy"
        } else if (dnsHasProxiedChain) {
            "DNS handler answers locally; its rules kept"
        } else if (directAddressList.isEmpty()) {
            "DNS handler answers locally (no loopback chain)"
        } else {
            "DNS handler answers locally; its proxied resolvers lead dns.servers"
        }
    }

    /** Fragment masks the core cannot apply or holds several of. */
    private fun chainNote(message: String, outs: MutableList<JSONObject>): String? {
        // Either phrase selects the mask-dropping stages; a message with neither is checked for
        // "only one fragment".
        if (message.contains("fragmentation requires") || message.contains("fragmentation cannot be applied")) {
            // the stages are tried in order; the note names the first that changed an outbound
            val stages = listOf<(JSONObject) -> Boolean>(
                { ConfigJsonUtils.dropFragmentMask(it, 1) },
                { ConfigJsonUtils.dropFragmentMask(it, 2) },
                { ConfigJsonUtils.dropFragmentMask(it, 3) },
            )
            // The first stage whose countMatches result is above zero returns, e.g. counts 0 then
            // 2 give "stage 2" in the note and stage 3 is not run.
            stages.forEachIndexed { index, stage ->
                val count = ConfigJsonUtils.countMatches(outs) { out -> stage(out) }
                if (count > 0) return "fragment mask DROPPED on $count outbound(s) (core cannot apply it, stage ${index + 1})"
            }
            // No stage reported a change, so the caller falls back to dropBalancerMember.
            return null
        }
        if (message.contains("only one fragment")) {
            val count = ConfigJsonUtils.countMatches(outs) { out -> ConfigJsonUtils.keepFirstFragmentMask(out) }
            if (count > 0) return "kept the first of several fragment masks on $count outbound(s)"
        }
        return null
    }

    /** Leaves out the outbound at `$.outbounds[n]` when a balancer can do without it. */
    private fun dropBalancerMember(message: String, working: JSONObject, outs: MutableList<JSONObject>): String? {
        // Takes the first "$.outbounds[n]" in the message, e.g. "$.outbounds[2].settings" gives 2;
        // no match or an unparsable number gives null.
        val index = Regex("\\\$\\.outbounds\\[(\\d+)\\]")
            .find(message)
            ?.groupValues?.get(1)?.toIntOrNull() ?: return null
        // An index out of range, or a profile with a single outbound, is never dropped.
        if (index < 0 || index >= outs.size || outs.size <= 1) return null

        // The outbound needs a non-empty tag, since all checks below go by tag.
        val tag = outs[index].opt("tag") as? String ?: return null
        if (tag.isEmpty()) return null

        // Without routing there are no rules or balancers, and the drop is then refused at the
        // affected check below.
        val routing = working.opt("routing") as? JSONObject ?: JSONObject()
        val rules: List<JSONObject> = ConfigJsonUtils.asJsonList(routing.opt("rules")) ?: emptyList()
        val balancers: List<JSONObject> = ConfigJsonUtils.asJsonList(routing.opt("balancers")) ?: emptyList()

        // no rule routes to it and no balancer falls back to it
        if (rules.any { it.opt("outboundTag") as? String == tag }) return null
        if (balancers.any { it.opt("fallbackTag") as? String == tag }) return null
        // and no other outbound is chained through it
        for (i in outs.indices) {
            if (i == index) continue   // the own stream never counts
            val o = outs[i]
            val dialerProxy = ((o.opt("streamSettings") as? JSONObject)
                ?.opt("sockopt") as? JSONObject)?.opt("dialerProxy") as? String
            // An outbound chained through this tag by sockopt.dialerProxy or proxySettings.tag
            // keeps it in place.
            if (dialerProxy == tag) return null
            val proxyTag = (o.opt("proxySettings") as? JSONObject)?.opt("tag") as? String
            if (proxyTag == tag) return null
        }

        // every balancer that selects it must keep another member
        val affected = balancers.filter { ConfigJsonUtils.hasOutboundTag(it, tag) }
        // The outbound must be a member, per ConfigJsonUtils.hasOutboundTag, of at least one
        // balancer.
        if (affected.isEmpty()) return null
        // Tags of every other outbound, the candidates that could keep each balancer working.
        val tagset = outs.mapIndexedNotNull { i, entry ->
            if (i == index) null else entry.opt("tag") as? String
        }
        for (b in affected) {
            // Each affected balancer must also select one of these tags; a balancer whose only
            // member is this outbound blocks the drop.
            val keeps = tagset.any { survivor -> ConfigJsonUtils.hasOutboundTag(b, survivor) }
            if (!keeps) return null
        }

        // the first outbound is the default one; it may go only when a rule
        // that matches on network alone covers both tcp and udp
        if (index == 0) {
            // A rule qualifies when, ignoring type, outboundTag, balancerTag and ruleTag, its only
            // key is network.
            val covered = rules.any { rule ->
                val conditions = rule.keys().asSequence().toSet() -
                    setOf("type", "outboundTag", "balancerTag", "ruleTag")
                if (conditions != setOf("network")) return@any false
                val networks = (rule.opt("network") as? String)?.let { listOf(it) }
                    ?: ConfigJsonUtils.networkList(rule.opt("network")).orEmpty()
                // Network values may be comma lists, e.g. "TCP, udp" gives {tcp, udp}, which
                // covers both.
                val names = networks.flatMap { g -> g.lowercase().split(",").map { it.trim() } }.toSet()
                "tcp" in names && "udp" in names
            }
            if (!covered) return null
        }

        // The outbound is removed from outs only; the caller writes the list back into the copy.
        outs.removeAt(index)
        return "left out balancer member $tag the core refused; the balancer uses the rest"
    }
}
