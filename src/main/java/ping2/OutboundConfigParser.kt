/*
 * Validates an Xray JSON config and reduces it to one TCP proxy endpoint, returning a CoreSession
 * with the host and port, or INVALID or UNSUPPORTED. parseCached is the only entry point: it
 * bounds the input size, serves repeated texts from a size-bounded LRU cache, and turns any
 * exception from parseConfig into INVALID. parseConfig first normalizes and parses the text. It
 * then checks the top-level keys, the DNS block, the outbounds, the proxy's endpoint and stream
 * settings, and finally every routing rule. Each check either passes or returns early. The private
 * extension helpers do the recursive key search, the emptiness test and the string-list coercion
 * that these checks share.
 */
package ping2

import app.json.JsonParser
import app.subscription.DecodeException
import app.subscription.SubscriptionProfiles
import app.subscription.XrayConfigConverter

// Strict parser for Xray JSON configs that describe exactly one proxy outbound
// with a plain TCP endpoint. Results are cached per config text.
public object OutboundConfigParser {
  /**
   * Transports accepted in the final step; any transport outside this set and the kcp/mkcp/quic
   * group ends as INVALID.
   */
  private val TCP_TRANSPORTS = HashSet<String>().apply {
    this += "tcp"
    this += "raw"
    this += "ws"
    this += "websocket"
    this += "grpc"
    this += "httpupgrade"
    this += "xhttp"
    this += "splithttp"
  }

  /**
   * An outbound whose lowercased protocol is in this set counts as the proxy, and exactly one such
   * outbound is allowed.
   */
  private val PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http")

  // Keys that are rejected anywhere in the config.
  private val BLOCKED_KEYS = setOf(
    "dialerProxy",
    "proxySettings",
    "fragment",
    "noises",
    "downloadSettings",
    "finalmask",
    "finalMask",
    "balancerTag",
    "fallbackTag",
  )

  private val PRIVATE_IP_RANGES = setOf(
    "geoip:private",
    "10.0.0.0/8",
    "172.16.0.0/12",
    "192.168.0.0/16",
    "127.0.0.0/8",
    "127.0.0.1",
    "127.0.0.1/32",
    "169.254.0.0/16",
    "fc00::/7",
    "fe80::/10",
    "::1",
    "::1/128",
  )

  private val SITE_NAME_PATTERN = Regex("^[a-z0-9][a-z0-9_-]*(?:@[a-z0-9][a-z0-9_-]*)?$")
  /**
   * Labels of 1 to 63 characters that neither start nor end with a hyphen, joined by dots, with an
   * optional trailing dot.
   */
  private val DOMAIN_PATTERN =
    Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*\\.?$")

  /**
   * Insertion order doubles as recency order, because a hit is removed and reinserted, so the
   * first key is always the least recently used.
   */
  private val cache = LinkedHashMap<String, CoreSession>()
  /**
   * Running total of the lengths of all cached config strings, kept in step with every insert and
   * eviction.
   */
  private var cacheSize = 0

