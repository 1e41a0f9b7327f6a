/*
 * Gathers distinct hosts and keywords in the order they are first added. BlockRules normalizes
 * hosts and extracts the host from a URL. Null, rejected and duplicate input is dropped without
 * error.
 */
package app.layout

class TopicCollector {
  val domains = ArrayList<String>()
  val keywords = ArrayList<String>()

  fun addDomain(hostOrUrlHost: String?) {
    val host = BlockRules.normalizeHost(hostOrUrlHost) ?: return
    if (host !in domains) domains.add(host)
  }
  fun addKeyword(raw: String?) {
    val kw = raw?.trim()?.lowercase() ?: return
    // A keyword is kept only if it is non-empty after trimming and lowercasing, and at most 128
    // UTF-8 bytes long.
    if (kw.isEmpty() || kw.toByteArray(Charsets.UTF_8).size > 128) return
    if (kw !in keywords) keywords.add(kw)
  }
  /**
   * Only capture group 1 of the first urlPattern match is used. A null URL, no match, or a host
   * that normalizeHost rejects adds nothing.
   */
  fun addDomainFromUrl(url: String?) {
    val host = url?.trim()
      ?.let { BlockRules.urlPattern.find(it)?.groupValues?.get(1) }
      ?.let { BlockRules.normalizeHost(it) }
    if (host != null && host !in domains) domains.add(host)
  }

}
