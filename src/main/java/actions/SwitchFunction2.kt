/*
 * Packs many small callbacks into one Function1: kind picks a branch of invoke, target is the
 * value captured at construction, and p1 is the argument given at call time. Each branch casts
 * target and p1 to the types it expects, so a wrong pairing of kind, target and argument fails
 * with a ClassCastException only when invoke runs, not when the object is built. Some branches
 * return a value, such as a predicate result, a lookup, a view or a transition; the rest act on
 * their target and return Unit. The drawing branches 15 and 16 pair every translation with a
 * reverse move in a finally block, so later drawing starts from the original origin even if a draw
 * throws.
 */
package actions

import android.content.Context
import android.graphics.RectF
import android.widget.VideoView
import androidx.compose.animation.P_2
import androidx.compose.animation.core.f_2
import androidx.compose.animation.d0_2
import androidx.compose.animation.m0
import androidx.compose.animation.o0_2
import androidx.compose.runtime.r0_2
import androidx.compose.ui.graphics.A_2
import androidx.compose.ui.graphics.L_2
import androidx.compose.ui.graphics.S_2
import androidx.compose.ui.graphics.k_2
import androidx.compose.ui.graphics.t
import androidx.compose.ui.semantics.w_2
import androidx.compose.ui.semantics.y_2
import app.async.DispatchTask
import app.async.Dispatcher
import app.common.Utils
import app.density.DensityConverter
import app.density.StoreRequest
import app.diagnostics.DiagnosticEvent
import app.dodo.dalnetro.geo.GeoCache
import app.dodo.dalnetro.home.MutedPlayerListener
import app.dodo.dalnetro.home.layout.HexColors
import app.dodo.dalnetro.home.layout.LayoutStateHolder
import app.dodo.dalnetro.home.layout.PetalLayout
import app.draw.DrawScopeContext
import app.draw.StrokeStyle
import app.draw.transform.CanvasTransform
import app.layout.Cache
import app.layout.CacheEvent
import app.layout.DataParsers
import app.layout.InboxMessage
import app.layout.PatternSpec
import app.layout.PatternState
import app.layout.PatternType
import app.layout.ReportLog
import app.routing.SmartRoutingProfile
import app.storage.PrefsEditor
import L2.ToggleTask
import app.text.MatchGroups2
import app.vpn.VpnToggle
import app.vpn.VpnToggleHandler
import actions2.RemoteNotificationManager
import ping2.PingManager
import ping2.PingTarget
import java.io.File
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

/**
 * kind never changes after construction, so one instance always runs the same branch; target may
 * be null only where the branch casts to a nullable type, as kind 9 does.
 */
