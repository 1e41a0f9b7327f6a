/*
 * A subscription's server-address bootstrap: the DNS domain and resolver address its servers are
 * looked up through, for the subscription URL whose digest is sourceDigest; invalid marks one that
 * failed its checks.
 */
package dns

class ServerAddressBootstrap(
    val enabled: Boolean,
    val sourceDigest: String,
    val dnsDomain: String?,
    val dnsIp: String?,
    val invalid: Boolean,
)
