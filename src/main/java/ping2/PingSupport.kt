/*
 * Turns subscription profiles into the inputs ping probes need: a runnable config JSON, a probe
 * method name, and SHA-256 keys for results and settings. When a profile has a provider runtime
 * config, buildConfigJson uses it; otherwise it builds the config from the share link. The method
 * function picks the probe kind from the ordinal of settings.mode and the link's stream network,
 * which it reads through parseEndpoint. parseEndpoint memoizes its results, including failures, in
 * parseCache, and every access locks the cache itself. Whenever full runtime is required, a
 * GeoCatalog must be supplied or IllegalStateException is thrown.
 */
package ping2

import util.AppHelpers
import org.json.JSONArray
import org.json.JSONObject
import app.subscription.InvalidInputException
import app.subscription.SubscriptionProfiles
import app.subscription.UrlCodec
import app.subscription.XrayConfigConverter
import app.xray.config.XrayConfigBuilder
import app.xray.config.applyGeoData
import app.xray.config.rewriteGeoRules
import app.xray.config.sanitizeConfig

internal object PingSupport {
  val hy2Pattern: Regex = Regex("^(?:hy2|hysteria2|hysteria)://")
  val awgPattern: Regex = Regex("^(?:awg|amneziawg)://")
  val hexHashPattern: Regex = Regex("^[a-f0-9]{64}$")
  val parseCache: LruProbeMap = LruProbeMap(64, 0.75f, true)

  fun buildConfigJson(
    target: PingTarget,
    requiresFullRuntime: Boolean,
    catalog: GeoCatalog?
  ): String {
    val providerRuntimeConfig: String? = target.providerRuntimeConfig
    // A profile counted as retained must carry a non-empty runtime config; otherwise
    // InvalidInputException is thrown.
    if (isRetainedProfile(target) && (providerRuntimeConfig == null || providerRuntimeConfig.length == 0)) {
      throw InvalidInputException("Missing retained profile", 0)
    }
    // A non-empty runtime config always wins over the link, even for profiles that are not
    // retained.
    if (providerRuntimeConfig != null && providerRuntimeConfig.length != 0) {
      val convertibleConfig: Boolean = XrayConfigConverter.isConvertibleConfig(providerRuntimeConfig)
      if (!convertibleConfig) {
        if (!XrayConfigConverter.isValidXrayConfig(providerRuntimeConfig)) {
          throw InvalidInputException("Invalid retained profile", 0)
        }
      }
      // Convertible configs are expanded through buildFullProfileConfig, while other configs are
      // used as they are, after passing isValidXrayConfig above.
      val config = JSONObject(if (convertibleConfig) SubscriptionProfiles.buildFullProfileConfig(providerRuntimeConfig) else providerRuntimeConfig)
      return if (requiresFullRuntime) {
        val catalogChecked = catalog ?: throw IllegalStateException("GeoData catalog required")
        applyGeoData(config, catalogChecked.geosite, catalogChecked.geoip).toString()
      } else {
        sanitizeConfig(config).toString()
      }
    }
    // From here on the config comes from the link alone, with the profile tag stripped.
    val profileTag: String = XrayConfigConverter.removeProfileMarker(target.link)
    // Links caught by awgPattern or by isWireGuardLink are rejected for pinging.
    if (awgPattern.containsMatchIn(profileTag) || isWireGuardLink(profileTag)) {
      throw InvalidInputException("Unsupported ping profile", 0)
    }
    // Links caught by hy2Pattern go through parseHysteria2Uri, and every other link goes through
    // XrayConfigBuilder.fromLink.
    val config: JSONObject = if (hy2Pattern.containsMatchIn(profileTag)) {
      AppHelpers.parseHysteria2Uri(profileTag).toJson()
    } else {
      XrayConfigBuilder.defaults.fromLink(profileTag)
      .build()
    }
    return if (requiresFullRuntime) {
      val catalogChecked: GeoCatalog = catalog ?: throw IllegalStateException("GeoData catalog required")
      // Geo rules are rewritten against the catalog's code sets before the config is sanitized.
      sanitizeConfig(rewriteGeoRules(config, catalogChecked.geositeCodes, catalogChecked.geoipCodes).config).toString()
    } else {
      sanitizeConfig(config).toString()
    }
  }

  /**
   * Maps the settings.mode ordinal to a probe kind. For ordinal 1, a non-retained link whose
   * stream network is "mKCP" lowercases to "mkcp" and gives "unsupported", while network "ws"
   * gives "tcp".
   */
  @JvmStatic fun pingMethod(target: PingTarget, settings: PingSettings): String {
    val link: String = target.link
    // Links caught by awgPattern are "unsupported" in every mode.
    if (!awgPattern.containsMatchIn(link)) {
      val retainedProfile: Boolean = isRetainedProfile(target)
      when (settings.mode.ordinal) {
        0 -> return "http_smart"
        1 -> {
          if (retainedProfile) {
            // For retained profiles the result depends on the classified runtime config, and kind
            // 0 falls through to "tcp".
            when (OutboundConfigParser.parseCached(target.providerRuntimeConfig).kind.ordinal) {
              0 -> {}
              1 -> return "http_get"
              2 -> return "unsupported"
              else -> throw NoWhenBranchMatchedException()
            }
          } else {
            if (hy2Pattern.containsMatchIn(link)) {
              return "http_get"
            }
            // WireGuard links keep unsupported as true. An unparsable link yields a null network,
            // which is not in the set, so it ends as "tcp".
            var unsupported = true
            if (!isWireGuardLink(link)) {
              val profileTag: String = XrayConfigConverter.removeProfileMarker(link)
              val network: String? = parseEndpoint(profileTag)?.key?.lowercase()
              unsupported = network in setOf("kcp", "mkcp", "quic", "hysteria")
            }
            if (unsupported) {
              return "unsupported"
            }
          }
          return "tcp"
        }
        2, 3 -> return "http_get"
        4 -> return "http_head"
        5 -> {
          // ICMP is refused only for retained profiles.
          if (retainedProfile) return "unsupported"
          return "icmp"
        }
        else -> throw NoWhenBranchMatchedException()
      }
    }
    return "unsupported"
  }

