/*
 * Rewrites a JSON proxy configuration so that DNS traffic on port 53 from one chosen inbound is
 * routed to a newly added DNS outbound, and rejects any input it does not support. adapt parses
 * and size-checks the text and requires exactly one matching inbound and unique tags. If the first
 * routing rule and its outbound already have the bridge shape, the config is returned as is.
 * Otherwise every string in the config is gathered so that new tags and the capture address avoid
 * collisions, match-all selectors are frozen to the current outbound tags, and a fake-DNS plan or
 * a plain fallback resolver is chosen before the new rules are put in front of the existing ones.
 * Every rejection surfaces as the IllegalArgumentException built by invalid(); systemDnsAddress
 * reads the captured address back out of a bridged config.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and no instance state; every helper works on parameters and on JSON
 * objects that it changes in place.
 */
public abstract class DodoTunDnsBridge {
  /**
   * Limits how many JSON values collectStrings may visit, counting strings, numbers, objects and
   * arrays alike.
   */
  private static final int SUPPLIED_MAX_FIELD = 65536;

  /**
   * Returns null when the key is absent or JSON null, and throws when the value is present but not
   * an array.
   */
  private static JSONArray optionalArray(JSONObject o, String name) {
    Object v = o.opt(name);
    if (v == null || v == JSONObject.NULL) return null;
    if (!(v instanceof JSONArray)) throw invalid();
    return (JSONArray) v;
  }

