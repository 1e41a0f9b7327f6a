/*
 * Keeps a smart-routing profile as JSON in preferences and rewrites a JSON proxy config so that it
 * carries routing rules built from stored manual settings and a profile passed in by the caller.
 * importProfile cleans the input and then either stores a parsed profile or clears the stored one,
 * and loadProfile reads it back with a strict parse. buildRoutingConfig reads the flags and line
 * lists, and returns the config untouched when there is nothing to add. Otherwise it parses the
 * config, makes sure direct and block outbounds exist, puts the new rules ahead of the existing
 * ones, adds a catch-all rule and may add DNS settings before it writes the config back out.
 */
package app.routing

import encoding.JsonWriter
import app.json.JsonParser
import app.storage.FlutterPrefs
import app.storage.PrefsEditor
import app.routing.RoutingConfig.addRule as addRoutingRule
import app.routing.RoutingConfig.applyDnsRouting
import app.routing.RoutingConfig.bankDomains
import app.routing.RoutingConfig.cnDomains
import app.routing.RoutingConfig.cnRegexps
import app.routing.RoutingConfig.defaultDirectIps
import app.routing.RoutingConfig.enableSniffing
import app.routing.RoutingConfig.ensureOutbound
import app.routing.RoutingConfig.findBalancerTag
import app.routing.RoutingConfig.findProxyTag
import app.routing.RoutingConfig.findRoutingLink as extractEnvelope
import app.routing.RoutingConfig.findStrategyAlias
import app.routing.RoutingConfig.isRoutingOffLink as isOffKeyword
import app.routing.RoutingConfig.marketDomains
import app.routing.RoutingConfig.matchesBalancerRule
import app.routing.RoutingConfig.parseLines
import app.routing.RoutingConfig.parseRoutingInput as parseProfile
import app.routing.RoutingConfig.ruSuDomains
import app.routing.RoutingConfig.ruSuRegexps
import app.routing.RoutingConfig.toDomainRules as normalizeDomains
import app.routing.RoutingConfig.trimEntries as cleanList
import app.routing.UriUtil.trimWhitespace

/**
 * Holds no state of its own: every setting is read from store on each call, so a change to a
 * preference shows up in the next call.
 */
internal class SmartRouting(val store: FlutterPrefs) {

    fun loadProfile(): SmartRoutingProfile? {
        // A missing key and a value that is blank after cleaning both give null, the same result
        // as a stored profile that cannot be parsed.
        val raw = store.getString("smart_routing_provider_profile_json") ?: return null
        if (trimWhitespace(raw).isEmpty()) return null
        return try {
            // The parse is strict: the whole string must be one JSON value with only whitespace
            // around it, so trailing text reaches fail and is caught below.
            val parser = JsonParser(raw, 1)
            parser.skipWhitespace()
            val value = parser.readValue()
            parser.skipWhitespace()
            if (parser.position != raw.length) {
                parser.fail("Unexpected character")
            }
            (value as? Map<*, *>)?.let { RoutingConfig.buildProfile(it) }
        } catch (e: Exception) {
            // Every failure, whether from the parser, fail or the profile conversion, becomes
            // null, so a caller cannot tell a corrupt profile from an absent one.
            null
        }
    }

    /**
     * Uses the extracted envelope when there is one, otherwise the cleaned raw input. It returns
     * true only when it stored a profile or cleared the stored one.
     */
    fun importProfile(input: String): Boolean {
        val extracted = extractEnvelope(input)
        val text = trimWhitespace(extracted ?: trimWhitespace(input))
        if (text.isNotEmpty()) {
            // The off keyword clears the stored profile instead of parsing one.
            val off = isOffKeyword(text)
            val profile = if (off) null else parseProfile(text)
            // For the off keyword the builder stays empty, so an empty string is stored in place
            // of the profile JSON.
            if (off || profile != null) {
                store.applyConfig { val editor = this
                    val json = StringBuilder()
                    if (profile != null) JsonWriter.write(json, profile.toMap())
                    editor.putString("smart_routing_provider_profile_json", json.toString())
                }
                return true
            }
        }
        // Blank input, or text that is not the off keyword and does not parse, leaves the store
        // untouched.
        return false
    }

