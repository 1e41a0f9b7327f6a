/*
 * Decrypts JWE compact subscription links with RSA keys from a JSON key set that is checked once
 * at construction. decryptLink validates the header and finds the key by kid. It then unwraps the
 * content key with RSA-OAEP-256, opens the AES-256-GCM payload, checks its fields and returns them
 * as an ordered map. The companion also reads newline-terminated lines from a shared buffer and
 * position.
 */
package N0

import Y1.ProxyLinkCodec
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPrivateCrtKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SubscriptionLinkDecoder(private val keys: JSONObject) {
    init {
        // The key set must declare schema 1; optInt yields 0 when it is absent, so a missing
        // schema is rejected too.
        if (keys.optInt("schema") != 1) throw SubscriptionException("keys")
        for (name in listOf("jweKeys", "ageKeys")) {
            val entries = keys.getJSONArray(name)
            // Both arrays must exist and hold one to four entries; a missing array makes
            // getJSONArray throw a JSONException instead.
            if (entries.length() !in 1..4) throw SubscriptionException("keys")
            val ids = (0 until entries.length()).map { entries.getJSONObject(it).getString("kid") }
            // Kids must be unique within each array, so the lookup in decryptLink can match at
            // most one key.
            if (ids.toSet().size != ids.size) throw SubscriptionException("keys")
        }
    }

    fun decryptLink(link: String): LinkedHashMap<String, Any?> {
        try {
            val trimmed = link.trim()
            if (!trimmed.startsWith("dodoapp://crypt1/")) ProxyLinkCodec.throwParseError("link_format")
            // The limit counts UTF-8 bytes of the trimmed link, prefix included.
            require(trimmed.toByteArray(Charsets.UTF_8).size <= 16_384) { ProxyLinkCodec.throwParseError("link_format") }
            // Expects header, wrapped key, IV, ciphertext and tag, each non-empty.
            val parts = trimmed.substring("dodoapp://crypt1/".length).split('.')
            require(parts.size == 5 && parts.none { it.isEmpty() }) { ProxyLinkCodec.throwParseError("link_format") }
            val header = ProxyLinkCodec.parseStrictJson(ProxyLinkCodec.decodeUtf8(ProxyLinkCodec.decodeBase64(4, parts[0])))
            require(
                header.length() == 4 &&
                    header.opt("alg") == "RSA-OAEP-256" &&
                    header.opt("enc") == "A256GCM" &&
                    header.opt("typ") == "dodo-subscription+jwe" &&
                    header.opt("kid") is String
            ) { ProxyLinkCodec.throwParseError("algorithm") }
            val keysJSON = keys.getJSONArray("jweKeys")
            var privateJWK: JSONObject? = null
            for (index in 0 until keysJSON.length()) {
                val pair = keysJSON.getJSONObject(index)
                if (pair.getString("kid") == header.getString("kid")) privateJWK = pair.getJSONObject("privateJwk")
            }
            if (privateJWK == null) ProxyLinkCodec.throwParseError("unknown_key")
            val modulus = readBigInteger(privateJWK, "n")
            if (modulus.bitLength() !in 2048..4096) ProxyLinkCodec.throwParseError("keys")

            val wrapped = ProxyLinkCodec.decodeBase64(4, parts[1])
            // The wrapped key must be exactly the modulus length in bytes; a 2048-bit key needs
            // (2048 + 7) / 8 = 256 bytes.
            require(wrapped.size == (modulus.bitLength() + 7) / 8) { ProxyLinkCodec.throwParseError("link_format") }
            val privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                RSAPrivateCrtKeySpec(
                    modulus,
                    readBigInteger(privateJWK, "e"),
                    readBigInteger(privateJWK, "d"),
                    readBigInteger(privateJWK, "p"),
                    readBigInteger(privateJWK, "q"),
                    readBigInteger(privateJWK, "dp"),
                    readBigInteger(privateJWK, "dq"),
                    readBigInteger(privateJWK, "qi")
                )
            )
            val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            rsa.init(Cipher.DECRYPT_MODE, privateKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            val cek = rsa.doFinal(wrapped)
            val iv = ProxyLinkCodec.decodeBase64(4, parts[2])
            val ciphertext = ProxyLinkCodec.decodeBase64(4, parts[3])
            val tag = ProxyLinkCodec.decodeBase64(4, parts[4])
            // Requires a 32-byte AES-256 key, a 12-byte IV and a 16-byte tag, and caps ciphertext
            // at 8192 bytes.
            require(cek.size == 32 && iv.size == 12 && tag.size == 16 && ciphertext.size <= 8_192) { ProxyLinkCodec.throwParseError("link_format") }

            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, iv))
            // The still-encoded header segment is authenticated as additional data, so altering
            // any header byte makes doFinal fail.
            gcm.updateAAD(parts[0].toByteArray(Charsets.US_ASCII))
            // The Java GCM cipher expects the tag appended to the ciphertext.
            val decrypted = gcm.doFinal(ciphertext + tag)
            val payload = ProxyLinkCodec.parseStrictJson(ProxyLinkCodec.decodeUtf8(decrypted))
            // Four keys means only the required ones are present; five means name is present too,
            // since every key must come from this set.
            require(
                payload.length() in 4..5 &&
                    payload.keys().asSequence().all { it in setOf("v", "type", "url", "response", "name") } &&
                    payload.opt("v") == 1 &&
                    payload.opt("type") == "subscription-url" &&
                    payload.opt("url") is String &&
                    payload.opt("response") in listOf("auto", "age1-required")
            ) { ProxyLinkCodec.throwParseError("payload") }

            val subscriptionUrl = payload.getString("url")
            ProxyLinkCodec.validateUrl(subscriptionUrl)
            // A JSON null here is JSONObject.NULL, not Kotlin null, so checkPayloadText rejects
            // it.
            val profileName = if (payload.has("name")) payload.get("name") else null
            checkPayloadText(profileName)
            val result = linkedMapOf<String, Any?>(
                "url" to subscriptionUrl,
                "originalLink" to trimmed,
                "requireAge" to (payload.getString("response") == "age1-required")
            )
            if (profileName is String) result["name"] = profileName
            return result
        } catch (error: SubscriptionException) {
            throw error
        } catch (exception: Exception) {
            ProxyLinkCodec.throwParseError("decryption")
        }
    }

    companion object {
        /** Reads the bytes up to the next newline as text and moves the position past that newline. */
        @JvmStatic
        fun readHeaderLine(position: Ref.IntRef, data: Ref.ObjectRef<ByteArray>): String {
            val start = position.element
            while (position.element < data.element.size && data.element[position.element] != 10.toByte()) {
                position.element++
            }
            // Fails when no newline remains or the position reaches 65536; that position counts
            // from the buffer start, not from start.
            if (position.element >= data.element.size || position.element >= 65536) throw SubscriptionException("age_header")
            val line = ProxyLinkCodec.bytesToString(data.element.copyOfRange(start, position.element))
            // Skips the newline so the next call begins on the following line.
            position.element++
            return line
        }

        /**
         * JWK values are unsigned big-endian, so signum 1 stops a leading high bit from making
         * them negative.
         */
        private fun readBigInteger(json: JSONObject, key: String): BigInteger =
            BigInteger(1, ProxyLinkCodec.decodeBase64(4, json.getString(key)))

        private fun checkPayloadText(value: Any?) {
            // Null means the field was absent and is allowed; any non-string value is rejected.
            val text = value as? String ?: if (value == null) return else throw SubscriptionException("payload")
            // Home passes; empty text, surrounding whitespace, more than 120 UTF-8 bytes, or any
            // character below 32 or DEL fails.
            if (text.isEmpty() || text != text.trim() || text.toByteArray(Charsets.UTF_8).size > 120 || text.any { it.code < 32 || it.code == 127 }) {
                throw SubscriptionException("payload")
            }
        }

    }
}
