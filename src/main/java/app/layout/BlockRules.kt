/*
 * Decides whether a subscription's service is blocked by a rule list. parseRules validates JSON
 * bytes into a BlockList whose rules hold SHA-256 hex digests rather than plain domains and
 * provider ids. buildIdentity collects a profile's hosts and provider ids, matchRule hashes them
 * through digestKey and compares digests, and localizedMessage picks the text for the winning rule.
 */
package app.layout

import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import app.json.JsonParser
import app.subscription.SubscriptionProfile

/**
 * Block-list rule parsing, service identity and rule matching.
 */
object BlockRules {

  /** sha256("dodo-block/v1\n{namespace}\n{valueLower}") as lowercase hex. */
  fun digestKey(namespace: String, value: String): String {
    // Only the value is lowercased, so namespaces must match exactly: value "Example.COM" in
    // namespace "domain" hashes the same text as "example.com".
    val md = MessageDigest.getInstance("SHA-256")
    val canonical = "dodo-block/v1\n$namespace\n${value.lowercase()}"
    val digest = md.digest(canonical.toByteArray(Charsets.UTF_8))
    // Two lowercase hex digits per byte give the 64-character form that hexHashPattern requires.
    return digest.joinToString("") { "%02x".format(it) }
  }

  // Scheme, optional user info and host (bracketed IPv6 literal or plain host) of a URL.
  val urlPattern: Regex =
    Regex("^[A-Za-z][A-Za-z0-9+.-]*://(?:[^/?#@]*@)?(\\[[^\\]/?#]*\\]|[^:/?#]*)")

  /** Trimmed, lowercased host without IPv6 brackets and trailing dots; null when empty
   *  or longer than 253 bytes. */
  fun normalizeHost(host: String?): String? {
    // Trimming and lowercasing come first, so " [::1] " becomes "::1" and "Example.com." becomes
    // "example.com"; a host made only of dots ends up empty and yields null.
    var value = host?.trim()?.lowercase() ?: return null
    if (value.startsWith("[") && value.endsWith("]")) {
      value = value.substring(1, value.length - 1)
    }
    while (value.endsWith(".")) value = value.dropLast(1)
    return if (value.isEmpty() || value.toByteArray().size > 253) null else value
  }

  /** Collect the domains and provider ids that identify the service of a subscription. */
  fun buildIdentity(profile: SubscriptionProfile): BlockIdentity {
    // Domains come from the primary and fallback URLs and from the runtime config's previous and
    // alternate hosts. Provider ids come from the link, binding hint, fallbacks and config name,
    // and are passed unchanged even when null.
    val runtimeConfig = profile.subscriptionMove
    val identity = BlockIdentity()
    identity.addUrl(profile.subscriptionUrl)
    for (fb in profile.subscriptionFallbacks) {
      identity.addUrl(fb.url)
    }

    if (runtimeConfig != null) {
      for (h in runtimeConfig.previousHosts ?: emptyList()) identity.addHost(h)
      for (h in runtimeConfig.alternateHosts ?: emptyList()) identity.addHost(h)
    }

    identity.addProvider(profile.providerLink?.first)
    identity.addProvider(profile.providerBindingHint?.first)
    for (fb in profile.subscriptionFallbacks) {
      identity.addProvider(fb.providerId)
    }
    identity.addProvider(runtimeConfig?.name)

    return identity
  }

  /** Message of a rule for the given locale, falling back to English, then to the given
   *  fallback text, then to a default text. */
  fun localizedMessage(rule: Rule, locale: String, fallback: String?): String {
    // Only the first two characters of the lowercased locale are looked up, so "pt-BR" reads "pt".
    // A blank fallback or the literal "serviceBlocked" counts as absent and falls through to the
    // default text.
    val language = locale.lowercase().take(2)
    return rule.messages[language]
      ?: rule.messages["en"]
      ?: fallback?.takeUnless { it.isBlank() || it == "serviceBlocked" }
      ?: "This service is not supported in DoDo."
  }

  // ==================================================================================
  // Rule matching
  // ==================================================================================

