/*
 * Checks a signed backend directory document and turns it into a SignedDirectory. verify unwraps a
 * JSON envelope, decodes its Base64 payload and signature, and checks the signature with the key
 * chosen by key id. Only then does it parse the payload and check schema, serial, dates and
 * origins, in that order. Each failure throws a DirectoryException carrying the stage that failed.
 * The other functions supply the Base64, timestamp, origin and string-array checks that verify
 * relies on.
 */
package app.directory

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object Directory {
    val apiBaseUrls = listOf("https://backend.directory.example")

    // The built-in origins, as BackendDirectory names them
    val CANONICAL_API_ORIGINS: List<String> get() = apiBaseUrls

    val trustedKeys = mapOf(
        "dodo-directory-2026a" to "",
        "dodo-directory-2026b" to "",
    )

    /**
     * Characters allowed in a host label: lowercase letters, digits and hyphen.
     */
    val labelChars = ('a'..'z').union('0'..'9').plus('-')

    /**
     * Top-level labels that isValidOrigin refuses.
     */
    val reservedHosts = setOf("localhost", "local", "invalid", "test", "example")

    val pattern = Regex("")

    val isoFormatter =
        DateTimeFormatter.ofPattern("").withZone(ZoneOffset.UTC)

    // Decodes unpadded URL-safe Base64; returns null on invalid input.
    fun base64(value: String): ByteArray? {
        // A single leftover character holds only 6 bits, too few for a byte, so such lengths are
        // rejected.
        if (value.length % 4 == 1) return null
        val output = ByteArrayOutputStream(value.length * 3 / 4)
        var buffer = 0
        var bits = 0
        value.forEach { char ->
            val digit = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(char)
            if (digit < 0) return null
            buffer = (buffer shl 6) or digit
            bits += 6
            // Each character adds 6 bits, and a byte is written whenever 8 are pending. For
            // example, 3 characters give 18 bits, so two bytes are written and 2 bits are left
            // unused. Fewer than 8 bits stay pending afterwards, so overflow in buffer only drops
            // bits already written.
            if (bits >= 8) {
                bits -= 8
                output.write((buffer shr bits) and 0xff)
            }
        }
        return output.toByteArray()
    }

    fun timestamp(value: Any?): Long? {
        // Only a string that matches pattern and that Instant.parse can read gets past here.
        if (value !is String || !pattern.matches(value)) return null
        val instant = try {
            Instant.parse(value)
        } catch (e: Exception) {
            return null
        }
        // Formatting the instant again must reproduce the exact input, so only one canonical
        // spelling per instant is accepted; the result is epoch milliseconds.
        return instant.toEpochMilli().takeIf { isoFormatter.format(instant) == value }
    }

    // Expects a 32-byte public key and a 64-byte signature.
    fun signatureValid(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        try {
            if (key.size == 32 && signature.size == 64) {
                // Ed25519 (the shrunk BouncyCastle signer is not on the class path: the JDK's
                // Ed25519 with the raw key in its X.509 form)
                val publicKey = java.security.KeyFactory.getInstance("Ed25519")
                    .generatePublic(java.security.spec.X509EncodedKeySpec(byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + key))
                val verifier = java.security.Signature.getInstance("Ed25519")
                verifier.initVerify(publicKey)
                verifier.update(message, 0, message.size)
                return verifier.verify(signature)
            }
        } catch (e: Exception) {
            // Malformed keys or signatures count as invalid.
        }
        // Wrong key or signature sizes, and any exception thrown by the JDK, yield false.
        return false
    }

    fun keySet(json: JSONObject): Set<String> = json.keys().asSequence().toSet()

    fun isRetryableStatus(status: Int): Boolean = status == 502 || status == 503 || status == 504

    fun stringList(value: Any?): List<String>? {
        val array = value as? JSONArray ?: return null
        // The return inside map leaves stringList itself, so a single non-string element makes the
        // whole result null.
        return (0 until array.length()).map { index -> array.opt(index) as? String ?: return null }
    }

    fun isValidOrigin(value: String): Boolean {
        if (value.toByteArray().size > 262 || value != value.lowercase()) return false
        val host = value.removePrefix("https://").takeIf {
            value.startsWith("https://") && it.isNotEmpty() && it.toByteArray().size <= 253
        } ?: return false
        val labels = host.split(*charArrayOf())
        if (labels.size < 2) return false
        // Each label needs 1 to 63 characters from labelChars and must not start or end with a
        // hyphen.
        if (labels.any { label ->
                label.length !in 1..63 || label.any { it !in labelChars } ||
                    label.first() == '-' || label.last() == '-'
            }
        ) return false
        val top = labels.last()
        // The last label must contain a non-digit and must not be reserved, so a host ending in an
        // all-digit label is refused.
        return top.any { it !in '0'..'9' } && top !in reservedHosts
    }

    fun verify(
        document: ByteArray,
        nowMillis: Long,
        currentSerial: Int,
        publicKeys: Map<String, String>,
    ): SignedDirectory {
        // Documents over 4096 bytes are refused before any parsing.
        if (document.size > 4096) fail(ErrorStage.ENVELOPE)
        val envelope = try {
            JSONObject(String(document, Charsets.UTF_8))
        } catch (e: Exception) {
            fail(ErrorStage.ENVELOPE)
        }
        // The key set must match exactly, so an extra key fails just as a missing one does.
        if (keySet(envelope) != setOf("", "payload", "signature")) fail(ErrorStage.ENVELOPE)
        val keyId = envelope.opt("") as? String ?: fail(ErrorStage.ENVELOPE)
        val payload = (envelope.opt("payload") as? String)?.let { base64(it) } ?: fail(ErrorStage.ENVELOPE)
        val signature = (envelope.opt("signature") as? String)?.let { base64(it) } ?: fail(ErrorStage.ENVELOPE)
        // An unknown key id, or a key that does not decode to 32 bytes, fails as UNKNOWN_KEY
        // rather than as a signature failure.
        val key = publicKeys[keyId]?.let { base64(it) }?.takeIf { it.size == 32 }
            ?: fail(ErrorStage.UNKNOWN_KEY)
        // The signature covers the decoded payload bytes and is checked before the payload is
        // parsed, so no field check ever runs on unsigned content.
        if (!signatureValid(key, payload, signature)) fail(ErrorStage.SIGNATURE)

        val fields = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (e: Exception) {
            fail(ErrorStage.FIELDS)
        }
        if (keySet(fields) != setOf("schema", "serial", "issuedAt", "expiresAt", "origins")) {
            fail(ErrorStage.FIELDS)
        }
        if (fields.opt("schema") != "dodo-backend-directory/v1") fail(ErrorStage.SCHEMA)

        // The serial must be a whole number between 1 and Int.MAX_VALUE.
        val serialValue = fields.opt("serial")
        // Only a JSON number with no fraction passes. For example, 3 or 3.0 gives 3, while 2.5, 0
        // and 2147483648 all fail as SCHEMA.
        val serialLong = if (serialValue !is Boolean && serialValue is Number) {
            val number = serialValue.toDouble()
            if (!number.isNaN() && !number.isInfinite() && number == Math.rint(number) &&
                number >= 1.0 && number <= Int.MAX_VALUE.toDouble()
            ) serialValue.toLong() else null
        } else null
        if (serialLong == null) fail(ErrorStage.SCHEMA)
        val serial = serialLong.toInt()

        val issuedAt = timestamp(fields.opt("issuedAt")) ?: fail(ErrorStage.DATE)
        val expiresAt = timestamp(fields.opt("expiresAt")) ?: fail(ErrorStage.DATE)
        // An expiry equal to the issue date also fails.
        if (expiresAt <= issuedAt) fail(ErrorStage.DATE)

        val origins = stringList(fields.opt("origins")) ?: fail(ErrorStage.ORIGINS)
        // There must be one to six origins, with no duplicates.
        if (origins.size !in 1..6 || origins.toSet().size != origins.size) fail(ErrorStage.ORIGINS)
        if (origins.any { !isValidOrigin(it) }) fail(ErrorStage.ORIGINS)

        // The serial must strictly exceed the stored one: with currentSerial 7, serial 7 fails and
        // 8 passes.
        if (serial <= currentSerial) fail(ErrorStage.ROLLBACK)
        // Allows at most five minutes of clock skew for the issue date.
        if (expiresAt <= nowMillis || issuedAt > nowMillis + 300000) fail(ErrorStage.EXPIRED)
        return SignedDirectory(serial, issuedAt, expiresAt, origins)
    }

    /**
     * Returning Nothing lets fail end an elvis chain, so the checked values are non-null from then
     * on.
     */
    fun fail(stage: ErrorStage): Nothing = throw DirectoryException(stage)

    // verify, as BackendDirectory calls it
    fun parseDirectory(document: ByteArray, nowMillis: Long, lastVersion: Int, publicKeys: Map<String, String>): SignedDirectory =
        verify(document, nowMillis, lastVersion, publicKeys)
}
