/*
 * Runs one of many small, unrelated tasks on a single payload, chosen by the integer kind when
 * call() runs. Each branch casts payload to the type it expects, so a mismatched pairing throws
 * ClassCastException. Branches that only have side effects return Unit, and the others return the
 * value they build. Branches share no state beyond their own payload, and an unknown kind hands
 * payload back unchanged.
 */
package app.network

import android.util.Base64
import app.dodo.dalnetro.geo.GeoCache
import app.dodo.dalnetro.geo.GeoDataUtil
import app.dodo.dalnetro.geo.GeoUtils
import app.dodo.dalnetro.geo.RemainingTimeSecondsFunction
import app.layout.ChangeStore
import app.layout.ProviderStore
import app.layout.UploadStatus
import app.rescue.RescueChannelStore
import app.rescue.RescueLauncher
import app.rescue.RescueSyncer
import app.storage.FlutterPrefs
import app.subscription.ClientHolder
import app.subscription.Timestamp
import app.subscription.UrlCodec
import app.vpn.VpnTaskRunner
import app.xray.config.LinkParts
import functions.Clock
import links.ParsedLink
import pairing.Pairing
import parsers.SubscriptionException
import N0.SubscriptionLinkDecoder
import ping2.PingProbeManager
import actions.InitialValueProvider
import java.io.BufferedInputStream
import java.io.File
import java.util.UUID
import org.json.JSONObject

class BackgroundWorkDispatcher(
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
) : Clock {

    override fun call(): Any? = when (kind) {
        0 -> {
            // Runs the receiver's finish step and returns Unit, as every side-effect-only branch
            // does.
            val pending = payload as ReceiverFinisher
            pending.finish()
            Unit
        }

        1 -> {
            // Clear and fail every in-flight check with "cancelled".
            val p = payload as PingProbeManager
            p.sendMessage(3, null)
            // The keys are copied first so that the pending map can change while each request is
            // failed.
            for (requestId in p.pendingRequests.keys.toList()) p.failRequest(requestId, "cancelled")
            p.scheduleTimeoutCheck()
            Unit
        }

        2 -> {
            val writer = payload as ChangeStore
            try {
                // Drains queued work until none is left, because new work can arrive while a
                // commit runs.
                while (true) {
                    // Work and its generation are taken and cleared together under the lock, so
                    // each batch is committed exactly once.
                    val batch = synchronized(writer.lock) {
                        val work = writer.pending ?: return@synchronized null
                        val generation = writer.pendingGeneration
                        writer.pending = null
                        work to generation
                    } ?: break
                    val (work, generation) = batch
                    // The commit runs outside the lock so writers can queue the next batch
                    // meanwhile.
                    writer.commit(generation, work)
                }
            } catch (failure: Exception) {
                writer.status = UploadStatus.storageError
                writer.failed = true
                synchronized(writer.lock) { writer.pending = null }
                writer.clearState()
            }
            Unit
        }

        3 -> {
            val p = payload as ProviderStore
            // Revoke every record whose expiry has passed, then re-arm the refresh.
            val expired = synchronized(p.lock) {
                p.records.values.filter { (it.binding.expiresAt as Timestamp).micros <= p.nowMillis() }.toList()
            }
            for (rec in expired) p.revoke(rec.subscriptionId, partial = false)
            synchronized(p.lock) { p.scheduleRefresh() }
            p.notifyListeners()
            Unit
        }

        4 -> {
            val p = payload as ClientHolder
            try {
                SubscriptionLinkDecoder(p.client.call() as JSONObject)
            } catch (error: SubscriptionException) {
                throw error
            } catch (ignored: Exception) {
                // Any other failure yields no result.
                null
            }
        }

        5 -> {
            val link = payload as ParsedLink
            val result = mutableMapOf<String, String>()
            val query = (link.query as String?)?.let { UrlCodec.encode(it, UrlCodec::isQueryChar, true) } ?: ""
            for (pair in query.split(*charArrayOf())) {
                val separator = pair.indexOf('=', startIndex = 0)
                // A pair with no '=' becomes a key with an empty value, and an empty pair is
                // dropped.
                if (separator == -1) {
                    if (pair.isNotEmpty()) result[UrlCodec.percentDecode(pair, true)] = ""
                    continue
                }
                // A pair that starts with '=' has no key and is skipped.
                if (separator == 0) continue
                // A repeated key keeps its last value.
                result[UrlCodec.percentDecode(pair.substring(0, separator), true)] =
                    UrlCodec.percentDecode(pair.substring(separator + 1), true)
            }
            result
        }

        // Integer division drops the remainder, for example 12_345 gives "12".
        6 -> (((payload as InitialValueProvider).createValue() as Number).toLong() / 1_000L).toString()

        7 -> {
            val pairing = payload as Pairing
            val encoded = JSONObject()
                .put("", 1)
                .put("", pairing.ip)
                .put("port", pairing.port)
                .put("token", pairing.token)
                .put("", System.currentTimeMillis())
                .toString()
                .toByteArray(Charsets.UTF_8)
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP) }
            "ACMETVPAIR1:$encoded"
        }

        8 -> {
            val runner = payload as VpnTaskRunner
            runner.run()
            Unit
        }

        // Kinds 9 to 11 only check the payload's type and return it.
        9 -> payload as RescueChannelStore

        10 -> payload as RescueSyncer

        11 -> payload as RescueLauncher

        12 -> {
            val prefs = payload as FlutterPrefs
            prefs.getString("last_server_link")
        }

        13 -> {
            val directory = payload as File
            // A UUID without hyphens leaves 32 hex characters; the file is only named here and not
            // created.
            val name = "update-${UUID.randomUUID().toString().replace("-", "")}"
            File(directory, name)
        }

        14 -> GeoDataUtil.readStream(payload as BufferedInputStream)

        // The value is capped, for example 45_000 gives 30_000, and values below the cap are
        // unchanged.
        15 -> minOf(
            ((payload as RemainingTimeSecondsFunction).compute() as Number).toInt(),
            30_000,
        )

        16 -> {
            val cache = payload as GeoCache
            cache.refresh()
            Unit
        }

        17 -> {
            val link = payload as LinkParts
            val result = mutableMapOf<String, String>()
            // Empty pairs are filtered out before parsing, and a missing query gives an empty map.
            val pairs = (link.query as String?)?.split(*charArrayOf())?.filter { it.isNotEmpty() } ?: emptyList()
            for (pair in pairs) {
                val index = pair.indexOf('=').let { if (it < 0) -1 else it }
                // Unlike kind 5, a leading '=' here yields an empty key instead of being skipped.
                val key = if (index < 0) pair else pair.substring(0, index)
                val value = if (index < 0) "" else pair.substring(index + 1)
                result[GeoUtils.percentDecode(key, true)] = GeoUtils.percentDecode(value, true)
            }
            result
        }

        else -> payload
    }
}