  // A rule matches when one of its provider digests is a provider of the service, or
  // when one of its domain digests is a domain of the service (any rule entry) or a
  // parent domain of it (entries with subdomains=true only). Among matching rules with
  // an applied mode, an ALL rule wins; otherwise the first one.
  fun matchRule(
    identity: BlockIdentity,
    list: BlockList,
    appliedModes: Set<RuleMode>,
  ): Rule? {
    // With no rules or an empty identity nothing can match, so hashing is skipped.
    if (list.rules.isEmpty()) return null
    if (identity.providerDomains.isEmpty() && identity.providerKeywords.isEmpty()) return null
    val providerDigests = identity.providerKeywords.map { digestKey("provider", it) }.toSet()
    val domainDigests = mutableListOf<Pair<String, Boolean>>()
    for (raw in identity.providerDomains) {
      // Every domain adds its own digest flagged exact, then its parent suffixes flagged not
      // exact. "a.b.example.com" adds "b.example.com" and "example.com" and stops at two labels,
      // so "example.com" alone adds no parents.
      domainDigests.add(digestKey("domain", raw) to true)
      // IPv6 literals have no domain suffixes.
      if (!raw.contains(':')) {
        val labels = raw.split(".").toMutableList()
        // An address made only of numeric labels (IPv4 literal) has no parent domains.
        val numeric = labels.all { label -> label.isNotEmpty() && label.all { it.isDigit() } }
        while (!numeric && labels.size > 2) {
          labels.removeAt(0)
          val suffix = labels.joinToString(separator = ".")
          domainDigests.add(digestKey("domain", suffix) to false)
        }
      }
    }

    val matchingRules = mutableListOf<Rule>()
    for (r in list.rules) {
      if (!appliedModes.contains(r.mode)) continue
      if (r.providerDigests.any { providerDigests.contains(it) }) {
        matchingRules.add(r)
        continue
      }
      // A suffix digest only hits entries whose subdomains flag is true, so an entry for
      // "example.com" with subdomains false matches "example.com" but not "b.example.com".
      val domainHit = domainDigests.any { (digest, isExact) ->
        val effective = r.domainDigests[digest] ?: return@any false
        isExact || effective
      }
      if (domainHit) matchingRules.add(r)
    }
    // Matches keep list order, so among non-ALL rules the earliest wins.
    return matchingRules.firstOrNull { it.mode == RuleMode.ALL } ?: matchingRules.firstOrNull()
  }

  // ==================================================================================
  // Rule-list parsing
  // ==================================================================================

  // Lowercase hex of SHA-256 — shape of the rule list's digest values.
  val hexHashPattern: Regex = Regex("^[0-9a-f]{64}$")

  // Parse a rule list from raw JSON bytes. Returns null for any structural violation
  // (size caps, required fields, duplicate ids). Rules with an unknown mode or without
  // any provider or domain digest are skipped.
  fun parseRules(data: ByteArray): BlockList? {
    if (data.size > 1048576) return null
    // Any exception from decoding, parsing or the trailing-content check makes the result null.
    val parsed = try {
      val text = data.toString(Charsets.UTF_8)
      val parser = JsonParser(text, 2)
      parser.skipWhitespace()
      val value = parser.parseValue(0)
      parser.skipWhitespace()
      // Trailing content after the JSON value is an error.
      if (parser.position != text.length) {
        JsonParser.fail()
      }
      value
    } catch (e: Exception) {
      return null
    }
    val root = parsed as? Map<*, *> ?: return null

    if (root["schemaVersion"] != 1L) return null
    val revision = root["revision"] as? Long ?: return null
    if (revision < 0) return null

    val rawRules = root["rules"] as? List<*> ?: return null
    if (rawRules.size > 500) return null

    val rules = ArrayList<Rule>()
    val seenIds = HashSet<String>()
    for (entry in rawRules) {
      val obj = entry as? Map<*, *> ?: return null
      val id = obj["id"] as? String ?: return null
      if (id.isEmpty() || id.toByteArray().size > 64) return null
      // Ids are recorded before mode and emptiness filtering, so a repeated id rejects the list
      // even when its first rule is later skipped.
      if (!seenIds.add(id)) return null
      val match = obj["match"] as? Map<*, *> ?: return null
      // The return inside these inline map lambdas exits parseRules, so a single non-string id or
      // malformed domain entry rejects the whole list.
      val providerDigests = (match["providerIds"] as? List<*>)?.map { it as? String ?: return null } ?: return null
      if (providerDigests.any { !hexHashPattern.matches(it) }) return null
      val domainDigests = (match["domains"] as? List<*>)?.map {
        val domain = it as? Map<*, *> ?: return null
        (domain["digest"] as? String ?: return null) to (domain["subdomains"] as? Boolean ?: return null)
      } ?: return null
      if (domainDigests.any { !hexHashPattern.matches(it.first) }) return null
      // Same digest listed with both subdomain settings: keep the broader (covering) one.
      val effectiveSubdomains = LinkedHashMap<String, Boolean>()
      for ((digest, subdomains) in domainDigests) {
        // Entries (d,false) then (d,true) leave d mapped to true, and true is never downgraded.
        effectiveSubdomains[digest] = (effectiveSubdomains[digest] ?: false) || subdomains
      }
      val messages = LinkedHashMap<String, String>()
      for ((key, text) in (obj["messages"] as? Map<*, *> ?: return null)) {
        // A non-string key or text rejects the list, while an over-long locale or an empty or
        // over-300-code-point text drops only that message.
        val value = (text as? String ?: return null).trim()
        val locale = key as? String ?: return null
        if (locale.toByteArray().let { it.size > 8 } || value.isEmpty() ||
          value.codePointCount(0, value.length) > 300
        ) continue
        messages[locale.lowercase()] = value
      }
      val modeName = obj["mode"] as? String ?: return null
      val mode = RuleMode.entries.firstOrNull { it.wireValue == modeName } ?: continue
      if (providerDigests.isEmpty() && effectiveSubdomains.isEmpty()) continue
      rules.add(Rule(id, mode, LinkedHashSet(providerDigests), effectiveSubdomains, messages))
    }
    return BlockList(revision, rules)
  }

}
