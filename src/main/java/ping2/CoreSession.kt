/*
 * What OutboundConfigParser makes of a config: a plain TCP proxy with its host and port, a config
 * only the core can measure (INVALID for the TCP path), or one on a UDP transport that no probe
 * fits (UNSUPPORTED). PingSupport picks the probe kind by the kind's ordinal.
 */
package ping2

data class CoreSession(val kind: Protocol, val target: Pair<String, Int>?) {
    companion object {
        @JvmField val INVALID = CoreSession(Protocol.CORE_HTTP, null)
        @JvmField val UNSUPPORTED = CoreSession(Protocol.UNSUPPORTED_UDP, null)
    }
}
