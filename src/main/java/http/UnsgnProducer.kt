/*
 * The reply ProfileMigrator.fetchResponse returns: the requested URL, status, lowercased headers
 * and body bytes. Written from that caller.
 */
package http

class UnsgnProducer(
    @JvmField val url: String,
    @JvmField val status: Int,
    @JvmField val headers: Map<String, String>,
    @JvmField val body: ByteArray,
)
