package app.rescue

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** The rescue channel store keeps only envelopes that pass their check, and throttles updates. */
class RescueChannelStoreTest {
    @get:Rule val folder = TemporaryFolder()

    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val publicKeys = mapOf(7 to b64.encodeToString(keys.public.encoded.takeLast(32).toByteArray()))

    private fun envelope(serial: Long, scope: String = "global", expiresAt: Long = 2_000_000_000_000L): ByteArray {
        val payload = JSONObject().put("v", 1).put("scope", scope).put("serial", serial).put("expiresAt", expiresAt)
            .put("channels", JSONArray().put("vless://0b6f7a36-1111-4222-8333-444455556666@127.0.0.1:443?security=none#rescue"))
            .toString().toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(keys.private); update(payload) }.sign()
        return JSONObject().put("kid", 7).put("payload", b64.encodeToString(payload)).put("signature", b64.encodeToString(signature)).toString().toByteArray()
    }

    private fun rejection(block: () -> Unit): String = try {
        block(); fail("accepted"); ""
    } catch (e: RejectionException) {
        e.message!!
    }

    @Test
    fun envelopeFailingItsCheckIsRefused() {
        val store = RescueChannelStore(folder.root)
        // the tree carries no signing key, so even a well-formed envelope is not kept
        store.storeEnvelope(envelope(1), SubscriptionErrorEvent.GLOBAL, 1_700_000_000_000L)
        assertEquals(emptyList<String>(), store.loadEnvelopes(SubscriptionErrorEvent.GLOBAL))
        assertFalse(store.readStore().has("global"))
        // with a key: a good envelope passes, a changed one, another scope's or an expired one does not
        val good = RescueEnvelope.parseEnvelope(envelope(5), SubscriptionErrorEvent.GLOBAL, 1_700_000_000_000L, publicKeys, "")
        assertEquals(5L, good.timestamp)
        assertEquals(1, good.items.size)
        val tampered = String(envelope(5)).replace("\"kid\":7", "\"kid\":8").toByteArray()
        assertEquals("UNKNOWN_KEY", rejection { RescueEnvelope.parseEnvelope(tampered, SubscriptionErrorEvent.GLOBAL, null, publicKeys, "") })
        val forged = JSONObject(String(envelope(5))).put("payload", b64.encodeToString("{}".toByteArray())).toString().toByteArray()
        assertEquals("SIGNATURE", rejection { RescueEnvelope.parseEnvelope(forged, SubscriptionErrorEvent.GLOBAL, null, publicKeys, "") })
        assertEquals("KIND", rejection { RescueEnvelope.parseEnvelope(envelope(5), Host("sub.example"), null, publicKeys, "") })
        assertEquals("EXPIRED", rejection { RescueEnvelope.parseEnvelope(envelope(5, expiresAt = 10L), SubscriptionErrorEvent.GLOBAL, 20L, publicKeys, "") })
        // an older or the same serial is stale
        try {
            RescueEnvelope.checkVersion(good, 5L); fail("stale accepted")
        } catch (e: StaleEnvelopeException) {
            assertEquals(EnvelopeError.ALREADY_APPLIED, e.rejection)
        }
        RescueEnvelope.checkVersion(good, 4L)
    }

    @Test
    fun checkedScopeWaitsTwelveHours() {
        val store = RescueChannelStore(folder.root)
        val host = Host("sub.example")
        assertTrue(store.isUpdateNeeded(host, 1_000L, "1.0"))
        store.markChecked(host, 1_000L, "1.0")
        assertFalse(store.isUpdateNeeded(host, 1_000L + 43_199_999L, "1.0"))
        assertTrue(store.isUpdateNeeded(host, 1_000L + 43_200_000L, "1.0"))
        // a new app version checks again at once; an attempt holds off for 30 minutes
        assertTrue(store.isUpdateNeeded(host, 2_000L, "1.1"))
        store.markAttempted(SubscriptionErrorEvent.GLOBAL, 5_000L, "1.0")
        assertFalse(store.isUpdateNeeded(SubscriptionErrorEvent.GLOBAL, 5_000L + 1_799_999L, "1.0"))
        assertTrue(store.isUpdateNeeded(SubscriptionErrorEvent.GLOBAL, 5_000L + 1_800_000L, "1.0"))
        assertTrue(RescueEnvelope.HASH_PATTERN.matches(store.readStore().getJSONObject("hosts").keys().next()))
    }
}