  private fun parseConfig(config: String): CoreSession {
    if (!XrayConfigConverter.isConvertibleConfig(config)) return CoreSession.INVALID

    // All later checks run on the normalized profile text, not on the caller's original string.
    val normalized = SubscriptionProfiles.buildFullProfileConfig(config)
    val parser = JsonParser(normalized, 2)
    parser.skipWhitespace()
    val value = parser.readValue(0)
    parser.skipWhitespace()
    // Anything after the top-level value is rejected.
    if (parser.position != normalized.length) JsonParser.failTrailingInput()
    // A root that is not a JSON object makes this cast throw, which parseCached turns into
    // INVALID.
    val root = value as Map<*, *>
    val topKeys = setOf(
      "remarks",
      "remark",
      "name",
      "title",
      "ps",
      "log",
      "dns",
      "policy",
      "stats",
      "inbounds",
      "outbounds",
      "routing",
    )
    if (root.any { it.key !in topKeys }) return CoreSession.INVALID
    if (root.hasBlockedKey()) return CoreSession.INVALID
    (root["dns"] as? Map<*, *>)?.let { dns ->
      // DNS may only list plain server strings, without hosts or a tag.
      if (dns["hosts"].isNonEmpty() || dns["tag"].isNonEmpty()) return CoreSession.INVALID
      // A servers list containing any non-string, such as an object server entry, is rejected; a
      // missing or non-list servers value passes.
      if ((dns["servers"] as? List<*>)?.all { it is String } == false) return CoreSession.INVALID
    }

    // A missing or non-list outbounds value throws here and so yields INVALID.
    val outbounds = root["outbounds"] as List<*>
    val uncontrolled = ArrayList<Map<*, *>>()
    val outboundProtocols = HashMap<String, String>()
    outbounds.forEach { item ->
      val outbound = item as Map<*, *>
      val protocol = (outbound["protocol"] as String).lowercase()
      if (protocol in PROTOCOLS) {
        uncontrolled += outbound
      } else if (protocol == "freedom" || protocol == "blackhole") {
        // Freedom and blackhole outbounds may only carry a tag and minimal settings.
        val settings = outbound["settings"]
        // freedom may only set domainStrategy and userLevel, while blackhole settings are checked
        // against the set built from "response".
        val allowed =
          when (protocol) {
            "freedom" -> setOf("domainStrategy", "userLevel")
            else -> setOf("response")
          }
        outbound.any { it.key !in setOf("tag", "protocol", "settings") }
          .takeIf { it }
          ?.let { return CoreSession.INVALID }
        if (settings is Map<*, *>) {
          settings.keys.any { it !in allowed }.takeIf { it }?.let {
            return CoreSession.INVALID
          }
        }
        (outbound["tag"] as? String)?.let { outboundProtocols[it] = protocol }
      } else {
        return CoreSession.INVALID
      }
    }
    if (uncontrolled.size != 1) return CoreSession.INVALID
    val proxy = uncontrolled.first()
    if (proxy.any { it.key !in setOf("tag", "protocol", "settings", "streamSettings", "mux", "sendThrough") }) {
      return CoreSession.INVALID
    }
    // isNonEmpty treats null and "" as empty, so only an absent or empty sendThrough passes.
    if (proxy["sendThrough"].isNonEmpty()) return CoreSession.INVALID
    // The endpoint must be a plain host and a port in 1..65535.
    val target = proxy["settings"] as? Map<*, *>
    val settingsTarget =
      target?.let { settings ->
        var endpoint = settings
        // Either a direct address with no vnext/servers key, or exactly one of vnext/servers
        // holding a single object that supplies address and port.
        if (settings["address"] != null) {
          if (settings.containsKey("vnext") || settings.containsKey("servers")) return@let null
        } else {
          if (settings.containsKey("vnext") && settings.containsKey("servers")) return@let null
          val servers = settings["vnext"] ?: settings["servers"]
          // Only a single vnext/servers entry is accepted.
          if (servers !is List<*> || servers.size != 1 || servers.first() !is Map<*, *>) return@let null
          endpoint = servers.first() as Map<*, *>
        }
        val rawAddress = endpoint["address"]
        val rawPort = endpoint["port"]
        // A port must have been parsed as a Long in 1..65535; e.g. 443 passes, while 0, 70000 or
        // "443" as a string yields null and so INVALID.
        if (rawAddress !is String || rawAddress.isEmpty() || rawAddress.length > 1024 ||
          rawAddress.any { character ->
            SubscriptionProfiles.isJsonWhitespace(character) ||
              character.code < 0x20 ||
              character == '\u007f' ||
              character in "/@\\?#"
          } || rawPort !is Long || rawPort !in 1L..65535L
        ) {
          null
        } else {
          try {
            var address = UrlParser().canonicalizeHost(rawAddress, false)
            // Bracketed IPv6 literals are stored without brackets.
            if (address.startsWith("[")) {
              address = address.substring(1, address.length - 1)
            }
            // A bare "[]" becomes empty after stripping and is rejected.
            if (address.isEmpty()) null else Pair(address, rawPort.toInt())
          } catch (e: Exception) {
            null
          }
        }
      } ?: return CoreSession.INVALID
    val stream = proxy["streamSettings"] as? Map<*, *>
    val networkField = stream?.get("network")
    val methodField = stream?.get("method")
    // When both fields are strings they must agree ignoring case, e.g. network "WS" with method
    // "ws" passes.
    if (networkField is String && methodField is String && networkField.lowercase() != methodField.lowercase()) {
      return CoreSession.INVALID
    }

    val transportField = methodField ?: networkField
    // A non-string transport value throws, and parseCached maps that to INVALID.
    if (transportField != null && transportField !is String) throw DecodeException()
    val transport = (transportField as String?)?.lowercase() ?: "tcp"
    when (transport) {
      "masque", "xdrive", "hysteria" -> return CoreSession.INVALID
    }

    // Socket options and h3 ALPN are rejected.
    if (stream?.get("sockopt").isNonEmpty()) return CoreSession.INVALID
    val tls = stream?.get("tlsSettings") as? Map<*, *>
    if (tls != null) {
      val alpnValue = tls["alpn"]
      val alpn = alpnValue.toStringList()
      if (!alpn.isNullOrEmpty() && alpn.any { it.lowercase().startsWith("h3") }) {
        return CoreSession.INVALID
      }
    }

    val routing = root["routing"]
    // Identity comparison: the proxy is the default route only when it is the very first outbound,
    // so without routing it must come first.
    val proxyTerminates = outbounds.first() === proxy
    if (routing == null) {
      if (!proxyTerminates) return CoreSession.INVALID
    } else {
      if (routing !is Map<*, *>) return CoreSession.INVALID
      if (routing.any { it.key !in setOf("domainStrategy", "domainMatcher", "rules", "balancers") }) {
        return CoreSession.INVALID
      }
      // Balancers are not supported.
      if (routing["balancers"].isNonEmpty()) return CoreSession.INVALID
      val inbounds = root["inbounds"] as List<*>
      // Exactly one inbound is expected.
      if (inbounds.size != 1) throw DecodeException()
      // A missing tag gives null, which is never in a string list, so any rule restricted by
      // inboundTag then fails.
      val inboundTag = (inbounds.single() as Map<*, *>)["tag"]

      // Every rule must either send TCP and UDP to the proxy, or send bittorrent,
      // private IP or plain domain traffic to a freedom/blackhole outbound.
      var tcpUdpRule: Map<*, *>? = null
      // If the proxy is first, unmatched traffic already falls through to it; otherwise some rule
      // must route to it explicitly.
      var reachesProxy =
        proxyTerminates
      for (item in (routing["rules"] as List<*>?).orEmpty()) {
        val rule = item as? Map<*, *> ?: return CoreSession.INVALID
        // A rule limited to inbound tags must include the single inbound.
        val inboundTags =
          if (rule.containsKey("inboundTag")) {
            rule["inboundTag"].toStringList()
          } else {
            emptyList()
          }
        if (inboundTags == null || inboundTags.isNotEmpty() && inboundTag !in inboundTags) {
          return CoreSession.INVALID
        }
        // A rule can only count as the proxy rule when the proxy has a tag.
        if (rule["outboundTag"] == proxy["tag"] && proxy["tag"] != null) {
          rule.keys.any { it !in setOf("type", "outboundTag", "network", "inboundTag") }
            .takeIf { it }?.let { return CoreSession.INVALID }
          val networks =
            if (rule.containsKey("network")) {
              rule["network"].toStringList()
            } else {
              null
            }
          // An absent network key passes, "tcp,udp" or ["udp","tcp"] passes, and "tcp" alone or an
          // unparseable value fails.
          val tcpUdp =
            (networks == null || networks.size == 2 && "tcp" in networks && "udp" in networks) &&
              (!rule.containsKey("network") || networks != null)
          // At most one rule may route to the proxy.
          if (!tcpUdp || tcpUdpRule != null) return CoreSession.INVALID
          tcpUdpRule = rule
          reachesProxy = true
          continue
        }
        val outboundTag = rule["outboundTag"] as? String
        val outboundProtocol = outboundTag?.let { tag -> outboundProtocols[tag] }
        val stopped =
          when {
            // A protocol rule must target a freedom/blackhole tag and list exactly one protocol,
            // bittorrent, with no other matching keys.
            rule.containsKey("protocol") -> {
              outboundProtocol != null &&
                rule.all { (key, _) -> key in setOf("type", "outboundTag", "protocol", "inboundTag") } &&
                rule["protocol"].toStringList()?.let { protocols ->
                  protocols.size == 1 &&
                    protocols.first().lowercase() == "bittorrent"
                } == true
            }

            else -> {
              val domainField = rule.containsKey("domain")
              val ipField = rule.containsKey("ip")
              val domains =
                if (domainField) {
                  rule["domain"].toStringList()
                } else {
                  emptyList()
                }
              val ips =
                if (ipField) {
                  rule["ip"].toStringList()
                } else {
                  emptyList()
                }
              // A domain/ip rule needs at least one non-empty list, and every entry must be a
              // private range, an allowed geosite name or a syntactically plain domain.
              outboundProtocol != null &&
                rule.all { (key, _) -> key in setOf("type", "outboundTag", "domain", "ip", "inboundTag") } &&
                domains != null &&
                ips != null &&
                (domains.isNotEmpty() || ips.isNotEmpty()) &&
                (ips.isEmpty() || ips.all { it.lowercase() in PRIVATE_IP_RANGES }) &&
                domains.all { domain ->
                  if (domain.isEmpty() || domain.length > 253 ||
                    SubscriptionProfiles.trimJsonWhitespace(domain) != domain
                  ) {
                    return@all false
                  }
                  val lower = domain.lowercase()
                  if (lower.startsWith("geosite:")) {
                    // geosite entries must name a single site list, never a catch-all one.
                    val name = lower.substring("geosite:".length)
                    // Only the part before @ is tested against the catch-all names, so
                    // "geosite:global@cn" is still rejected.
                    val site = name.split('@').first()
                    SITE_NAME_PATTERN.matches(name) &&
                      site !in setOf("all", "category-all", "geolocation-all", "global", "any")
                  } else {
                    val comparable =
                      when {
                        lower.startsWith("domain:") -> {
                          lower.substring("domain:".length)
                        }

                        lower.startsWith("full:") -> {
                          lower.substring("full:".length)
                        }

                        else -> {
                          lower
                        }
                      }
                    DOMAIN_PATTERN.matches(comparable)
                  }
                }
            }
          }
        when {
          // Any rule that is neither the proxy rule nor an allowed bypass rule rejects the whole
          // config.
          stopped -> Unit
          else -> return CoreSession.INVALID
        }
      }
      if (!reachesProxy) return CoreSession.INVALID
    }

    // UDP-based transports are recognised but not supported.
    if (transport in setOf("kcp", "mkcp", "quic")) {
      return CoreSession.UNSUPPORTED
    }
    if (transport !in TCP_TRANSPORTS) return CoreSession.INVALID
    return CoreSession(Protocol.TCP, settingsTarget)
  }

