/*
 * Written from its callers (RescueChannelStore, EnvelopeError, RejectionException, ChannelBatch):
 * the signed envelope a rescue channel list comes in, shaped as the other signed envelopes of the
 * tree (app.directory.Directory, SubscriptionMoveCodec): {"kid", "payload", "signature"}, the
 * payload Base64url JSON signed with Ed25519 by the key named by kid. The payload holds
 * {"v": 1, "scope", "serial", "expiresAt", "channels"}: the scope's key ("global" or the host's
 * identifier), a serial that only grows, an expiry and the share links of the channels. Every
 * failure throws RejectionException with the EnvelopeError of the step that failed.
 */
package app.rescue

import app.directory.Directory
import app.subscription.LinkParser
import java.security.MessageDigest
import org.json.JSONObject

// A verified envelope: its serial (ChannelBatch.timestamp) and channel links (ChannelBatch.items)
typealias RescuePayload = ChannelBatch

// One channel of an envelope: a proxy share link (vless://, trojan://, ...)
typealias RescueItem = String

/** A verified envelope whose serial is not newer than the stored one. */
class StaleEnvelopeException(val rejection: EnvelopeError) : Exception(rejection.name)

object RescueEnvelope {
    /**
     * The signing keys by key id. No key is in the tree (as the backend directory's keys are
     * blank), so every envelope fails its check with UNKNOWN_KEY.
     */
    val signingKeys: Map<Int, String> = emptyMap()

    /** A host identifier: 64 lowercase hex digits. */
    val HASH_PATTERN = Regex("[0-9a-f]{64}")

    /** The key a host's records and envelopes carry: SHA-256 of the host name, in hex. */
    fun hostIdentifier(host: String): String =
        MessageDigest.getInstance("SHA-256").digest(host.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Checks [data] against [publicKeys] and [scope]; with a [timestamp], an expired envelope is
     * refused too (the cached copy is read again with none).
     */
    fun parseEnvelope(data: ByteArray, scope: Scope, timestamp: Long?, publicKeys: Map<Int, String>, key: String): RescuePayload {
        if (data.size > 65_536) reject(EnvelopeError.SIZE)
        val envelope = try {
            JSONObject(String(data, Charsets.UTF_8))
        } catch (e: Exception) {
            reject(EnvelopeError.ENVELOPE)
        }
        if (Directory.keySet(envelope) != setOf("kid", "payload", "signature")) reject(EnvelopeError.ENVELOPE)
        val keyId = envelope.opt("kid") as? Int ?: reject(EnvelopeError.ENVELOPE)
        val payload = Directory.base64(envelope.opt("payload") as? String ?: reject(EnvelopeError.ENVELOPE)) ?: reject(EnvelopeError.ENVELOPE)
        val signature = Directory.base64(envelope.opt("signature") as? String ?: reject(EnvelopeError.ENVELOPE)) ?: reject(EnvelopeError.ENVELOPE)
        val publicKey = publicKeys[keyId]?.let { Directory.base64(it) } ?: reject(EnvelopeError.UNKNOWN_KEY)
        if (!Directory.signatureValid(publicKey, payload, signature)) reject(EnvelopeError.SIGNATURE)
        val fields = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (e: Exception) {
            reject(EnvelopeError.FIELDS)
        }
        if (Directory.keySet(fields) != setOf("v", "scope", "serial", "expiresAt", "channels")) reject(EnvelopeError.FIELDS)
        if (fields.opt("v") != 1) reject(EnvelopeError.VERSION)
        val scopeKey = when (scope) {
            SubscriptionErrorEvent -> "global"
            is Host -> hostIdentifier(scope.host)
        }
        if (fields.opt("scope") != scopeKey) reject(EnvelopeError.KIND)
        val serial = (fields.opt("serial") as? Number)?.toLong() ?: reject(EnvelopeError.FIELDS)
        val expiresAt = (fields.opt("expiresAt") as? Number)?.toLong() ?: reject(EnvelopeError.DATE)
        if (timestamp != null && expiresAt <= timestamp) reject(EnvelopeError.EXPIRED)
        val channels = Directory.stringList(fields.opt("channels")) ?: reject(EnvelopeError.ENTRY)
        if (channels.isEmpty() || channels.any { !LinkParser.isProxyLink(it) }) reject(EnvelopeError.ENTRY)
        return ChannelBatch(scope, serial, channels)
    }

    /** Refuses an envelope whose serial is not newer than [latestVersion], the stored one. */
    fun checkVersion(items: RescuePayload, latestVersion: Long?) {
        if (latestVersion == null) return
        if (items.timestamp == latestVersion) throw StaleEnvelopeException(EnvelopeError.ALREADY_APPLIED)
        if (items.timestamp < latestVersion) throw StaleEnvelopeException(EnvelopeError.ROLLBACK)
    }

    private fun reject(error: EnvelopeError): Nothing = throw RejectionException(error)
}
