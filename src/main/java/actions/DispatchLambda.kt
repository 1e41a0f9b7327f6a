/*
 * Bundles many small callbacks into one function object: an integer kind picks the branch, and the
 * branch casts the two captured values and the call argument to the types it expects. A wrong
 * pairing of kind and values fails with a ClassCastException when the object is invoked, not when
 * it is built. Branches fall into a few groups. Some write preferences through a PrefsEditor. Some
 * register a listener and return a DisposeLambda holding that same listener. Some draw with
 * Compose, some validate a configuration value, and some hand a result to a thread blocked on a
 * CountDownLatch.
 */
package actions

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.dp
import announcements.Announcement
import app.diagnostics.DiagnosticsManager
import app.dodo.dalnetro.MainActivity
import app.dodo.dalnetro.home.AvatarResources
import app.dodo.dalnetro.home.CounterIncrementRunner
import app.dodo.dalnetro.home.DelegatingAction
import app.dodo.dalnetro.home.HomeState
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.home.UiLambdaSwitch
import app.dodo.dalnetro.home.layout.HomeCallbacks
import app.dodo.dalnetro.home.layout.HomeShapes
import app.dodo.dalnetro.home.layout.HomeThemeStyle
import app.dodo.dalnetro.home.layout.OrbAnimationParams
import app.dodo.dalnetro.home.layout.parseHexColor
import app.dodo.dalnetro.settings.ItemContentTypeLambda
import app.dodo.dalnetro.settings.ItemKeyLambda
import app.dodo.dalnetro.settings.LanguageItemContent
import app.dodo.dalnetro.settings.NotificationsLoader
import app.dodo.dalnetro.settings.NotificationsScreen
import app.dodo.dalnetro.settings.ProviderObserver
import app.dodo.dalnetro.settings.SettingsObserver
import app.dodo.dalnetro.settings.SubscriptionReportToggle
import app.dodo.dalnetro.ui.LocalStrings
import app.layout.AppEndpoint
import app.layout.BlockManager
import app.layout.CacheStore
import app.layout.ChangeStore
import app.layout.ConnectShape
import app.layout.InboxMessage
import app.layout.MatchPredicate
import app.layout.ProviderEntry
import app.layout.ProviderList
import app.layout.ShapeImpl
import app.network.ReceiverFinisher
import app.rescue.ChannelBatch
import app.routing.SmartRouting
import app.storage.PrefsEditor
import app.subscription.ConfigSource
import app.subscription.EndpointValidator
import app.subscription.SubscriptionFetcher
import app.subscription.SubscriptionProfile
import app.subscription.SubscriptionRepository
import app.subscription.SubscriptionText
import app.vpn.VpnSurfaces
import codec.ProxyLinkCodec
import dispatch.HandlerHolder
import json.JsonWriter
import links.ParsedLink
import actions2.RemoteNotificationManager
import ping2.PingProbeResult
import providers.ProviderRecord
import results.ResultMapper
import tasks.CleanupTask
import java.util.ArrayList
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Any kind outside 0 to 28 reaches the else branch, so kind also decides what first and second
 * must be.
 */