  /**
   * Searches keys at every nesting depth, including objects inside lists, so a blocked key
   * anywhere in the tree is found.
   */
  private fun Any?.hasBlockedKey(): Boolean =
    when (this) {
      is Map<*, *> ->
        keys.any { it in BLOCKED_KEYS } ||
          values.any { it.hasBlockedKey() }

      is List<*> ->
        any { it.hasBlockedKey() }

      else ->
        false
    }

  /**
   * Any other non-null value counts as non-empty, including false and 0.
   */
  private fun Any?.isNonEmpty(): Boolean =
    this != null && when (this) {
      is Map<*, *> -> isNotEmpty()
      is List<*> -> isNotEmpty()
      else -> this != ""
    }

  // Accepts a comma-separated string or a list of strings; blank entries make it invalid.
  private fun Any?.toStringList(): List<String>? =
    when (this) {
      is String -> split(',')
      is List<*> -> if (any { it !is String }) null else map { it as String }
      else -> null
    }?.takeIf { list -> list.all { SubscriptionProfiles.trimJsonWhitespace(it).isNotEmpty() } }

  /**
   * Synchronized because the cache map and cacheSize are shared mutable state updated together.
   */
  @Synchronized
  fun parseCached(config: String?): CoreSession {
    // Configs over 262144 characters are rejected before parsing and are never cached.
    if (config.isNullOrEmpty() || config.length > 262144) return CoreSession.INVALID
    // A hit is moved to the newest position by removing and reinserting it.
    cache.remove(config)?.let {
      cache[config] = it
      return it
    }
    val target =
      try {
        parseConfig(config)
      } catch (e: Exception) {
        CoreSession.INVALID
      }
    cache[config] = target
    cacheSize += config.length
    // Evict oldest entries beyond 128 configs or 2 MiB of config text.
    while (cache.size > 128 || cacheSize > 2097152) {
      val oldest = cache.keys.first()
      cache.remove(oldest)
      cacheSize -= oldest.length
    }
    return target
  }
}