class SwitchFunction2(
    val kind: Int,
    val target: Any?,
) : Function1<Any?, Any?> {

    /**
     * Kind 22 matches no numbered branch, so invoke falls through to else and completes this
     * dispatcher with null whatever p1 is.
     */
    constructor(dispatcher: Dispatcher, task: DispatchTask) : this(22, dispatcher)

    /**
     * when is used as an expression, so branches that only act end in Unit to give every call a
     * result of type Any?.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Kind 0 unwraps the request's value and returns the converter's result unchanged.
        0 -> (target as DensityConverter).convert((p1 as StoreRequest).value)
        // Kind 1 is true only when the outbound's protocol, lowercased, is "loopback" and its tag
        // is in the captured set; a missing or non-string protocol gives false. Example:
        // {"protocol":"LoopBack","tag":"x"} with tags {"x"} gives true.
        1 -> {
            val tags = target as HashSet<*>
            val outbound = p1 as JSONObject
            ((outbound.opt("protocol") as? String)?.lowercase() == "loopback") &&
                (((outbound.opt("tag") as? String) ?: "") in tags)
        }
        // Kind 2 returns whether the event's id is already in the captured set; it only reads the
        // set and never adds to it.
        2 -> (target as LinkedHashSet<*>).contains((p1 as DiagnosticEvent).eventId)
        // Kind 3 forwards the string to the notification manager, and any result of recordMessage
        // is dropped.
        3 -> {
            (target as RemoteNotificationManager).recordMessage(p1 as String)
            Unit
        }
        // Kind 4 returns what the target's settings hold at the moment of the call, not the
        // settings object itself.
        4 -> (target as PingManager).settingsFor(p1 as PingTarget).value
        // Kind 5 passes the list from p1 first and the captured message second.
        5 -> DataParsers.mergeMessages(p1 as List<*>, target as InboxMessage)
        // Kind 6 applies the event to the captured cache, so every call changes the same cache
        // instance.
        6 -> {
            (target as Cache).update(p1 as CacheEvent)
            Unit
        }
        // Kind 7 writes the report ledger into preferences under one versioned key as a single
        // JSON array string.
        7 -> {
            val ledger = target as ReportLog
            val editor = p1 as PrefsEditor

            // An empty ledger removes the key rather than writing an empty array, so a reader
            // finds no stored value at all.
            if (ledger.entries.isEmpty()) {
                editor.remove("dodo.provider-key-replace.ledger.v1")
            } else {
                val arr = JSONArray()
                for (entry in ledger.entries) {
                    // Each entry becomes one JSON object. A null code is stored as JSONObject.NULL
                    // because org.json's put drops the key when given a plain null, and that would
                    // leave the field out.
                    arr.put(
                        JSONObject()
                            .put("id", entry.id)
                            .put("providerId", entry.providerId)
                            .put("code", entry.code ?: JSONObject.NULL)
                            .put("finishedAt", entry.finishedAt)
                            .put("expiresAt", entry.expiresAt)
                            .put("reported", entry.reported)
                    )
                }
                editor.putString("dodo.provider-key-replace.ledger.v1", arr.toString())
            }
            Unit
        }
        // Kind 8 returns Pair(key, value) only when the value under key is a JSON string; numbers,
        // nested objects and missing keys give null.
        8 -> {
            val key = p1 as String
            ((target as JSONObject).opt(key) as? String)?.let { Pair(key, it) }
        }
        // Kind 9 writes a manual routing profile as one flag and six newline-joined lists; a null
        // profile writes the defaults for every key.
        9 -> {
            val profile: SmartRoutingProfile? = target as SmartRoutingProfile?
            val editor: PrefsEditor = p1 as PrefsEditor

            // profile?.globalProxy != false is true both for a null profile and for true, so
            // global proxy stays on unless the profile says false.
            editor.putBool(
                "smart_routing_manual_global_proxy",
                profile?.globalProxy != false,
            )
            // Each list is joined with "\n"; for example ["a.com", "b.com"] is stored as
            // "a.com\nb.com", and a null profile or list stores an empty value.
            editor.putString(
                "smart_routing_manual_direct_sites",
                (profile?.directSites ?: emptyList<String>()).joinToString("\n"),
            )
            editor.putString(
                "smart_routing_manual_direct_ip",
                (profile?.directIp ?: emptyList<String>()).joinToString("\n"),
            )
            editor.putString(
                "smart_routing_manual_proxy_sites",
                (profile?.proxySites ?: emptyList<String>()).joinToString("\n"),
            )
            editor.putString(
                "smart_routing_manual_proxy_ip",
                (profile?.proxyIp ?: emptyList<String>()).joinToString("\n"),
            )
            editor.putString(
                "smart_routing_manual_block_sites",
                (profile?.blockSites ?: emptyList<String>()).joinToString("\n"),
            )
            editor.putString(
                "smart_routing_manual_block_ip",
                (profile?.blockIp ?: emptyList<String>()).joinToString("\n"),
            )
            Unit
        }
        // Kind 10 hands a ToggleTask built from the handler and the requested Boolean state to
        // VpnToggle.worker, so invoke returns without waiting for the toggle.
        10 -> {
            VpnToggle.worker.execute(
                ToggleTask(
                    target as VpnToggleHandler,
                    p1 as Boolean,
                    1,
                )
            )
            Unit
        }
        // Kind 11 appends the socket to the captured list, which the creator of this callback also
        // holds; nothing here synchronizes that list.
        11 -> {
            (target as MutableList<Any?>).add(p1 as Socket)
            Unit
        }
        // Kind 12 drops the cache entry whose key is p1.
        12 -> {
            (target as GeoCache).entries.remove(p1 as String)
            Unit
        }
        // Kind 13 builds a new VideoView for the file on every call and returns it.
        13 -> {
            val file: File = target as File
            val context: Context = p1 as Context

            // The prepared listener is attached before the path is set, so it is already in place
            // when preparation finishes.
            VideoView(context).apply {
                this.setOnPreparedListener(MutedPlayerListener())
                this.setVideoPath(file.path)
            }
        }
        // Kind 14 hands the receiver and the state's description to w_2.d and returns Unit.
        14 -> {
            val state: PatternState = target as PatternState
            val receiver: y_2 = p1 as y_2
            w_2.d(receiver, state.description)
            Unit
        }
        // Kind 15 draws the same outline twice, once moved right and once moved left by toPx(3f),
        // with a different colour argument for each pass.
        15 -> {
            val shape: S_2 = target as S_2
            val scope: DrawScopeContext = p1 as DrawScopeContext
            // The outline is built once from the current size, layout direction and scope, and
            // both passes reuse it.
            val outline =
                shape.f(
                    scope.size(),
                    scope.getLayoutDirection(),
                    scope
                )
            val shadowOffset = scope.toPx(3f)
            (scope.drawContext().primary as CanvasTransform).moveTo(shadowOffset, 0f)
            // The move back in finally runs even if drawing throws, so the second pass starts from
            // the original origin.
            try {
                A_2.n(
                    scope,
                    outline,
                    A_2.e(1f, 0.17f, 0.84f),
                )
            } finally {
                (scope.drawContext().primary as CanvasTransform).moveTo(-shadowOffset, -(0f))
            }
            // rimOffset is the same amount but negative, so this pass shifts left; its finally
            // moves by -rimOffset, which is a positive value.
            val rimOffset = -scope.toPx(3f)
            (scope.drawContext().primary as CanvasTransform).moveTo(rimOffset, 0f)
            try {
                A_2.n(
                    scope,
                    outline,
                    A_2.e(0f, 0.9f, 1f),
                )
            } finally {
                (scope.drawContext().primary as CanvasTransform).moveTo(-rimOffset, -(0f))
            }
            Unit
        }
        // Kind 16 draws a background pattern: NONE draws nothing, HORIZON scales fixed artwork to
        // the canvas, and every other type builds one tile path and repeats it.
        16 -> {
            val pattern: PatternSpec = target as PatternSpec
            val scope: DrawScopeContext = p1 as DrawScopeContext
            val type = pattern.type

            if (type != PatternType.NONE) {
                // The colour is parsed once with alpha 1f and used for every draw below.
                val mainColor: Long = HexColors.parseHexColor(pattern.colorHex, 1f)
                if (type != PatternType.HORIZON) {
                    // Size of one pattern tile, chosen by the pattern's ordinal
                    val (tileWidth, tileHeight) = when (type.ordinal) {
                        0 -> Pair(100f, 100f)
                        1 -> Pair(42f, 72.75f)
                        2 -> Pair(64f, 24f)
                        3 -> Pair(18f, 18f)
                        4 -> Pair(28f, 28f)
                        5 -> Pair(16f, 16f)
                        6 -> Pair(56f, 56f)
                        7 -> Pair(48f, 48f)
                        8 -> Pair(120f, 120f)
                        9, 14 -> Pair(96f, 96f)
                        10 -> Pair(64f, 64f)
                        11 -> Pair(48f, 48f)
                        12 -> Pair(393f, 852f)
                        13 -> Pair(36f, 96f)
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // A new path is made on each call, so no shapes carry over between draws;
                    // path.b is a RectF scratch object made lazily and reused for each oval and
                    // rectangle.
                    val path = k_2.a()
                    val androidPath = path.a
                    // Every oval and rectangle in this tile is added with the same
                    // counter-clockwise direction.
                    val direction = L_2.CounterClockwise
                    // Both this when and the size table key on ordinal, so reordering the
                    // PatternType constants changes which size and shape each type gets.
                    when (type.ordinal) {
                        // Ordinals 0 and 12 add nothing to the path, so for them only the mosaic
                        // tiles, when present, draw anything visible.
                        0, 12 -> Unit
                        1 -> {
                            path.g(21f, 0f)
                            path.f(42f, 12.12f)
                            path.f(42f, 36.37f)
                            path.f(21f, 48.5f)
                            path.f(0f, 36.37f)
                            path.f(0f, 12.12f)
                            path.c()
                            path.g(21f, 48.5f)
                            path.f(21f, 72.75f)
                        }
                        2 -> {
                            path.g(0f, 12f)
                            path.d(8f, 4f, 24f, 4f, 32f, 12f)
                            path.d(40f, 20f, 56f, 20f, 64f, 12f)
                        }
                        // One circle of radius 1.8 centred at (9, 9), the middle of the 18 by 18
                        // tile.
                        3 -> {
                            if (path.b == null) {
                                path.b = RectF()
                            }
                            path.b!!.set(7.2f, 7.2f, 10.8f, 10.8f)
                            androidPath.addOval(path.b!!, k_2.b(direction))
                        }
                        4 -> {
                            path.g(28f, 0f)
                            path.f(28f, 28f)
                            path.g(0f, 28f)
                            path.f(28f, 28f)
                        }
                        5 -> {
                            path.g(-4f, 4f)
                            path.f(4f, -4f)
                            path.g(0f, 16f)
                            path.f(16f, 0f)
                            path.g(12f, 20f)
                            path.f(20f, 12f)
                        }
                        // Two circles centred at (28, 28), the middle of the 56 tile, with radius
                        // 10 and then 20.
                        6 -> {
                            if (path.b == null) {
                                path.b = RectF()
                            }
                            path.b!!.set(18f, 18f, 38f, 38f)
                            androidPath.addOval(path.b!!, k_2.b(direction))
                            if (path.b == null) {
                                path.b = RectF()
                            }
                            path.b!!.set(8f, 8f, 48f, 48f)
                            androidPath.addOval(path.b!!, k_2.b(direction))
                        }
                        7 -> {
                            PetalLayout.addSparkle(path, 12f, 12f, 6f)
                            PetalLayout.addSparkle(path, 36f, 34f, 4f)
                        }
                        8 -> {
                            if (0f.isNaN() || 0f.isNaN() || 120f.isNaN() || 120f.isNaN()) {
                                k_2.c("Invalid rectangle, make sure no value is NaN")
                            }
                            if (path.b == null) {
                                path.b = RectF()
                            }
                            path.b!!.set(0f, 0f, 120f, 120f)
                            androidPath.addRect(path.b!!, k_2.b(direction))
                            path.g(60f, 0f)
                            path.f(60f, 120f)
                            path.g(0f, 60f)
                            path.f(120f, 60f)
                            PetalLayout.addArc(path, 60f, 60f, 60f, -90f, 90f)
                            PetalLayout.addArc(path, 60f, 120f, 60f, 180f, 90f)
                        }
                        9 -> {
                            // Each triple is a centre and radius; for example (12, 14, 1.6) gives
                            // bounds 10.4, 12.4 to 13.6, 15.6.
                            for ((x, y, radius) in listOf(
                                Triple(12f, 14f, 1.6f),
                                Triple(58f, 8f, 1.1f),
                                Triple(84f, 40f, 2f),
                                Triple(30f, 58f, 1.2f),
                                Triple(70f, 78f, 1.5f),
                                Triple(8f, 86f, 1f),
                                Triple(46f, 90f, 0.9f),
                            )) {
                                if (path.b == null) {
                                    path.b = RectF()
                                }
                                path.b!!.set(x - radius, y - radius, x + radius, y + radius)
                                androidPath.addOval(path.b!!, k_2.b(direction))
                            }
                            PetalLayout.addSparkle(path, 40f, 30f, 3.5f)
                        }
                        10 -> {
                            // For each polyline the first point starts a new subpath and the rest
                            // continue it; a circle of radius 2.5 is then added at three of the
                            // joints.
                            for (line in listOf(
                                listOf(
                                    Pair(0f, 16f), Pair(20f, 16f), Pair(28f, 24f), Pair(28f, 40f),
                                    Pair(44f, 40f), Pair(52f, 48f), Pair(64f, 48f),
                                ),
                                listOf(Pair(32f, 0f), Pair(32f, 12f)),
                                listOf(Pair(44f, 64f), Pair(44f, 52f), Pair(52f, 44f)),
                            )) {
                                path.g(line[0].first, line[0].second)
                                for (point in line.drop(1)) {
                                    path.f(point.first, point.second)
                                }
                            }
                            for ((x, y) in listOf(Pair(20f, 16f), Pair(44f, 40f), Pair(32f, 12f))) {
                                if (path.b == null) {
                                    path.b = RectF()
                                }
                                path.b!!.set(x - 2.5f, y - 2.5f, x + 2.5f, y + 2.5f)
                                androidPath.addOval(path.b!!, k_2.b(direction))
                            }
                        }
                        11 -> {
                            // Each of the three centres gets three nested half arcs of radius 22,
                            // 16 and 10, all starting at 180 degrees and sweeping 180.
                            for ((x, y) in listOf(Pair(24f, 24f), Pair(0f, 48f), Pair(48f, 48f))) {
                                for (radius in listOf(22f, 16f, 10f)) {
                                    PetalLayout.addArc(path, x, y, radius, 180f, 180f)
                                }
                            }
                        }
                        13 -> {
                            // Each row is left, top, width and height, and right and bottom are
                            // derived from them; for example (4, 6, 3, 14) gives the rectangle 4,
                            // 6 to 7, 20.
                            for (rect in listOf(
                                listOf(4f, 6f, 3f, 14f),
                                listOf(4f, 26f, 3f, 6f),
                                listOf(16f, 40f, 3f, 22f),
                                listOf(16f, 68f, 3f, 8f),
                                listOf(28f, 10f, 3f, 8f),
                                listOf(28f, 24f, 3f, 30f),
                                listOf(10f, 80f, 3f, 10f),
                            )) {
                                val left = rect[0]
                                val top = rect[1]
                                val right = rect[2] + left
                                val bottom = rect[3] + top
                                if (left.isNaN() || top.isNaN() || right.isNaN() || bottom.isNaN()) {
                                    k_2.c("Invalid rectangle, make sure no value is NaN")
                                }
                                if (path.b == null) {
                                    path.b = RectF()
                                }
                                path.b!!.set(left, top, right, bottom)
                                androidPath.addRect(path.b!!, k_2.b(direction))
                            }
                        }
                        14 -> {
                            // x, y, rotation in degrees, scale of each petal
                            for (petal in listOf(
                                listOf(20f, 24f, 20f, 1f),
                                listOf(66f, 40f, -35f, 1.2f),
                                listOf(40f, 78f, 70f, 0.8f),
                                listOf(84f, 86f, 140f, 0.9f),
                            )) {
                                val x = petal[0]
                                val y = petal[1]
                                val scale = petal[3]
                                // The row's degrees are turned into radians; for example -35
                                // becomes about -0.611.
                                val angle = petal[2] * 3.1415927f / 180f
                                // Each petal starts at local offset (0, -9), curves out to (0, 9)
                                // and back, then is closed; every local offset goes through
                                // rotatedX and rotatedY with the petal's centre, angle and scale.
                                path.g(
                                    PetalLayout.rotatedX(x, angle, scale, 0f, -9f),
                                    PetalLayout.rotatedY(y, angle, scale, 0f, -9f),
                                )
                                path.d(
                                    PetalLayout.rotatedX(x, angle, scale, 6f, -9f),
                                    PetalLayout.rotatedY(y, angle, scale, 6f, -9f),
                                    PetalLayout.rotatedX(x, angle, scale, 9f, -2f),
                                    PetalLayout.rotatedY(y, angle, scale, 9f, -2f),
                                    PetalLayout.rotatedX(x, angle, scale, 0f, 9f),
                                    PetalLayout.rotatedY(y, angle, scale, 0f, 9f),
                                )
                                path.d(
                                    PetalLayout.rotatedX(x, angle, scale, -9f, -2f),
                                    PetalLayout.rotatedY(y, angle, scale, -9f, -2f),
                                    PetalLayout.rotatedX(x, angle, scale, -6f, -9f),
                                    PetalLayout.rotatedY(y, angle, scale, -6f, -9f),
                                    PetalLayout.rotatedX(x, angle, scale, 0f, -9f),
                                    PetalLayout.rotatedY(y, angle, scale, 0f, -9f),
                                )
                                path.c()
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // These types are filled, and every other type is stroked at width 1.5.
                    val filled = type in setOf(
                        PatternType.DOTS,
                        PatternType.SPARKLES,
                        PatternType.STARS,
                        PatternType.CODE,
                        PatternType.PETALS,
                    )
                    // Only MOSAIC reads the shared mosaic tiles, parsing each hex colour once per
                    // call.
                    val mosaicTiles =
                        if (type == PatternType.MOSAIC) {
                            PetalLayout.mosaicTiles.value.map { (tilePath, hex) ->
                                Pair(tilePath, t(HexColors.parseHexColor(hex, 1f)))
                            }
                        } else {
                            emptyList()
                        }
                    // The canvas is scaled by density, so tile coordinates are
                    // density-independent; the size is divided by density to match. Width sits in
                    // the size's high 32 bits and height in its low 32 bits, as float bits; for
                    // example 1080 by 2340 at density 2.75 gives about 392.7 by 850.9.
                    val density: Float = scope.density()
                    val drawContext = scope.drawContext()
                    val savedSize: Long = drawContext.size()
                    drawContext.canvas().save()
                    try {
                        (drawContext.primary as CanvasTransform).curveTo(density, density, 0L)
                        val width = Float.fromBits((scope.size() shr 32).toInt()) / density
                        val height = Float.fromBits((scope.size() and 0xFFFFFFFFL).toInt()) / density
                        // Repeat the tile across the whole canvas
                        var y = 0f
                        // Each bound adds one extra tile so that partly visible tiles at the edges
                        // are drawn; with width 392.7 and tile width 42, x runs 0, 42 up to 420,
                        // which makes 11 columns.
                        while (y < tileHeight + height) {
                            var x = 0f
                            while (x < tileWidth + width) {
                                (scope.drawContext().primary as CanvasTransform).moveTo(x, y)
                                try {
                                    // For a mosaic, each tile path is filled in its own colour,
                                    // and the pattern path is then stroked at width 4 on top.
                                    if (mosaicTiles.isNotEmpty()) {
                                        for ((tilePath, tileColor) in mosaicTiles) {
                                            DrawScopeContext.drawPath(scope, tilePath, tileColor.a, null, 60)
                                        }
                                        DrawScopeContext.drawPath(scope, path, mainColor, StrokeStyle(4f, 0f, 0, 0, null, 30), 52)
                                    } else if (filled) {
                                        DrawScopeContext.drawPath(scope, path, mainColor, null, 60)
                                    } else {
                                        DrawScopeContext.drawPath(scope, path, mainColor, StrokeStyle(1.5f, 0f, 0, 0, null, 30), 52)
                                    }
                                } finally {
                                    (scope.drawContext().primary as CanvasTransform).moveTo(-x, -y)
                                }
                                x += tileWidth
                            }
                            y += tileHeight
                        }
                    } finally {
                        // savedSize was read before the scale was applied, and it is passed back
                        // here after the loop ends or throws.
                        Utils.clearAndSetPosition(drawContext, savedSize)
                    }
                } else {
                    // The horizon artwork is drawn at 393 x 852 and scaled to the canvas
                    val hX: Float = Float.fromBits((scope.size() shr 32).toInt()) / 393f
                    val hY: Float = Float.fromBits((scope.size() and 0xFFFFFFFFL).toInt()) / 852f
                    val canvas = scope.drawContext()
                    val saved: Long = canvas.size()
                    canvas.canvas().save()
                    try {
                        (canvas.primary as CanvasTransform).curveTo(hX, hY, 0L)
                        val horizon = PetalLayout.horizonPaths
                        // The first horizon path is filled and the second is stroked at width 1.5,
                        // both in the main colour.
                        DrawScopeContext.drawPath(scope, horizon.value.first, mainColor, null, 60)
                        DrawScopeContext.drawPath(scope, horizon.value.second, mainColor, StrokeStyle(1.5f, 0f, 0, 0, null, 30), 52)
                    } finally {
                        Utils.clearAndSetPosition(canvas, saved)
                    }
                }
            }
            Unit
        }
        // Kind 17 chooses the transition spec from the holder's visible flag at the moment of the
        // call.
        17 -> {
            val holder: LayoutStateHolder = target as LayoutStateHolder

            val transitionSpec: P_2
            // When the holder is not visible, the fixed pair m0.a and o0_2.a is used; otherwise
            // two specs are joined with .a for entry and two for exit.
            if (!holder.visible.value) {
                transitionSpec = P_2(m0.a, o0_2.a)
            } else {
                val entryAnim = d0_2.b(f_2.p(900, 0, null, 6), 2).a(d0_2.d(f_2.p(900, 0, null, 6), 0.97f))
                val exitAnim = d0_2.c(f_2.p(650, 0, null, 6), 2).a(d0_2.e(f_2.p(650, 0, null, 6), 1.02f))
                transitionSpec = P_2(entryAnim, exitAnim)
            }

            transitionSpec
        }
        // Kind 18 passes the Float argument to the state's i method.
        18 -> {
            val state: r0_2 = target as r0_2
            val value: Float = p1 as Float
            state.i(value)
            Unit
        }
        // Kind 19 returns whatever the match groups hold at index p1.
        19 -> (target as MatchGroups2).get(p1 as Int)
        // Kind 20 formats one element for a collection's toString; an element that is the
        // collection itself prints "(this Collection)", which prevents endless recursion, and a
        // null element prints "null".
        20 -> if (p1 === target as AbstractCollection<*>) "(this Collection)" else p1.toString()
        // Kind 21 does the same for a map entry, checking key and value on their own; an entry
        // (map, 1) prints "(this Map)=1".
        21 -> {
            val map = target as AbstractMap<*, *>
            val entry = p1 as Map.Entry<*, *>
            val k = entry.key
            val v = entry.value
            ((if (k === map) "(this Map)" else k.toString()) + "=") + (if (v !== map) v.toString() else "(this Map)")
        }
        else -> {
            (target as Dispatcher).complete(null)
            Unit
        }
    }
}
