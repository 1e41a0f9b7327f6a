package N0

import app.subscription.LinkParser
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A protected dodoapp://crypt1/ link (JWE, RSA-OAEP-256 + A256GCM) made with a test key set. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionLinkDecoderTest {
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun big(value: BigInteger): String = b64.encodeToString(value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())

    private fun keySet(kid: String = "k1"): JSONObject {
        val key = pair.private as RSAPrivateCrtKey
        val jwk = JSONObject()
            .put("n", big(key.modulus)).put("e", big(key.publicExponent)).put("d", big(key.privateExponent))
            .put("p", big(key.primeP)).put("q", big(key.primeQ)).put("dp", big(key.primeExponentP))
            .put("dq", big(key.primeExponentQ)).put("qi", big(key.crtCoefficient))
        return JSONObject().put("schema", 1)
            .put("jweKeys", JSONArray().put(JSONObject().put("kid", kid).put("privateJwk", jwk)))
            .put("ageKeys", JSONArray().put(JSONObject().put("kid", "age-1")))
    }

    private fun link(payload: String): String {
        val header = b64.encodeToString("""{"alg":"RSA-OAEP-256","enc":"A256GCM","typ":"dodo-subscription+jwe","kid":"k1"}""".toByteArray())
        val cek = ByteArray(32) { it.toByte() }
        val iv = ByteArray(12) { (it + 1).toByte() }
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, pair.public, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, iv))
        gcm.updateAAD(header.toByteArray(Charsets.US_ASCII))
        val sealed = gcm.doFinal(payload.toByteArray())
        val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        return "dodoapp://crypt1/" + listOf(header, b64.encodeToString(rsa.doFinal(cek)), b64.encodeToString(iv), b64.encodeToString(ciphertext), b64.encodeToString(tag)).joinToString(".")
    }

    private fun codeOf(block: () -> Unit): String = try {
        block()
        "none"
    } catch (e: SubscriptionException) {
        e.code
    }

    @Test
    fun protectedLinkGivesItsSubscriptionUrl() {
        val protected = link("""{"v":1,"type":"subscription-url","url":"http://127.0.0.1:8080/sub","response":"auto","name":"Home"}""")
        // The paste path keeps a crypt1 link whole for the decoder.
        assertEquals(protected, LinkParser.normalize("  $protected  "))
        assertTrue(LinkParser.isCryptLink(protected))
        val result = SubscriptionLinkDecoder(keySet()).decryptLink(protected)
        assertEquals("http://127.0.0.1:8080/sub", result["url"])
        assertEquals("Home", result["name"])
        assertEquals(false, result["requireAge"])
    }

    @Test
    fun badLinksReportTheirCodes() {
        val decoder = SubscriptionLinkDecoder(keySet())
        assertEquals("link_format", codeOf { decoder.decryptLink("dodoapp://import?url=x") })
        val good = link("""{"v":1,"type":"subscription-url","url":"https://127.0.0.1/sub","response":"auto"}""")
        assertEquals("unknown_key", codeOf { SubscriptionLinkDecoder(keySet("other")).decryptLink(good) })
        val tampered = good.dropLast(2) + (if (good.last() == 'A') "BB" else "AA")
        assertEquals("decryption", codeOf { decoder.decryptLink(tampered) })
        assertEquals("payload", codeOf { decoder.decryptLink(link("""{"v":2,"type":"subscription-url","url":"https://127.0.0.1/sub","response":"auto"}""")) })
        assertEquals("url", codeOf { decoder.decryptLink(link("""{"v":1,"type":"subscription-url","url":"ftp://x/sub","response":"auto"}""")) })
        assertEquals("keys", codeOf { SubscriptionLinkDecoder(JSONObject().put("schema", 2)) })
    }
}
