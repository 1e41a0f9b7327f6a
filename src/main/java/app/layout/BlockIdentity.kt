/*
 * The domains and provider ids that identify the service of a subscription (BlockRules.buildIdentity
 * collects them, matchRule hashes them). Hosts are normalized by BlockRules.normalizeHost; URLs
 * give their host; null, blank or unusable values are left out.
 */
package app.layout

class BlockIdentity {
    val providerDomains = LinkedHashSet<String>()
    val providerKeywords = LinkedHashSet<String>()

    fun addUrl(url: String?) {
        val host = url?.trim()?.let { BlockRules.urlPattern.find(it) }?.groupValues?.get(1)
        addHost(host)
    }

    fun addHost(host: String?) {
        BlockRules.normalizeHost(host)?.let { providerDomains.add(it) }
    }

    fun addProvider(providerId: String?) {
        providerId?.trim()?.takeIf { it.isNotEmpty() }?.let { providerKeywords.add(it) }
    }
}