class DispatchLambda(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : (Any?) -> Any? {
    /**
     * The BlockManager argument is dropped; this always builds kind 26, which needs a CacheStore
     * and an AppEndpoint.
     */
    constructor(blockManager: BlockManager, first: CacheStore, second: AppEndpoint) : this(26, first, second)

    /**
     * Argument order is rearranged: the integer becomes kind, o becomes first and name becomes
     * second.
     */
    constructor(name: String?, o: Any?, i: Int) : this(i, o, name)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        return when (kind) {
        0 -> {
            val controller = first as AssistantController
            val subscriptionId = second as String
            val server = o as ServerItem
            val activity = controller.host.activity
            // The lookup key is built from the subscription id together with the server's link, so
            // the same link under two subscriptions resolves separately.
            ResultMapper.map(activity.pingResults().find(activity.serverKey(subscriptionId, server.link)))
        }
        1 -> {
            val controller = first as AssistantController
            val currentState = second as MutableState<Any?>

            // Подписка на изменения состояния
            val listener = ListenerLambda(2, controller, currentState)

            // The listener is added before the state is seeded, so the state starts from the
            // controller's current value.
            controller.listeners.add(listener)
            currentState.value = controller.state

            // The result pairs the controller with the exact listener instance that was added.
            DisposeLambda(0, controller, listener)
        }
        2 -> {
            // The existing buffer (second) comes first and the new text (first) is appended after
            // it.
            var	newLogs = (second as String) + (first as String)
            val MAX_BUFFER = 90_000

            // Example: a combined length of 90,050 gives an excess of 50, so the first 50
            // characters are cut. Text then runs up to the next newline, so the kept buffer starts
            // on a whole line and can end up below 90,000.
            if (newLogs.length > MAX_BUFFER) {
                val excess = newLogs.length - MAX_BUFFER
                newLogs = newLogs.substring(excess)

                val firstNewline = newLogs.indexOf('\n')
                // The cut is skipped if no newline remains or the newline is the last character,
                // so the buffer never becomes empty this way.
                if (firstNewline >= 0 && firstNewline + 1 < newLogs.length) {
                    newLogs = newLogs.substring(firstNewline + 1)
                }
            }
            (o as PrefsEditor).putString("diagnostic_logs_buffer", newLogs)
            Unit
        }
        3 -> (first as (Any?, Any?) -> Any?)(
            (second as SubscriptionItem).id,
            o as String
        ) as Int?
        4 -> {
            val key = second as String
            val editor = o as PrefsEditor
            // With duplicate keys, associate keeps the last entry's value.
            val profiles = (first as List<Map.Entry<Any?, Any?>>).associate { it.key to it.value }
            editor.putString(key, buildString { SubscriptionText.appendJson(this, profiles) })
            Unit
        }
        5 -> {
            val reference = first as AtomicReference<Any?>
            val latch = second as CountDownLatch
            val result = o as PingProbeResult
            // Only the first result is stored. A later caller sees a non-null reference and
            // returns without counting down, so the latch is released once.
            while (!reference.compareAndSet(null, result)) {
                if (reference.get() != null) return Unit
            }
            latch.countDown()
            Unit
        }
        6 -> {
            val messages = first as List<InboxMessage>
            val removedKeys = second as List<String>
            val editor = o as PrefsEditor
            val serialized = messages.map { it.toMap() }
            editor.putString("dodo.remote_notifications.inbox.v1", buildString { SubscriptionText.appendJson(this, serialized) })
            for (key in removedKeys) {
                editor.remove(key)
            }
            Unit
        }
        7 -> {
            (first as Ref.ObjectRef<Boolean?>).element =
                o as Boolean?
            (second as CountDownLatch).countDown()
            Unit
        }
        8 -> (o as ProviderList).filter(MatchPredicate(first as LinkedHashMap<Any?, Any?>, second as CacheStore, 1))
        9 -> {

            (o as JSONObject).apply {
                // Uses the standard Base64 alphabet with padding.
                put("envelope", Base64.getEncoder().encodeToString((first as ByteArray)))
                put("serial", (second as ChannelBatch).timestamp)
            }
            Unit
        }
        10 -> {
            val entry = first as ProviderEntry
            val announcement = second as Announcement
            val editor = o as PrefsEditor
            val key = ProxyLinkCodec.keyFor(entry.identifier)
            // Nullable announcement fields become JSON nulls rather than being left out; instants
            // go through formatInstant first.
            val map = linkedMapOf<String, Any?>(
                "version" to 1L,
                "sourceUrl" to announcement.sourceUrl,
                "profileJSON" to announcement.profile?.let { profile -> buildString { JsonWriter.write(this, profile.toMap()) } },
                "fetchedAt" to announcement.fetchedAt?.let { ProxyLinkCodec.formatInstant(it) },
                "metadataSignature" to announcement.metadataSignature,
                "lastFailureAt" to announcement.lastFailureAt?.let { ProxyLinkCodec.formatInstant(it) }
            )
            editor.putString(key, buildString { JsonWriter.write(this, map) })
            Unit
        }
        11 -> {
            val record = first as ProviderRecord
            val link = second as ParsedLink
            // Here the value is cleaned before validation, unlike kind 12, which checks the raw
            // string.
            val value = SubscriptionText.clean(o as String)
            val providerId = record.attributes["providerid"] as String?
            val source = link.source
            if (EndpointValidator.isValid(value)) {
                val normalizedId = EndpointValidator.normalizeProviderId(providerId)
                // The value is accepted when the provider id is absent, blank after cleaning, or
                // normalizes to a non-null id. A present id that fails normalization makes the
                // branch return null even for a valid value.
                if (providerId == null || SubscriptionText.clean(providerId).isEmpty() || normalizedId != null) {
                    return ConfigSource(value, normalizedId, SubscriptionText.sourceLabel(source))
                }
            }
            null
        }
        12 -> {
            val providerId = second as String?
            val fetcher = first as SubscriptionFetcher
            val value = o as String
            // Управляющие символы в значении не допускаются
            for (ch in value) {
                // Characters below space and DEL reject the whole value before any validation.
                if (ch < ' ' || ch == '\u007f') return null
            }
            val source = fetcher.source
            if (EndpointValidator.isValid(value)) {
                val normalizedId = EndpointValidator.normalizeProviderId(providerId)
                // Same provider id rule as kind 11: missing or blank ids pass, and otherwise
                // normalization must succeed.
                if (providerId == null || SubscriptionText.clean(providerId).isEmpty() || normalizedId != null) {
                    return ConfigSource(value, normalizedId, SubscriptionText.sourceLabel(source))
                }
            }
            null
        }

        13 -> {
            // One key per subscription profile, so each profile keeps its own last-refresh time.
            val key = "sub_last_refresh_" + (first as SubscriptionProfile).id
            (o as PrefsEditor).putLong(
                (second as SubscriptionRepository).clock() / 1000,
                key
            )
            Unit
        }

        14 -> {
            // обновляем все поверхности
            try {
                // finish() sits in finally, so the receiver is finished even if refresh throws.
                VpnSurfaces.refresh(first as Context)
            } finally {
                (second as ReceiverFinisher).finish()
            }
            Unit
        }
        15 -> {
            val activity = first as MainActivity
            val state = second as HomeState
            val id = o as String
            // The picker is closed on every selection, including re-picking the current avatar.
            activity.avatarPicker.value = false

            // Check if avatar actually changed
            if (id != state.avatarId) {
                // Save to SharedPreferences
                val sharedPreferences = activity.getSharedPreferences("FlutterSharedPreferences", 0)
                val editor = sharedPreferences.edit()
                // The stored key carries the "flutter." prefix, and the id goes through
                // toStoredValue rather than being saved raw.
                editor.putString("flutter." + "selected_avatar_id", AvatarResources.toStoredValue(id))
                // apply writes in the background, so reloadAvatar runs without waiting for the
                // disk write.
                editor.apply()
                // Reload and notify
                activity.reloadAvatar()
                activity.showToast(LocalStrings.getLocalizedString(activity, "avatar_updated"))
            }
            Unit
        }
        16 -> {
            val cacheStore = first as CacheStore
            // The handler is bound to the main looper and passed to the listener along with the
            // store and counter.
            val handler = Handler(Looper.getMainLooper())
            val listener = ActionLambda(handler, cacheStore, second as MutableIntState, 13)

            cacheStore.listeners.add(listener)
            DisposeLambda(11, cacheStore, listener)
        }
        17 -> {
            val shape = first as Shape
            val animParams = second as OrbAnimationParams
            val scope = o as ContentDrawScope
            // Content is drawn first, so the orb band is painted over it.
            scope.drawContent()
            val outline = shape.createOutline(scope.size, scope.layoutDirection, scope)
            // Each outline variant is turned into a Path so one clipPath call covers generic,
            // rounded and rectangular shapes.
            val path = when (outline) {
                is Outline.Generic -> outline.path
                is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
                is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
            }
            scope.clipPath(path) {
                val orbSize = size.width * 2.5f
                // The gradient is 2.5 widths long and its dark stop sits at 45% of it. At progress
                // 0 the band is at 0.3w + 1.125w = 1.425w, right of the shape. At progress 0.5 it
                // is at -0.6w + 1.125w = 0.525w, near the middle. At progress 1 it is at -0.375w,
                // left of the shape.
                val orbX = (animParams.progress.value * -1.8f + 0.3f) * size.width
                val orbBrush = Brush.linearGradient(
                    0f to Color.Transparent,
                    0.3f to Color.Transparent,
                    0.45f to Color.Black.copy(alpha = 0.55f),  // тёмный центр
                    0.6f to Color.Transparent,
                    1.0f to Color.Transparent,
                    start = Offset(orbX, 0f),
                    end = Offset(orbSize + orbX, 0f)
                )
                drawRect(orbBrush)
            }
            Unit
        }
        18 -> {
            val shape = first as ConnectShape
            val animParams = second as OrbAnimationParams
            with(o as DrawScope) {
                val outlinePath = HomeShapes.outlinePath(shape, size)

                // With round caps each dash reaches half the stroke width past both ends, so the
                // visible gaps are narrower than 14 dp.
                val strokeWidth = 2.5.dp.toPx()
                // сегменты
                val dashPathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(18.dp.toPx(), 14.dp.toPx()),
                    phase = 0f
                )

                drawPath(
                    path = outlinePath,
                    color = animParams.outlineColor,
                    style = Stroke(
                        width = strokeWidth,     // толщина
                        cap = StrokeCap.Round,       // скруглённые концы
                        pathEffect = dashPathEffect
                    )
                )
            }
            Unit
        }
        19 -> {
            val colorStops = (first as List<Pair<Float, Color>>).toTypedArray()
            val style = second as HomeThemeStyle
            with(o as DrawScope) {
                // The gradient runs from 40% of the width at the top to 60% at the bottom, giving
                // a slight diagonal.
                val baseBrush = Brush.linearGradient(
                    *colorStops,
                    start = Offset(size.width * 0.4f, 0f),
                    end = Offset(size.width * 0.6f, size.height)
                )
                drawRect(baseBrush)

                // D) Фоновые "плавающие" блики.
                // Рисуем всегда, поверх базового градиента.
                for (spot in style.glowSpots) {
                    val baseColor = spot.hex.parseHexColor(1f)
                    // The radius scales with height, not width. For example, radius 0.3 on an 800
                    // px tall area gives 240 px.
                    val radius = (spot.radius * size.height).toFloat()
                    // A radial shader rejects a non-positive radius, so such spots are skipped.
                    if (radius <= 0f) continue

                    val center = Offset(
                        x = (spot.x * size.width).toFloat(),
                        y = (spot.y * size.height).toFloat()
                    )

                    // Each spot fades from its own opacity at the center to fully transparent at
                    // the radius, layered over the base gradient and earlier spots.
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                baseColor.copy(alpha = spot.opacity.toFloat()),
                                baseColor.copy(alpha = 0f),
                            ),
                            center = center,
                            radius = radius,
                        )
                    )
                }
            }
            Unit
        }
        20 -> {
            val callbacks = first as HomeCallbacks
            val announcement = second as ShapeImpl
            val url = o as String
            // The tap is reported before the URL is opened.
            callbacks.onAnnouncementTap(announcement.id)
            callbacks.onOpenUrl(url)
            Unit
        }
        21 -> {
            val context = first as Context
            val pending = second as ArrayList<*>
            val done = o as () -> Any?
            val action = ActionLambda(context, pending, DelegatingAction(done, 3), 3)
            // The work runs on the notification manager's executor, not on the calling thread.
            RemoteNotificationManager.executor.execute(RunLambda(action, 3))
            Unit
        }
        22 -> {
            val limit = second as Int?
            val text = o as String
            (first as (Any?) -> Any?).invoke(if (limit != null) {
                k3.n_2.B0(limit, text)
            } else {
                text
            })
            Unit
        }
        23 -> {
            val manager = first as DiagnosticsManager
            // Same register-and-return pattern as kind 1, here with a diagnostics manager.
            val listener = SettingsObserver(manager, second as MutableState<Any?>, 0)
            manager.listeners.add(listener)
            DisposeLambda(14, manager, listener)
        }
        24 -> {
            val store = first as ChangeStore
            // Same pattern for the change store.
            val listener = ProviderObserver(store, second as MutableState<Any?>, 0)
            store.listeners.add(listener)
            DisposeLambda(15, store, listener)
        }
        25 -> {
            val manager = first as RemoteNotificationManager
            val counter = second as MutableIntState
            val scope = o as DisposableEffectScope
            val runner = CounterIncrementRunner(counter, 2)
            // The runner is registered before the loader is queued on the notifications executor.
            manager.listeners.add(runner)

            NotificationsScreen.executor.execute(NotificationsLoader(
                scope,
                manager,
                counter))

            DisposeLambda(13, manager, runner)
        }
        26 -> {
            val enabled = o as Boolean
            // The toggle is handed to an executor together with the store and endpoint; this is
            // the kind the BlockManager constructor builds.
            BlockManager.runOnExecutor(SubscriptionReportToggle(enabled, first as CacheStore, second as AppEndpoint))
            Unit
        }
        27 -> {
            val routing = first as SmartRouting
            val counter = second as MutableIntState
            // Enable provider
            val providerEnabled = o as Boolean
            val editor = routing.store.preferences.edit()
            // The wrapper writes into the same editor, and the value is committed only by the
            // apply that follows.
            PrefsEditor(editor).putBoolean("smart_routing_provider_enabled", providerEnabled)
            editor.apply()
            // The counter is bumped after the write is applied, changing state that Compose
            // readers observe.
            counter.intValue += 1
            Unit
        }
        28 -> {
            val items = (first as ArrayList<*>)
            (o as LazyListScope).items(
                count = (items).size,
                key =
                    ItemKeyLambda(UiLambdaSwitch(12), items),
                contentType = (ItemContentTypeLambda(items)),
                itemContent = (LanguageItemContent(items, second as MutableState<Any?>))
            )
            Unit
        }
        else -> {
            (first as HandlerHolder).handler.removeCallbacks(second as CleanupTask)
            Unit
        }
        }
    }
}