  /**
   * A string is split with limit -1, so empty pieces are kept: "a,,b" gives "a", "", "b", and "a,"
   * gives "a", "". An array must hold only strings, and any other value type is invalid.
   */
  private static void addSelectorStrings(Object v, Set<String> out) throws JSONException {
    if (v instanceof String) {
      for (String s : ((String) v).split(",", -1)) out.add(s);
    } else if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      for (int i = 0; i < a.length(); i++) {
        Object x = a.get(i);
        if (!(x instanceof String)) throw invalid();
        out.add((String) x);
      }
    } else {
      throw invalid();
    }
  }

  private static String availableDnsAddress(Set<String> used, Set<String> fake) {
    for (int c = 26; c <= 27; c++)
      for (int d = 1; d <= 254; d++) {
        if (c == 26 && d == 1) continue;
        String address = "26.26." + c + "." + d;
        boolean covered = false;
        for (String cidr : used)
          if (coversIpv4(cidr, address)) {
            covered = true;
            break;
          }
        if (!covered) return address;
      }
    return null;
  }

  private static boolean coversIpv4(String cidrs, String address) {
    for (String cidr : cidrs.split(",", -1)) {
      String[] p = cidr.split("/", -1);
      if (p.length > 2 || !literalIP(p[0]) || p[0].indexOf(':') >= 0) continue;
      long mask;
      try {
        int prefix = p.length == 1 ? 32 : Integer.parseInt(p[1]);
        if (prefix < 0 || prefix > 32) continue;
        mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
      } catch (Exception ignored) {
        continue;
      }
      if ((ipv4Number(p[0]) & mask) == (ipv4Number(address) & mask)) return true;
    }
    return false;
  }

  private static long ipv4Number(String s) {
    long value = 0;
    for (String part : s.split("\\."))
      value = (value << 8) | Integer.parseInt(part);
    return value;
  }

  /**
   * Returns the first candidate that is neither in used nor starts with any selector member, so
   * prefix selectors will not pick up the new outbound. Index 1 prepends '!' (33) and 94 prepends
   * '~' (126); index 95 prepends U+E000 and 6494 prepends U+F8FF. For base "x" with used {"x"},
   * "x" is taken and "x-1" is returned.
   */
  private static String availableNonMemberTag(String base, Set<String> used, List<String> members) {
    for (int index = 0; index <= 6494; index++) {
      // Prefix characters: none first, then printable ASCII, then the private use area.
      char prefix = (char) (index <= 94 ? index + 32 : 57249 + index);
      String candidateBase = (index == 0 ? "" : Character.toString(prefix)) + base;
      boolean reserved = false;
      for (String member : members)
        if (candidateBase.startsWith(member)) {
          reserved = true;
          break;
        }
      if (reserved) continue;

      // Only used.size() strings can be taken, so at least one of these used.size()+1 suffixes is
      // free; only a longer member prefix can exhaust this loop.
      for (int i = 0; i <= used.size(); i++) {
        String candidate = candidateBase + (i == 0 ? "" : "-" + i);
        if (used.contains(candidate)) continue;
        boolean member = false;
        for (String value : members)
          if (candidate.startsWith(value)) {
            member = true;
            break;
          }
        if (!member) return candidate;
      }
    }
    throw invalid();
  }

  private static void collectStrings(Object value, Set<String> out, int depth, int[] budget)
      throws JSONException {
    // Depth above 64, or a visit count beyond the budget, makes the whole config invalid. The
    // decrement happens before the comparison, so exactly budget[0] values are allowed.
    if (depth > 64 || --budget[0] < 0) throw invalid();
    if (value instanceof String) {
      out.add((String) value);
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++)
        collectStrings(array.get(i), out, depth + 1, budget);
    } else if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      // Only values are collected, not keys; numbers and booleans still consume budget but add
      // nothing.
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        collectStrings(object.get(keys.next()), out, depth + 1, budget);
      }
    }
  }

  /**
   * When the selector holds the entry checked here, it is replaced by an explicit array of the
   * given tags. budget[0] counts the tags still allowed and budget[1] the bytes still allowed.
   */
  private static void freezeMatchAllSelector(JSONObject owner, String key, Set<String> tags, int[] budget)
      throws JSONException {
    Set<String> selector = new LinkedHashSet<>();
    addSelectorStrings(owner.get(key), selector);
    if (!selector.contains("")) return;
    // Estimates the serialized size as 2 for the brackets plus each quoted tag and one separator
    // byte; tags {"a","bc"} cost 2 + (3+1) + (4+1) = 11.
    long bytes = 2;
    for (String tag : tags) bytes += JSONObject.quote(tag).getBytes(StandardCharsets.UTF_8).length + 1L;
    if (tags.size() > budget[0] || bytes > budget[1]) throw invalid();
    budget[0] -= tags.size();
    budget[1] -= bytes;
    JSONArray frozen = new JSONArray();
    for (String tag : tags) frozen.put(tag);
    owner.put(key, frozen);
  }

  private static void freezeMatchAllSelectors(JSONObject root, JSONObject routing, Set<String> tags)
      throws JSONException {
    // A single budget is shared by all balancers and both observatories, so together they expand
    // to at most 65536 tags and 2 MiB.
    int[] budget = {65536, 2 * 1024 * 1024};
    JSONArray balancers = optionalArray(routing, "balancers");
    if (balancers != null)
      for (int i = 0; i < balancers.length(); i++)
        freezeMatchAllSelector(requireObject(balancers.get(i)), "selector", tags, budget);
    for (String key : new String[] {"observatory", "burstObservatory"}) {
      JSONObject observer = optionalObject(root, key);
      if (observer != null && observer.has("subjectSelector"))
        freezeMatchAllSelector(observer, "subjectSelector", tags, budget);
    }
  }

  /**
   * Runs after freezing, so frozen selectors contribute their explicit tags; the distinct strings
   * become the prefixes that new tags must avoid.
   */
  private static List<String> selectorPrefixes(JSONObject root, JSONObject routing)
      throws JSONException {
    Set<String> members = new LinkedHashSet<>();
    JSONArray balancers = optionalArray(routing, "balancers");
    if (balancers != null)
      for (int i = 0; i < balancers.length(); i++)
        addSelectorStrings(requireObject(balancers.get(i)).get("selector"), members);
    for (String key : new String[] {"observatory", "burstObservatory"}) {
      JSONObject observer = optionalObject(root, key);
      if (observer != null && observer.has("subjectSelector"))
        addSelectorStrings(observer.get("subjectSelector"), members);
    }
    // More than 4096 distinct selector strings are rejected.
    if (members.size() > 4096) throw invalid();
    return new ArrayList<>(members);
  }

  /**
   * Errs toward true: a piece equal to 53, a range covering 53 (such as "50-60"), or any piece
   * that fails to parse (such as "53-", whose second bound is empty) counts as a possible DNS
   * match. "1000-2000" gives false, and a missing or JSON null port gives false.
   */
  private static boolean portMayContainDns(Object value) {
    if (value == null || value == JSONObject.NULL) return false;
    String text = value.toString();
    for (String range : text.split(",")) {
      try {
        String[] bounds = range.split("-", -1);
        if (bounds.length == 1 && Integer.parseInt(bounds[0]) == 53) return true;
        if (bounds.length == 2
            && Integer.parseInt(bounds[0]) <= 53
            && Integer.parseInt(bounds[1]) >= 53) return true;
      } catch (Exception e) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recognises the outbound shapes that adapt produces. Only the first outbound with the given tag
   * is examined, and any mismatch in that outbound returns false. Exact key counts from length()
   * make any added field disqualify the match.
   */
  private static boolean hasBridgeOutbound(
      JSONArray outbounds, String outboundTag, String inboundTag, boolean fakeOutbound) {
    for (int i = 0; i < outbounds.length(); i++) {
      JSONObject outbound = outbounds.optJSONObject(i);
      if (outbound == null || !outboundTag.equals(outbound.optString("tag"))) continue;
      JSONObject settings = outbound.optJSONObject("settings");
      if (!"dns".equals(outbound.optString("protocol")) || settings == null) return false;
      JSONArray rules = settings.optJSONArray("rules");
      if (rules == null) return false;
      // The single hijack-only form is accepted only when the Android fake-DNS flag is set.
      if (fakeOutbound
          && outbound.length() == 3
          && settings.length() == 1
          && rules.length() == 1) {
        JSONObject one = rules.optJSONObject(0);
        return one != null && one.length() == 1 && "hijack".equals(one.optString("action"));
      }
      if (rules.length() != 2) return false;
      JSONObject hijack = rules.optJSONObject(0);
      JSONObject terminal = rules.optJSONObject(1);
      if (hijack == null
          || hijack.length() != 2
          || !"hijack".equals(hijack.optString("action"))
          || !"1,28".equals(hijack.optString("qType"))
          || terminal == null) return false;
      // The refuse form has tag, protocol and settings; its second rule returns rCode 5.
      if (outbound.length() == 3
          && settings.length() == 1
          && terminal.length() == 2
          && "return".equals(terminal.optString("action"))
          && terminal.optInt("rCode") == 5) return true;
      // The forward form adds streamSettings, and its settings hold rules plus the three rewrite
      // fields; the rewrite port must pass integralPort and the network must be udp or tcp.
      if (outbound.length() != 4
          || settings.length() != 4
          || terminal.length() != 1
          || !"direct".equals(terminal.optString("action"))
          || !literalIP(settings.optString("rewriteAddress"))
          || integralPort(settings.opt("rewritePort")) == null
          || !("udp".equals(settings.optString("rewriteNetwork"))
              || "tcp".equals(settings.optString("rewriteNetwork")))) return false;
      JSONObject stream = outbound.optJSONObject("streamSettings");
      JSONObject sockopt = stream == null ? null : stream.optJSONObject("sockopt");
      if (stream == null || stream.length() != 1 || sockopt == null || sockopt.length() != 1) return false;
      String dialer = sockopt.optString("dialerProxy");
      if (!ownedTag(dialer, "dodo-app-tun-dns-forward")) return false;
      // The first outbound carrying the dialer tag decides: it must be a bare loopback whose only
      // setting points back at the capture inbound.
      for (int j = 0; j < outbounds.length(); j++) {
        JSONObject candidate = outbounds.optJSONObject(j);
        if (candidate != null && dialer.equals(candidate.optString("tag"))) {
          JSONObject loopback = candidate.optJSONObject("settings");
          return candidate.length() == 3
              && "loopback".equals(candidate.optString("protocol"))
              && loopback != null
              && loopback.length() == 1
              && inboundTag.equals(loopback.optString("inboundTag"));
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Matches the rule that adapt builds, which has exactly six keys: type, inboundTag, the address
   * array, port, network and outboundTag. Each value must equal what adapt writes.
   */
  private static boolean isBridgeRule(JSONObject rule, String inboundTag) {
    if (rule == null || rule.length() != 6) return false;
    if (!"field".equals(rule.optString("type"))) return false;
    if (!"53".equals(rule.optString("port"))) return false;
    if (!"tcp,udp".equals(rule.optString("network"))) return false;
    JSONArray inbounds = rule.optJSONArray("inboundTag");
    JSONArray ips = rule.optJSONArray("");
    String outbound = rule.optString("outboundTag", "");
    return inbounds != null
        && inbounds.length() == 1
        && inboundTag.equals(inbounds.optString(0))
        && ips != null
        && ips.length() == 1
        && ownedDnsCidr(ips.optString(0))
        && ownedTag(outbound, "dodo-app-tun-dns");
  }

  private static boolean ownedDnsCidr(String value) {
    // Only a /32 suffix is accepted; the three characters "/32" are stripped before the address is
    // checked.
    if (!value.endsWith("/32")) return false;
    String address = value.substring(0, value.length() - 3);
    return literalIP(address)
        && (address.startsWith("") || address.startsWith(""));
  }

  private static boolean ownedTag(String value, String base) {
    // The optional suffix is a hyphen and a positive number with no leading zero, the form
    // availableNonMemberTag appends.
    return value.matches(
        "" + base + "(?:-[1-9][0-9]*)?");
  }

  /**
   * Treats a missing key, JSON null and the empty string alike as unset.
   */
  private static boolean nonempty(Object value) {
    return value != null && value != JSONObject.NULL && !"".equals(value);
  }

  /**
   * Decides whether the hijack-only DNS outbound can be used. It requires no DNS scripts or system
   * hosts, only known dns keys, 1 to 64 servers that are all HTTPS endpoints, at most one plain
   * dns-protocol outbound, and that every rule that may catch DNS traffic sends it to that
   * outbound.
   */
  private static boolean supportsRawDnsPlan(
      JSONObject root,
      JSONObject dns,
      JSONArray outbounds,
      JSONObject routing,
      String inboundTag,
      Set<String> fakePools)
      throws JSONException {
    // A fakedns section is allowed only when supportedFakePools accepted it; the fakeDns spelling
    // is always refused.
    if (root.has("fakedns") && !root.isNull("fakedns") && fakePools == null) return false;
    if (root.has("fakeDns") && !root.isNull("fakeDns")) return false;
    if (dns.optBoolean("useSystemHosts", false)
        || nonempty(dns.opt("script"))
        || nonempty(routing.opt("script"))) return false;

    Set<String> dnsFields = new HashSet<>(Arrays.asList(
        "servers", "hosts", "clientIp", "tag", "queryStrategy", "disableCache",
        "serveStale", "serveExpiredTTL", "disableFallback", "disableFallbackIfMatch",
        "enableParallelQuery", "useSystemHosts", "script"));
    for (Iterator<String> keys = dns.keys(); keys.hasNext(); )
      if (!dnsFields.contains(keys.next())) return false;
    // Neither the dns section nor a server may reuse the capture inbound's tag.
    if (inboundTag.equals(dns.opt("tag"))) return false;
    JSONArray servers = dns.optJSONArray("servers");
    if (servers == null || servers.length() < 1 || servers.length() > 64) return false;
    for (int i = 0; i < servers.length(); i++) {
      Object value = servers.get(i);
      String address;
      if (value instanceof String) {
        address = (String) value;
      } else if (value instanceof JSONObject) {
        JSONObject server = (JSONObject) value;
        if (inboundTag.equals(server.opt("tag"))) return false;
        if (!(server.opt("address") instanceof String)) return false;
        address = server.getString("address");
      } else {
        return false;
      }
      // Only the first server may be the fakedns entry, and only when pools were accepted.
      if (fakePools != null && i == 0 && "fakedns".equalsIgnoreCase(address)) continue;
      if (!httpsEndpoint(address)) return false;
    }

    Set<String> dnsTags = new HashSet<>();
    int dnsOutbounds = 0;
    for (int i = 0; i < outbounds.length(); i++) {
      JSONObject outbound = outbounds.getJSONObject(i);
      if ("dns".equalsIgnoreCase(outbound.optString("protocol"))) {
        dnsOutbounds++;
        JSONObject settings = outbound.optJSONObject("settings");
        // The existing dns outbound must be unconfigured and have a non-empty tag so that rules
        // can target it.
        if (settings != null && settings.length() != 0) return false;
        if (outbound.has("streamSettings") || outbound.has("proxySettings")) return false;
        String outboundTag = optionalTag(outbound);
        if (outboundTag == null) return false;
        dnsTags.add(outboundTag);
      }
    }
    // With no dns outbound, dnsTags stays empty and any rule that may match DNS fails the check
    // below.
    if (dnsOutbounds > 1) return false;

    JSONArray rules = routing.optJSONArray("rules");
    if (rules != null) {
      for (int i = 0; i < rules.length(); i++) {
        JSONObject rule = rules.getJSONObject(i);
        // A rule counts when its port may include 53 or its protocol text mentions dns in any
        // case; such a rule may only use the listed keys.
        Object protocol = rule.opt("protocol");
        boolean mayMatch = portMayContainDns(rule.opt("port"))
            || (protocol != null
                && protocol != JSONObject.NULL
                && protocol.toString().toLowerCase(Locale.ROOT).contains("dns"));
        if (!mayMatch) continue;
        Set<String> fields = new HashSet<>(Arrays.asList(
            "type", "port", "protocol", "network", "inboundTag",
            "outboundTag", "ruleTag"));
        if (!dnsTags.contains(rule.optString("outboundTag"))) return false;
        for (Iterator<String> keys = rule.keys(); keys.hasNext(); )
          if (!fields.contains(keys.next())) return false;
      }
    }
    return true;
  }

  private static PlainFallback plainFallback(JSONObject dns) throws JSONException {
    Object script = dns.opt("script");
    if (script != null && script != JSONObject.NULL && !"".equals(script)) return null;
    JSONArray servers = dns.optJSONArray("servers");
    if (servers == null || servers.length() > 64) return null;
    for (int i = 0; i < servers.length(); i++) {
      Object value = servers.opt(i);
      JSONObject object = null;
      String address;
      Integer port = null;
      if (value instanceof String) {
        address = (String) value;
      } else if (value instanceof JSONObject) {
        object = (JSONObject) value;
        Object domains = object.opt("domains");
        // Servers limited to domains are skipped unless the list is an empty array.
        if (domains != null
            && domains != JSONObject.NULL
            && !(domains instanceof JSONArray && ((JSONArray) domains).length() == 0))
          continue;
        Object skip = object.opt("skipFallback");
        // Any skipFallback value other than absent, JSON null or false skips the server.
        if (skip != null
            && skip != JSONObject.NULL
            && !Boolean.FALSE.equals(skip)) continue;
        if (!(object.opt("address") instanceof String)) continue;
        address = object.getString("address");
        if (object.has("port")) {
          // A port key that is not an integer from 1 to 65535 skips the server instead of
          // defaulting to 53.
          port = integralPort(object.opt("port"));
          if (port == null) continue;
        }
      } else continue;
      if (literalIP(address) && !"".equals(address)) {
        return new PlainFallback(address, port == null ? 53 : port, "udp");
      }
      try {
        URI uri = new URI(address);
        String scheme = uri.getScheme() == null
            ? ""
            : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        // URI.getHost returns IPv6 hosts in brackets; they are removed so literalIP sees the bare
        // address.
        if (host != null && host.startsWith("[") && host.endsWith("]"))
          host = host.substring(1, host.length() - 1);
        if (("tcp".equals(scheme) || "tcp+local".equals(scheme))
            && literalIP(host)
            && !"".equals(host)
            && uri.getUserInfo() == null
            && uri.getQuery() == null
            && uri.getFragment() == null
            && (uri.getPath() == null || uri.getPath().isEmpty())) {
          // getPort returns -1 when the URI names no port, in which case 53 is used.
          int selected = uri.getPort() == -1 ? 53 : uri.getPort();
          if (selected >= 1 && selected <= 65535)
            return new PlainFallback(host, selected, "tcp");
        }
      } catch (Exception ignored) {
      }
    }
    return null;
  }

  /**
   * Reads only the first routing rule and returns the address part of its /32 entry. Any parse
   * error or mismatch is swallowed and rethrown as the common invalid error.
   */
  public static String systemDnsAddress(String config) {
    try {
      JSONObject routing = new JSONObject(config).optJSONObject("routing");
      JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
      JSONObject rule = rules == null ? null : rules.optJSONObject(0);
      JSONArray ips = rule == null ? null : rule.optJSONArray("");
      String cidr = ips == null ? "" : ips.optString(0);
      if (rule != null
          && ownedTag(rule.optString("outboundTag"), "dodo-app-tun-dns")
          && ownedDnsCidr(cidr)) return cidr.substring(0, cidr.length() - 3);
    } catch (Exception ignored) {
    }
    throw invalid();
  }

  /**
   * Accepts https and https+local in any case, with a host, no user info or fragment, and a port
   * that is absent or from 1 to 65535. Paths and queries are allowed, and a parse failure gives
   * false.
   */
  private static boolean httpsEndpoint(String value) {
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme();
      return ("https".equalsIgnoreCase(scheme)
              || "https+local".equalsIgnoreCase(scheme))
          && uri.getHost() != null
          && uri.getUserInfo() == null
          && uri.getFragment() == null
          && (uri.getPort() == -1
              || (uri.getPort() >= 1 && uri.getPort() <= 65535));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the distinct fake-DNS pool strings when the whole fake setup fits, otherwise null. It
   * requires exactly the servers fakedns and then one HTTPS endpoint, no parallel query and no
   * disabled fallback, one or two pool entries with only ipPool and an integral poolSize, a
   * matching query strategy, an AsIs or unset routing domain strategy, and compatible sniffing on
   * the capture inbound.
   */
  private static Set<String> supportedFakePools(
      JSONObject root, JSONObject dns, JSONArray inbounds, String inboundTag, JSONObject routing)
      throws JSONException {
    Object value = root.opt("fakedns");
    if (value == null || value == JSONObject.NULL) return null;
    JSONArray dnsServers = dns.optJSONArray("servers");
    if (dnsServers == null
        || dnsServers.length() != 2
        || !(dnsServers.opt(0) instanceof String)
        || !(dnsServers.opt(1) instanceof String)
        || !"fakedns".equalsIgnoreCase(dnsServers.getString(0))
        || !httpsEndpoint(dnsServers.getString(1))
        || dns.optBoolean("enableParallelQuery", false)
        || dns.optBoolean("disableFallback", false)) return null;
    JSONArray source;
    if (value instanceof JSONObject) {
      // A single object is wrapped so that both forms go through the same entry loop.
      source = new JSONArray().put((JSONObject) value);
    } else if (value instanceof JSONArray) {
      source = (JSONArray) value;
    } else {
      return null;
    }
    if (source.length() < 1 || source.length() > 2) return null;
    Set<String> result = new LinkedHashSet<>();
    for (int i = 0; i < source.length(); i++) {
      JSONObject entry = source.optJSONObject(i);
      if (entry == null
          || entry.length() != 2
          || !entry.has("ipPool")
          || !entry.has("poolSize")
          || integralPort(entry.opt("poolSize")) == null) return null;
      String pool = entry.optString("ipPool");
      if ((!"".equals(pool) && !"".equals(pool))
          || !result.add(pool)) return null;
    }
    // Case, underscores and hyphens are dropped before comparison, so "Use_IP4" becomes "useip4";
    // the default "UseIP" becomes "useip", which requires both pools.
    String strategy = dns.optString("queryStrategy", "UseIP")
        .toLowerCase(Locale.ROOT)
        .replace("_", "")
        .replace("-", "");
    if ("useip4".equals(strategy)
        || "".equals(strategy)) {
      if (!result.contains("")) return null;
    } else if ("useip6".equals(strategy)
        || "".equals(strategy)) {
      if (!result.contains("")) return null;
    } else if (!(strategy.isEmpty() || "useip".equals(strategy))) {
      return null;
    } else if (result.size() != 2) return null;
    if (nonempty(routing.opt("domainStrategy"))
        && !"asis".equalsIgnoreCase(routing.optString("domainStrategy"))) return null;

    for (int i = 0; i < inbounds.length(); i++) {
      JSONObject inbound = inbounds.getJSONObject(i);
      if (!inboundTag.equals(inbound.optString("tag"))) continue;
      // Missing sniffing is accepted, because adapt later writes the required sniffing block
      // itself.
      if (!inbound.has("sniffing") || inbound.isNull("sniffing")) return result;
      JSONObject sniffing = inbound.optJSONObject("sniffing");
      if (sniffing == null
          || !sniffing.optBoolean("enabled", false)
          || !sniffing.optBoolean("metadataOnly", false)
          || sniffing.optBoolean("routeOnly", false)) return null;
      // Existing sniffing must use only these four keys and override the destination with fakedns
      // alone.
      Set<String> fields = new HashSet<>(Arrays.asList("enabled", "metadataOnly", "routeOnly", "destOverride"));
      for (Iterator<String> keys = sniffing.keys(); keys.hasNext(); )
        if (!fields.contains(keys.next())) return null;
      JSONArray override = sniffing.optJSONArray("destOverride");
      return override != null
              && override.length() == 1
              && "fakedns".equalsIgnoreCase(override.optString(0))
          ? result
          : null;
    }
    return null;
  }

  /**
   * Both the character count and the UTF-8 byte count of the serialized result must stay within 2
   * MiB (2,097,152).
   */
  private static String boundedRuntimeJson(JSONObject root) {
    String text = root.toString();
    if (text.length() > 2 * 1024 * 1024
        || text.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) throw invalid();
    return text;
  }

  /**
   * Text longer than 45 characters is rejected at once. A colon selects the IPv6 path, where a
   * throw from InetAddress.getByName yields false. Otherwise the text needs exactly four
   * dot-separated parts, each at most 255; limit -1 keeps empty parts, so "1.2.3." still yields
   * four parts, with an empty last one.
   */
  private static boolean literalIP(String value) {
    if (value == null || value.isEmpty() || value.length() > 45) return false;
    if (value.indexOf(':') >= 0) {
      if (!value.matches("")) return false;
      try {
        InetAddress.getByName(value);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    String[] p = value.split("\\.", -1);
    if (p.length != 4) return false;
    for (String part : p)
      if (!part.matches("") || Integer.parseInt(part) > 255) return false;
    return true;
  }

  /**
   * Only JSON numbers are accepted, so "53" as a string gives null. 53.0 passes, while 53.5 fails
   * because intValue gives 53. 4294967349 wraps to 53 under intValue but differs as a double, so
   * it is rejected.
   */
  private static Integer integralPort(Object value) {
    if (!(value instanceof Number)) return null;
    Number number = (Number) value;
    double exact = number.doubleValue();
    int port = number.intValue();
    if (port < 1 || port > 65535 || exact != port) return null;
    return port;
  }

  private static JSONObject optionalObject(JSONObject o, String name) {
    Object v = o.opt(name);
    if (v == null || v == JSONObject.NULL) return null;
    return requireObject(v);
  }

  private static JSONObject requireObject(Object v) {
    if (!(v instanceof JSONObject)) throw invalid();
    return (JSONObject) v;
  }

  private static JSONArray requireArray(JSONObject o, String name) {
    JSONArray v = optionalArray(o, name);
    if (v == null) throw invalid();
    return v;
  }

  /**
   * An empty tag counts as absent; a non-string tag, surrounding whitespace or more than 256
   * characters is invalid.
   */
  private static String optionalTag(JSONObject o) {
    Object v = o.opt("tag");
    if (v == null || v == JSONObject.NULL) return null;
    if (!(v instanceof String)) throw invalid();
    String tag = (String) v;
    if (tag.isEmpty()) return null;
    if (!tag.equals(tag.trim()) || tag.length() > 256) throw invalid();
    return tag;
  }

  /**
   * Every rejection shares one message; callers throw the returned exception themselves.
   */
  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Unsupported Android TUN DNS configuration");
  }

  /**
   * The resolver that the non-fake bridge forwards to; adapt copies these fields into the rewrite
   * settings, with network set to udp or tcp.
   */
  public static final class PlainFallback {
    final String address;
    final int port;
    final String network;

    public PlainFallback(String address, int port, String network) {
      this.address = address;
      this.port = port;
      this.network = network;
    }
  }

  public static String adapt(String configContent, boolean hasFakeDnsAndroidApi) {
    // Null or oversized input is refused before parsing, using the same 2 MiB limit for characters
    // and bytes.
    if (configContent == null
        || configContent.length() > 2 * 1024 * 1024
        || configContent.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) {
      throw invalid();
    }
    try {
      JSONObject root = new JSONObject(configContent);
      JSONArray inbounds = requireArray(root, "inbounds");
      JSONArray outboundArray = requireArray(root, "outbounds");
      // At most 256 inbounds and between 1 and 2048 outbounds are accepted.
      if (inbounds.length() > 256 || outboundArray.length() == 0 || outboundArray.length() > 2048)
        throw invalid();
      Set<String> tags = new HashSet<>();
      String inboundTag = null;
      int matchedInbounds = 0;
      // Inbound, outbound and balancer tags share one set used for collision checks; duplicates
      // are invalid only within inbounds and within outbounds.
      for (int i = 0; i < inbounds.length(); i++) {
        JSONObject inbound = requireObject(inbounds.opt(i));
        String tag = optionalTag(inbound);
        if (tag != null && !tags.add(tag)) throw invalid();
        // Exactly one inbound may have the protocol compared here, and it must carry a tag; DNS
        // traffic is captured from that inbound.
        if ("".equals(inbound.optString("protocol"))) {
          matchedInbounds++;
          inboundTag = tag;
        }
      }
      if (matchedInbounds != 1 || inboundTag == null) throw invalid();
      // Insertion order is kept so that frozen selectors list outbound tags in config order.
      Set<String> outboundTags = new LinkedHashSet<>();
      for (int i = 0; i < outboundArray.length(); i++) {
        String tag = optionalTag(requireObject(outboundArray.opt(i)));
        if (tag != null) {
          if (!outboundTags.add(tag)) throw invalid();
          tags.add(tag);
        }
      }
      JSONObject routing = optionalObject(root, "routing");
      // A created routing object is attached to root only at the end, after the new rules are
      // added.
      if (routing == null) routing = new JSONObject();
      JSONArray rules = optionalArray(routing, "rules");
      if (rules == null) rules = new JSONArray();
      if (rules.length() > 8192) throw invalid();
      // Every rule must be an object before anything else is inspected or changed.
      for (int i = 0; i < rules.length(); i++) requireObject(rules.opt(i));

      JSONArray balancers = optionalArray(routing, "balancers");
      if (balancers != null)
        for (int i = 0; i < balancers.length(); i++) {
          String tag = optionalTag(requireObject(balancers.opt(i)));
          if (tag != null) tags.add(tag);
        }

      JSONObject dns = optionalObject(root, "dns");
      if (dns == null) {
        // Without a dns section, fall back to fixed public resolvers.
        dns =
            new JSONObject()
                .put("servers", new JSONArray().put("8.8.8.8").put("8.8.4.4"));
        root.put("dns", dns);
      }

      // An already bridged config is returned without further rewriting; a default dns section
      // added above is still included.
      JSONObject bridgeRule = rules.optJSONObject(0);
      if (isBridgeRule(bridgeRule, inboundTag)
          && hasBridgeOutbound(
              outboundArray,
              bridgeRule.optString("outboundTag"),
              inboundTag,
              hasFakeDnsAndroidApi))
        return boundedRuntimeJson(root);

      // Every string value in the config joins tags, so generated tags and the capture address
      // avoid anything the config already mentions.
      collectStrings(root, tags, 0, new int[] {SUPPLIED_MAX_FIELD});
      // Runs before any outbound is added, so frozen selectors list only the configured outbounds.
      freezeMatchAllSelectors(root, routing, outboundTags);
      List<String> selectorMembers = selectorPrefixes(root, routing);
      String outboundTag = availableNonMemberTag("dodo-app-tun-dns", tags, selectorMembers);
      // Reserving the tag keeps the later forward and blackhole tags distinct from it.
      tags.add(outboundTag);
      Set<String> fakePools =
          hasFakeDnsAndroidApi
              ? supportedFakePools(root, dns, inbounds, inboundTag, routing)
              : null;
      boolean fakeOutbound =
          hasFakeDnsAndroidApi && supportsRawDnsPlan(
              root, dns, outboundArray, routing, inboundTag, fakePools);
      // The address must not fall inside any CIDR string found in the config; when none is free,
      // the non-fake plan is used instead.
      String address = fakeOutbound ? availableDnsAddress(tags, fakePools) : "";
      if (address == null) fakeOutbound = false;
      address = fakeOutbound ? address : "";
      PlainFallback fallback = plainFallback(dns);
      // This tag is not added to tags; the only later allocation happens on the fake path, where
      // this tag is null.
      String fallbackTag =
          fakeOutbound || fallback == null ? null
              : availableNonMemberTag(
                  "dodo-app-tun-dns-forward", tags, selectorMembers);
      // The fake plan hijacks every query type; otherwise only types 1 and 28 (A and AAAA records)
      // are hijacked and the second action handles the rest.
      JSONArray actions =
          new JSONArray()
              .put(
                  fakeOutbound
                      ? new JSONObject().put("action", "hijack")
                      : new JSONObject().put("action", "hijack").put("qType", "1,28"));

      JSONObject dnsOutbound =
          new JSONObject()
              .put("tag", outboundTag)
              .put("protocol", "dns")
              .put("settings", new JSONObject().put("rules", actions));

      // With a resolver, other queries are sent directly to it through a loopback outbound that
      // re-enters the capture inbound. Without one, they are answered with rCode 5 (REFUSED).
      // These are the shapes hasBridgeOutbound accepts.
      if (!fakeOutbound) {
        if (fallback != null) {
          dnsOutbound
              .getJSONObject("settings")
              .put("rewriteAddress", fallback.address)
              .put("rewritePort", fallback.port)
              .put("rewriteNetwork", fallback.network);
          actions.put(new JSONObject().put("action", "direct"));
          dnsOutbound.put(
              "streamSettings",
              new JSONObject()
                  .put("sockopt", new JSONObject().put("dialerProxy", fallbackTag)));
        } else actions.put(new JSONObject().put("action", "return").put("rCode", 5));
      }
      // New outbounds are appended, so the existing outbounds keep their order.
      outboundArray.put(dnsOutbound);
      if (fallbackTag != null)
        outboundArray.put(
            new JSONObject()
                .put("tag", fallbackTag)
                .put("protocol", "loopback")
                .put("settings", new JSONObject().put("inboundTag", inboundTag)));

      // Builds the six-key rule whose shape isBridgeRule checks on a later call.
      JSONObject ruleObject =
          new JSONObject()
              .put("type", "field")
              .put("inboundTag", new JSONArray().put(inboundTag))
              .put("", new JSONArray().put(address + "/32"))
              .put("port", "53")
              .put("network", "tcp,udp")
              .put("outboundTag", outboundTag);
      JSONArray newRules = new JSONArray().put(ruleObject);
      // Traffic from the capture inbound to a fake pool address goes to a new blackhole outbound,
      // and the inbound's sniffing is set to the block that supportedFakePools accepts.
      if (fakeOutbound && fakePools != null) {
        String unmappedTag =
            availableNonMemberTag("dodo-fakedns-unmapped", tags, selectorMembers);
        outboundArray.put(
            new JSONObject()
                .put("tag", unmappedTag)
                .put("protocol", "blackhole")
                .put("settings", new JSONObject()));
        JSONArray pools = new JSONArray();
        for (String pool : fakePools) pools.put(pool);
        newRules.put(
            new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put(inboundTag))
                .put("", pools)
                .put("network", "tcp,udp")
                .put("outboundTag", unmappedTag));
        for (int i = 0; i < inbounds.length(); i++) {
          JSONObject inbound = inbounds.getJSONObject(i);
          if (inboundTag.equals(inbound.optString("tag")) && "".equals(inbound.optString("protocol"))) {
            inbound.put("sniffing", new JSONObject().put("enabled", true)
                .put("metadataOnly", true)
                .put("routeOnly", false)
                .put("destOverride", new JSONArray().put("fakedns")));
          }
        }
      }
      // The configured rules follow the new ones, so the bridge rules come first.
      for (int i = 0; i < rules.length(); i++) newRules.put(rules.get(i));
      routing.put("rules", newRules);
      root.put("routing", routing);
      return boundedRuntimeJson(root);
    } catch (JSONException exception) {
      throw invalid();
    }
  }
}
