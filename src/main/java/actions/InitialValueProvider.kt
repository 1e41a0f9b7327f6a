/*
 * Returns a value chosen by kind on each invoke call, so each kind acts as a zero-argument
 * factory: placeholders such as Unit, null or false, clock readings, random tags, SSL factories, a
 * message table, a header key set, a connection check, callback handles and drawing paths. Nothing
 * is cached; every call rebuilds or rereads its value, and any kind outside 0 to 28 yields true.
 */
package actions

import android.os.SystemClock
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import app.dodo.dalnetro.ValueSupplier
import app.dodo.dalnetro.home.layout.PetalLayout
import app.subscription.SubscriptionParser
import callbacks.CallbackHandle
import core.InstanceRegistry
import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs
import retry.RetryScheduler
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Random
import java.util.UUID
import javax.net.ssl.SSLSocketFactory

internal class InitialValueProvider(
    private val kind: Int,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> Unit
            1 -> {
                // Builds the per-language key→message map.
                supportedLanguages.associateWith { lang ->
                    buildMap<String, String> {
                        // getValue throws if a language is missing from any table; zip stops at
                        // the shorter list, so surplus keys or messages are dropped, and each
                        // later putAll overwrites duplicate keys from earlier ones.
                        putAll(assistantKeys.zip(assistantMessages.getValue(lang)))
                        putAll(troubleKeys.zip(troubleMessages.getValue(lang)))
                        putAll(reminderKeys.zip(reminderMessages.getValue(lang)))
                        putAll(subscriptionLabels.getValue(lang))
                    }
                }
            }
            // Kinds 2 and 6 both return the platform default factory, cast to SSLSocketFactory.
            2 -> SSLSocketFactory.getDefault() as SSLSocketFactory
            // Scales a uniform draw from [0, 1) into [0.75, 1.25); for example 0.4 gives 0.95.
            3 -> RetryScheduler.random.nextDouble() * 0.5 + 0.75
            4 -> SystemClock.elapsedRealtime()
            5 -> Unit
            6 -> SSLSocketFactory.getDefault() as SSLSocketFactory
            7 -> UUID.randomUUID().toString()
            // Milliseconds from the monotonic nanoTime clock, fit for measuring intervals but not
            // a wall-clock time; kind 20 computes the same.
            8 -> System.nanoTime() / 1_000_000
            9 -> {
                val instant = Instant.now().truncatedTo(ChronoUnit.MICROS)
                // Microseconds since the epoch: 5 s and 123456000 ns gives 5_000_000 + 123_456 =
                // 5_123_456.
                instant.epochSecond * 1_000_000 + instant.nano / 1_000
            }
            // nextInt(0x100000) yields 0 to 0xfffff, which always fits five zero-padded hex
            // digits; 255 becomes "[#000ff]".
            10 -> "[#${"%05x".format(Random().nextInt(0x100000))}]"
            // Yields null when no instance is current; kinds 11 and 21 pass 1 to ValueSupplier,
            // kinds 15 and 16 pass 0.
            11 -> InstanceRegistry.current()?.let { CallbackHandle(ValueSupplier(it, 1)) }
            // Being a set, keys that appear in several of these sources are kept once.
            12 -> buildSet {
                addAll(
                    listOf(
                        "profile-title",
                        "subscription-name",
                        "content-disposition",
                        "announce",
                        "routing",
                        "autorouting",
                        "routing-enable",
                        "subscription-userinfo",
                        "profile-update-interval",
                    )
                )
                addAll(SubscriptionParser.supportKeys)
                addAll(SubscriptionParser.webPageKeys)
                addAll(SubscriptionParser.logoKeys)
            }
            // True only for a connected tunnel-mode VPN; any exception from the controller becomes
            // false.
            13 -> runCatching {
                V2rayController.getConnectionState() == AppConfigs.V2RAY_STATES.V2RAY_CONNECTED &&
                    V2rayController.getConnectionMode() == AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN
            }.getOrDefault(false)
            14 -> Unit
            15 -> InstanceRegistry.current()?.let { CallbackHandle(ValueSupplier(it, 0)) }
            16 -> InstanceRegistry.current()?.let { CallbackHandle(ValueSupplier(it, 0)) }
            17 -> Unit
            18 -> false
            19 -> false
            20 -> System.nanoTime() / 1_000_000L
            21 -> InstanceRegistry.current()?.let { CallbackHandle(ValueSupplier(it, 1)) }
            22 -> Unit
            23 -> 0.7f
            24 -> {
                // Quarter disc centred at (60, 60), from the top point to the right point.
                val upperArc = Path().apply {
                    moveTo(60f, 0f)
                    // The pen already sits at the arc's start, (60, 0), so forceMoveTo false adds
                    // no visible joining segment; the arc ends at (120, 60).
                    arcTo(Rect(0f, 0f, 120f, 120f), -90f, 90f, false)
                    lineTo(60f, 60f)
                    close()
                }
                // Quarter disc centred at (60, 120), from the left point to the top point.
                val lowerArc = Path().apply {
                    moveTo(0f, 120f)
                    // Starting at 180 degrees puts the arc start at (0, 120), where moveTo placed
                    // the pen; the sweep ends at (60, 60).
                    arcTo(Rect(0f, 60f, 120f, 180f), 180f, 90f, false)
                    lineTo(60f, 120f)
                    close()
                }
                // Each shape paired with its fill colour.
                listOf(
                    PetalLayout.tile(0f, 0f) to "#f9b537",
                    PetalLayout.tile(60f, 0f) to "#2c86cc",
                    PetalLayout.tile(0f, 60f) to "#24865a",
                    PetalLayout.tile(60f, 60f) to "#f75945",
                    upperArc to "#7965cf",
                    lowerArc to "#2c86cc",
                )
            }
            25 -> {
                val bands = Path()
                val grid = Path()

                // Band lengths, each followed by its gap.
                val segments = listOf(
                    135f to 4f,
                    14f to 5f,
                    12f to 6f,
                    10f to 7f,
                    8f to 8f,
                    6f to 9f,
                    5f to 10f,
                )
                var y = 140f
                for ((length, gap) in segments) {
                    // With these segments the seven bands end at 275, 293, 310, 326, 341, 355 and
                    // 369, so neither the 610 clamp nor the breaks take effect.
                    val end = minOf(length + y, 610f)
                    if (end <= y) {
                        break
                    }
                    val stops = ArrayList<Float>()
                    // Samples every 2 units so the curved half-width is followed; the first band
                    // takes stops 140 to 274, then its exact end 275.
                    while (y < end) {
                        stops.add(y)
                        y += 2f
                    }
                    stops.add(end)

                    // Right edge downwards, then the mirrored left edge back up, around x = 196.5.
                    bands.moveTo(PetalLayout.halfWidthAt(stops[0]) + 196.5f, stops[0])
                    for (stop in stops.drop(1)) {
                        bands.lineTo(PetalLayout.halfWidthAt(stop) + 196.5f, stop)
                    }
                    for (stop in stops.reversed()) {
                        bands.lineTo(196.5f - PetalLayout.halfWidthAt(stop), stop)
                    }
                    bands.close()

                    y = end + gap
                    if (y >= 610f) {
                        break
                    }
                }

                // Lines fanning out from (196.5, 610).
                for (i in -7 until 8) {
                    grid.moveTo(196.5f, 610f)
                    grid.lineTo(i * 70f + 196.5f, 852f)
                }

                // Horizontal lines below y = 610, spaced ever wider.
                for (offset in listOf(0f, 6f, 14f, 25f, 40f, 60f, 88f, 126f, 178f, 242f)) {
                    val lineY = offset + 610f
                    grid.moveTo(0f, lineY)
                    grid.lineTo(393f, lineY)
                }

                bands to grid
            }
            26 -> null
            27 -> Unit
            28 -> null
            else -> true
        }
    }
}
