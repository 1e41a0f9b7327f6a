/*
 * Turns a signed JSON envelope into a ChannelBatch of sealed per-host entries, then opens the one
 * entry that belongs to a given subscription id. parseEnvelope caps the size and checks the
 * envelope shape. It then looks up the signing key by its id in the caller's map and verifies the
 * signature over the raw payload bytes, and only after that does it parse and bound the payload
 * fields. unsealSubscription takes such a batch, finds its entry by a name derived from the id,
 * decrypts it with AES-GCM under a SHA-256 key of the id and re-validates the inner JSON. Every
 * failure goes through reject, which throws ProfileRejectedException carrying a ConnectionStatus
 * for the stage that failed.
 */
package app.subscription

import app.directory.Directory
import app.rescue.ChannelBatch
import java.security.MessageDigest
import java.util.HashSet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.floor
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import org.json.JSONArray
import org.json.JSONObject

/** Decodes signed subscription-move envelopes and unseals the entry that belongs to a subscription. */
internal object SubscriptionMoveCodec {

    val signingKeys = mapOf(
        "dodo-moves-2026a" to "rob0A7TSrCGxC_s87Kpu723io-UkF61U6z8tAtaLq0w",
        "dodo-moves-2026b" to "9Urt5jjaLA6160IbTq1cEy9B6xlh4lDvO4JDyWtSVl0",
    )
    /**
     * Regex.matches tests the whole string, so a host hash must be exactly 64 lowercase hex
     * digits; uppercase fails.
     */
    val hashPattern = "[0-9a-f]{64}".toRegex()
    /**
     * Only the lowercase, hyphenated 8-4-4-4-12 form is accepted.
     */
    val uuidPattern = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}".toRegex()

    /**
     * Unwrap the entry that belongs to [subscriptionId]. We look it up by the entry name derived
     * from it, decrypt with a key hashed from [subscriptionId], then re-validate every field.
     */
    fun unsealSubscription(batch: ChannelBatch, subscriptionId: String): HostInfo {
        // The same name is passed as AAD at decryption, so a sealed blob copied under another
        // entry's name fails authentication.
        val entryName = HostNames.subscriptionMoveId(subscriptionId)
        val entry = batch.items.find { it.name == entryName } ?: reject(ConnectionStatus.NO_ENTRY)
        // SHA-256 always yields 32 bytes, which is the key length decryptAesGcm requires.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("dodo-subscription-move/key/v1\n$subscriptionId".toByteArray(Charsets.UTF_8))
        // Any decryption failure (too short, wrong key, tag mismatch) comes back as null and maps
        // to SEALED.
        val plaintext = decryptAesGcm(entry.data, key, entryName) ?: reject(ConnectionStatus.SEALED)
        val content = try {
            JSONObject(String(plaintext, Charsets.UTF_8))
        } catch (e: Exception) {
            reject(ConnectionStatus.PLAINTEXT)
        }
        val fields = Directory.keySet(content)
        // The key set must match exactly: providerKey is the only optional field, and any extra or
        // missing key is rejected.
        if (fields != setOf("providerId", "primary", "hosts") && fields != setOf("providerId", "providerKey", "primary", "hosts")) reject(ConnectionStatus.PLAINTEXT)

        val providerId = (content.opt("providerId") as? String)?.takeIf { uuidPattern.matches(it) } ?: reject(ConnectionStatus.PLAINTEXT)
        val providerKey = if (content.has("providerKey")) {
            val k = content.opt("providerKey") as? String ?: reject(ConnectionStatus.PLAINTEXT)
            // The key must already be in canonical form; a value that KeyFormat.canonical would
            // change is rejected rather than rewritten.
            if (KeyFormat.canonical(k) != k) reject(ConnectionStatus.PLAINTEXT)
            k
        } else null

        val hosts = Directory.stringList(content.opt("hosts")) ?: reject(ConnectionStatus.PLAINTEXT)
        // Hosts must number 1 to 8 with no duplicates, and must not include the subscription id
        // itself.
        if (hosts.size !in 1..8 || hosts.distinct().size != hosts.size || subscriptionId in hosts) reject(ConnectionStatus.PLAINTEXT)
        if (hosts.any { host -> HostNames.normalizeHost(host) != host }) reject(ConnectionStatus.PLAINTEXT)
        val primary = content.opt("primary") as? String ?: reject(ConnectionStatus.PLAINTEXT)
        // The primary host must be the last one listed; for hosts [a, b], primary must be b.
        if (primary != hosts.last()) reject(ConnectionStatus.PLAINTEXT)

        // The expiry comes from the whole batch, not from the entry.
        return HostInfo(entryName, entry.serial, providerId, providerKey, primary, hosts, batch.expiresAtMillis)
    }

    /** Verify and validate a whole channel, returning its [ChannelBatch]; duplicate host hashes are rejected. */
    fun parseEnvelope(
        data: ByteArray,
        currentTimeMillis: Long,
        isServerRaw: Boolean,
        publicKeys: Map<String, String>,
    ): ChannelBatch {
        // Raw server data may be up to 256 KiB and anything else up to 8 KiB, and the limit is
        // checked before any parsing.
        val maxSize = if (isServerRaw) 262_144 else 8_192
        if (data.size > maxSize) reject(ConnectionStatus.ENVELOPE)
        val envelope = try {
            JSONObject(String(data, Charsets.UTF_8))
        } catch (e: Exception) {
            reject(ConnectionStatus.ENVELOPE)
        }
        if (Directory.keySet(envelope) != setOf("kid", "payload", "signature")) reject(ConnectionStatus.ENVELOPE)
        val keyId = envelope.opt("kid") as? String ?: reject(ConnectionStatus.ENVELOPE)
        val payload = envelope.opt("payload") as? String ?: reject(ConnectionStatus.ENVELOPE)
        val payloadBytes = Directory.decodeBase64(payload) ?: reject(ConnectionStatus.ENVELOPE)
        val signature = Directory.decodeBase64(envelope.opt("signature") as? String ?: reject(ConnectionStatus.ENVELOPE)) ?: reject(ConnectionStatus.ENVELOPE)
        // An unknown kid, or a stored key that fails to decode, is reported as UNKNOWN_KEY.
        val publicKeyBytes = publicKeys[keyId]?.let { Directory.decodeBase64(it) } ?: reject(ConnectionStatus.UNKNOWN_KEY)
        if (publicKeyBytes.size != 32) reject(ConnectionStatus.UNKNOWN_KEY)
        // The signature covers the decoded payload bytes, and the payload JSON is parsed only
        // after it verifies.
        if (!Directory.verifySignature(publicKeyBytes, payloadBytes, signature)) reject(ConnectionStatus.SIGNATURE)

        val data = try {
            JSONObject(String(payloadBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            reject(ConnectionStatus.FIELDS)
        }
        if (Directory.keySet(data) != setOf("v", "kind", "issuedAt", "expiresAt", "entries")) reject(ConnectionStatus.FIELDS)
        // v must be numeric and integral with value 1, so 1.0 passes while the string "1" or 2
        // fails.
        val isIntegral = data.opt("v").let { v -> v is Number && v.toDouble().let { d -> d.isFinite() && d == floor(d) && d.toLong() in 1..1 } }
        if (!isIntegral || data.opt("kind") != "dodo-subscription-moves") reject(ConnectionStatus.KIND)
        val issuedAt: Long = Directory.parseTimestamp(data.opt("issuedAt")) ?: reject(ConnectionStatus.DATE)
        val expiresAt: Long = Directory.parseTimestamp(data.opt("expiresAt")) ?: reject(ConnectionStatus.DATE)
        // The validity window must be positive and at most 30 days long.
        if (expiresAt <= issuedAt || expiresAt - issuedAt > 30.days.inWholeMilliseconds) reject(ConnectionStatus.DATE)
        // issuedAt may run up to 5 minutes ahead of the local clock; with now = 1_000_000 ms,
        // issuedAt 1_200_000 passes and 1_400_000 fails. The batch is expired once now reaches
        // expiresAt.
        if (issuedAt > currentTimeMillis + 5.minutes.inWholeMilliseconds || expiresAt <= currentTimeMillis) reject(ConnectionStatus.EXPIRED)

        val entries = data.opt("entries") as? JSONArray ?: reject(ConnectionStatus.ENTRIES)
        if (entries.length() > 4_096) reject(ConnectionStatus.ENTRIES)
        val result = ArrayList<Payload>(entries.length())
        val hashes = HashSet<String>()
        for (i in 0 until entries.length()) {
            val entry = entries.opt(i) as? JSONObject ?: reject(ConnectionStatus.ENTRIES)
            if (Directory.keySet(entry) != setOf("hostHash", "serial", "sealed")) reject(ConnectionStatus.ENTRIES)
            val hostHash = entry.opt("hostHash") as? String ?: reject(ConnectionStatus.ENTRIES)
            if (!hostHash.matches(hashPattern)) reject(ConnectionStatus.ENTRIES)
            val serial = entry.opt("serial").let { s ->
                if (s !is Number) reject(ConnectionStatus.ENTRIES)
                val d = s.toDouble()
                // The serial must be a whole number from 1 to 2^53−1, the largest integer a double
                // holds exactly, so toLong below loses nothing.
                if (!d.isFinite() || d != floor(d) || d < 1 || d > 9_007_199_254_740_991.0) reject(ConnectionStatus.ENTRIES)
                s.toLong()
            }
            val sealed = Directory.decodeBase64(entry.opt("sealed") as? String ?: reject(ConnectionStatus.ENTRIES)) ?: reject(ConnectionStatus.ENTRIES)
            // HashSet.add returns false for a hash it has already seen, which rejects the whole
            // envelope.
            if (!hashes.add(hostHash)) reject(ConnectionStatus.ENTRIES)
            result.add(Payload(hostHash, serial, sealed))
        }
        return ChannelBatch(expiresAt, result)
    }

    /** The first 12 bytes of [ciphertext] are the GCM nonce; the rest is ciphertext plus tag. */
    fun decryptAesGcm(ciphertext: ByteArray, key: ByteArray, aad: String): ByteArray? {
        // The input needs at least a 12-byte nonce plus a 16-byte tag (28 bytes), and the key must
        // be 32 bytes for AES-256.
        if (ciphertext.size < 28 || key.size != 32) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the 16 bytes counted above, and the nonce is read in
            // place from offset 0.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ciphertext, 0, 12))
            cipher.updateAAD(aad.toByteArray(Charsets.US_ASCII))
            // doFinal checks the tag before returning plaintext; a mismatch throws, and the catch
            // turns it into null.
            cipher.doFinal(ciphertext, 12, ciphertext.size - 12)
        } catch (error: Exception) {
            null
        }
    }

    /**
     * The Nothing return type lets callers use reject after ?: and inside catch blocks as an
     * expression.
     */
    fun reject(status: ConnectionStatus): Nothing = throw ProfileRejectedException(status)
}