    /**
     * When enable is false no balancer is looked up, so proxy rules always go to the proxy
     * outbound tag.
     */
    fun buildRoutingConfig(
        configJson: String,
        enable: Boolean,
        runtimeProfile: SmartRoutingProfile?,
    ): String {
        val ruDirect = isRussiaDirect()
        // Defaults when a key is unset: CN direct is off, global proxy is on and each manual list
        // is empty.
        val cnDirect = store.getBool("smart_routing_cn_direct") ?: false
        val globalProxyValue = store.getBool("smart_routing_manual_global_proxy") ?: true
        val manualDirectSites = store.getString("smart_routing_manual_direct_sites") ?: ""
        val manualDirectIp = store.getString("smart_routing_manual_direct_ip") ?: ""
        val manualProxySites = store.getString("smart_routing_manual_proxy_sites") ?: ""
        val manualProxyIp = store.getString("smart_routing_manual_proxy_ip") ?: ""
        val manualBlockSites = store.getString("smart_routing_manual_block_sites") ?: ""
        val manualBlockIp = store.getString("smart_routing_manual_block_ip") ?: ""

        val directSites = parseLines(manualDirectSites)
        val directIp = parseLines(manualDirectIp)
        val proxySites = parseLines(manualProxySites)
        val proxyIp = parseLines(manualProxyIp)
        val blockSites = parseLines(manualBlockSites)
        val blockIp = parseLines(manualBlockIp)

        // The stored provider state is read, but only the profile passed in is applied.
        store.getBool("smart_routing_provider_enabled")
        loadProfile()
        val runtime = runtimeProfile

        var globalProxy = globalProxyValue
        // A runtime profile overrides the stored global proxy setting.
        if (runtime != null) {
            globalProxy = runtime.globalProxy
        }

        val noCustomRules = directSites.isEmpty() &&
                directIp.isEmpty() &&
                proxySites.isEmpty() &&
                proxyIp.isEmpty() &&
                blockSites.isEmpty() &&
                blockIp.isEmpty()

        val hasRuntimeRules = runtime != null &&
                (
                        runtime.directSites.isNotEmpty() ||
                                runtime.directIp.isNotEmpty() ||
                                runtime.proxySites.isNotEmpty() ||
                                runtime.proxyIp.isNotEmpty() ||
                                runtime.blockSites.isNotEmpty() ||
                                runtime.blockIp.isNotEmpty()
                        )

        val hasRuntimeProviderOptions = runtime?.providerOptions?.isNotEmpty() ?: false

        // When nothing would be added, the config is returned verbatim without being parsed. For
        // example, RU and CN direct off, global proxy on, no manual rules and a null runtime
        // profile all lead to configJson unchanged.
        val shouldInject = ruDirect ||
                cnDirect ||
                !globalProxy ||
                !noCustomRules ||
                hasRuntimeRules ||
                hasRuntimeProviderOptions

        val effectiveProfile = runtime
        if (!shouldInject) return configJson

        return try {
            val parser = JsonParser(configJson, 1)
            parser.skipWhitespace()
            val rawRoot = parser.readValue()
            parser.skipWhitespace()
            if (parser.position != configJson.length) {
                parser.fail("Unexpected character")
            }
            // A valid JSON root that is not an object is passed through unchanged.
            if (rawRoot !is Map<*, *>) return configJson

            @Suppress("UNCHECKED_CAST")
            val root = LinkedHashMap<String, Any?>(rawRoot as Map<String, Any?>)

            enableSniffing(root)
            // The tags returned here are what the direct and block rules below point at.
            val directTagWanted = ensureOutbound(root, "direct", "freedom")
            val blockTagWanted = ensureOutbound(root, "block", "blackhole")
            val selectorTag = findProxyTag(root)
            val balancerTag = if (enable) findBalancerTag(root) else null

            @Suppress("UNCHECKED_CAST")
            val routing = root["routing"] as? MutableMap<String, Any?> ?: LinkedHashMap()
            val runtimeDomainStrategy = effectiveProfile?.domainStrategy
            // Tries an alias for the runtime strategy, then an alias for IPIfNonMatch, then the
            // literal IPIfNonMatch.
            val resolvedDomainStrategy = findStrategyAlias(runtimeDomainStrategy)
                ?: findStrategyAlias("IPIfNonMatch")
                ?: "IPIfNonMatch"
            routing["domainStrategy"] = resolvedDomainStrategy

            val existingRules = (routing["rules"] as? List<*>)?.toList() ?: emptyList()
            // Keeps every existing rule unless a balancer was found and the rule is a map that
            // matches it, so non-map entries always survive.
            val filteredRules = existingRules.filter {
                balancerTag == null || it !is Map<*, *> || !matchesBalancerRule(balancerTag, it)
            }

            val newRules = mutableListOf<Any?>()
            // Built-in direct sites are collected in a fixed order: RU domains and regexps, then
            // CN domains and regexps, then bank and market domains, the last two only when RU
            // direct is on.
            val ruDirectSites = mutableListOf<String>()
            if (ruDirect) ruDirectSites += ruSuDomains
            if (ruDirect) ruDirectSites += ruSuRegexps
            if (cnDirect) ruDirectSites += cnDomains
            if (cnDirect) ruDirectSites += cnRegexps
            if (ruDirect) ruDirectSites += bankDomains
            if (ruDirect) ruDirectSites += marketDomains

            val directSuf = mutableListOf<String>()
            directSuf += normalizeDomains(directSites)
            directSuf += normalizeDomains(runtime?.directSites ?: emptyList())

            val directIpList = mutableListOf<String>()
            directIpList += cleanList(directIp)
            directIpList += cleanList(runtime?.directIp ?: emptyList())

            // Built-in sites come before user sites, and default direct IPs come before user IPs.
            val finalDirectSrc = ruDirectSites + directSuf
            val finalDirectIp = defaultDirectIps + directIpList

            val proxySuf = mutableListOf<String>()
            proxySuf += normalizeDomains(proxySites)
            proxySuf += normalizeDomains(runtime?.proxySites ?: emptyList())

            val proxyIpList = mutableListOf<String>()
            proxyIpList += cleanList(proxyIp)
            proxyIpList += cleanList(runtime?.proxyIp ?: emptyList())

            val blockSuf = mutableListOf<String>()
            blockSuf += normalizeDomains(blockSites)
            blockSuf += normalizeDomains(runtime?.blockSites ?: emptyList())

            val blockIpList = mutableListOf<String>()
            blockIpList += cleanList(blockIp)
            blockIpList += cleanList(runtime?.blockIp ?: emptyList())

            // Proxy rules go to the balancer when there is one, else to the proxy outbound.
            val proxyOutboundTag = if (balancerTag == null) selectorTag else null
            // A custom order is split on '-', and unknown parts are skipped. For example,
            // "direct-proxy" gives user direct, then proxy, with no block rule. The built-in sites
            // and default IPs are then added as a separate trailing direct rule, whereas the
            // default order merges them into one direct rule.
            val order = runtime?.routeOrder ?: "block-proxy-direct"
            if (order == "block-proxy-direct") {
                addRoutingRule(newRules, blockSuf, blockIpList, blockTagWanted, null)
                addRoutingRule(newRules, proxySuf, proxyIpList, proxyOutboundTag, balancerTag)
                addRoutingRule(newRules, finalDirectSrc, finalDirectIp, directTagWanted, null)
            } else {
                for (part in order.split('-')) {
                    when (part) {
                        "block" -> addRoutingRule(newRules, blockSuf, blockIpList, blockTagWanted, null)
                        "proxy" -> addRoutingRule(newRules, proxySuf, proxyIpList, proxyOutboundTag, balancerTag)
                        "direct" -> addRoutingRule(newRules, directSuf, directIpList, directTagWanted, null)
                    }
                }
                addRoutingRule(newRules, ruDirectSites, defaultDirectIps, directTagWanted, null)
            }

            // Existing rules follow the injected ones, so the injected rules are evaluated first.
            newRules.addAll(filteredRules)

            // Catch-all rule: with global proxy on, all TCP and UDP goes to the balancer if there
            // is one, and no rule is added without a balancer. With global proxy off, all
            // remaining traffic goes direct.
            if (globalProxy && balancerTag != null) {
                newRules.add(
                    mapOf(
                        "type" to "field",
                        "network" to "tcp,udp",
                        "balancerTag" to balancerTag,
                    )
                )
            } else if (!globalProxy) {
                newRules.add(
                    mapOf(
                        "type" to "field",
                        "network" to "tcp,udp",
                        "outboundTag" to directTagWanted,
                    )
                )
            }

            routing["rules"] = newRules
            // Needed because routing may be a new map when the config had none.
            root["routing"] = routing

            // DNS settings are only derived when a runtime profile was given.
            val smartDnsSettings = effectiveProfile?.let { DnsConfigs.buildConfig(LinkedHashMap<String, Any?>(it.toMap())) }

            val existingDns = root["dns"]
            val hasRealDnsHosts = existingDns is Map<*, *> && existingDns.isNotEmpty()
            // They are applied when enable is false, or when the config has no non-empty dns
            // object. For example, enable true with a populated dns section leaves DNS alone.
            if (smartDnsSettings != null && (!enable || !hasRealDnsHosts)) {
                applyDnsRouting(root, smartDnsSettings, selectorTag, balancerTag, finalDirectSrc, proxySuf)
            }
            val builder = StringBuilder()
            JsonWriter.write(builder, root)
            builder.toString()
        } catch (e: SmartRoutingException) {
            // SmartRoutingException reaches the caller, while any other error returns the original
            // config.
            throw e
        } catch (e: Exception) {
            configJson
        }
    }

    /**
     * An explicit everything-direct value wins whether it is true or false. Otherwise any one of
     * the three other flags being true is enough.
     */
    fun isRussiaDirect(): Boolean {
        store.getBool("smart_routing_ru_everything_direct")?.let { return it }
        if (store.getBool("smart_routing_ru_direct") == true) return true
        if (store.getBool("smart_routing_ru_apps_direct") == true) return true
        return store.getBool("smart_routing_ru_market_direct") == true
    }

    /**
     * The value is cleaned before it is stored, and the write goes through a PrefsEditor wrapping
     * a raw editor that is then applied.
     */
    fun putSetting(key: String, value: String) {
        val editor = store.prefs.edit()
        val prefsEditor = PrefsEditor(editor)
        prefsEditor.putString(key, trimWhitespace(value))
        editor.apply()
    }
}