  /**
   * Returns true when requiresFullRuntime is set or the runtime config is non-empty. Otherwise it
   * is true only if the parsed link has a "dodo-profile" query key or type "xray-profile"; a link
   * that fails to parse gives false.
   */
  fun isRetainedProfile(target: PingTarget): Boolean {
    if (!target.requiresFullRuntime) {
      val providerRuntimeConfig: String? = target.providerRuntimeConfig
      if (providerRuntimeConfig == null || providerRuntimeConfig.length == 0) {
        val entry = UrlCodec.parse(target.link)
        if (entry != null) {
          val query = entry.query
          if (query != null && entry.queryParameters.value.any { it.first == "dodo-profile" }) {
            return true
          }
        }
        if (entry?.queryParameters?.value?.firstOrNull { it.first == "type" }?.second != "xray-profile") {
          return false
        }
      }
    }
    return true
  }

  fun cacheKey(target: PingTarget, scope: String): String {
    val profileTag: String = XrayConfigConverter.removeProfileMarker(target.link)
    // A parse failure or an empty list falls back to the stripped tag.
    val firstLink: String? = runCatching {
      listOf(profileTag)
    }.getOrDefault(emptyList()).firstOrNull()
    // A null runtime config hashes the same as an empty one.
    return SubscriptionProfiles.sha256Hex((firstLink ?: profileTag) + "|" + (target.providerRuntimeConfig ?: "") + "|" + scope)
  }

  fun isSha256Hex(value: Any?): Boolean {
    // Non-string values always return false.
    return value is String && hexHashPattern.matches(value)
  }

  fun isWireGuardLink(link: String): Boolean {
    val lowerCase: String = SubscriptionProfiles.trimJsonWhitespace(link).lowercase()
    if (!lowerCase.startsWith("wireguard://")) {
      if (!lowerCase.startsWith("wg://")) {
        if (!lowerCase.startsWith("amneziawg://")) {
          return lowerCase.startsWith("awg://")
        }
      }
    }
    return true
  }

  /**
   * The cache is checked under the lock, but parsing happens outside it, so two threads may parse
   * the same link; both store the same result. containsKey tells a cached null apart from a link
   * that has not been seen.
   */
  fun parseEndpoint(link: String): KeyedResult? {
    var result: KeyedResult? = null
    synchronized(parseCache) {
      if (parseCache.containsKey(link)) {
        return parseCache[link] as KeyedResult?
      }
    }
    try {
      val outbound: JSONObject = XrayConfigBuilder.defaults.fromLink(link).build().getJSONArray("outbounds").getJSONObject(0)
      val streamSettings: JSONObject? = outbound.optJSONObject("streamSettings")
      // A JSON null network is mapped to Kotlin null.
      val network: String? = streamSettings?.opt("network")?.let { if (it == JSONObject.NULL) null else it }?.toString()
      val settings: JSONObject? = outbound.optJSONObject("settings")
      val rawVnext: Any? = settings?.opt("vnext")
      // The "vnext" array is preferred, and "servers" is only the fallback.
      var servers: JSONArray? = if (rawVnext is JSONArray) rawVnext else null
      if (servers == null) {
        val rawServers: Any? = settings?.opt("servers")
        servers = if (rawServers is JSONArray) rawServers else null
      }
      val server: JSONObject? = servers?.optJSONObject(0)
      val rawAddress: Any? = server?.opt("address")
      val address: String? = if (rawAddress is String) rawAddress else null
      val rawPort: Any? = server?.opt("port")
      val portNumber: Number? = if (rawPort is Number) rawPort else null
      val port: Int? = portNumber?.toInt()
      // The address and port pair is set only for a non-empty address and an integer port accepted
      // by the check built from 1 and 65535; otherwise only the network is kept.
      result = KeyedResult(network, if (address != null && address.length != 0 && port != null && port in 1..65535) Pair(address, port) else null)
    }
    catch (exception: Exception) {
      // A link that cannot be parsed is cached as null.
    }
    synchronized(parseCache) {
      parseCache[link] = result
    }
    return result
  }

  /**
   * The key depends on the profile id, not on the link content, unlike cacheKey.
   */
  fun getHashKey(target: PingTarget, scope: String): String {
    return SubscriptionProfiles.sha256Hex(target.id + '|' + scope)
  }

  /**
   * When kind passes the check against "http_", the test URL and the "|scoped-profile-v3" suffix
   * enter the hash. Otherwise the URL slot is empty; for example, a kind that fails the check with
   * timeoutSeconds 5 hashes kind plus "||5".
   */
  fun settingsKey(kind: String, settings: PingSettings): String {
    var isHttp: Boolean
    var testUrl: String?
    isHttp = kind.startsWith("http_")
    testUrl = if (isHttp) settings.testURL else ""
    return SubscriptionProfiles.sha256Hex(kind + '|' + testUrl + '|' + settings.timeoutSeconds + (if (isHttp) "|scoped-profile-v3" else ""))
  }

}
