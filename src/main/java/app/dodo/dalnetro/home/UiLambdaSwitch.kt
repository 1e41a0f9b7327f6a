/*
 * Maps a single argument to a small result chosen by switchId. The cases cover field and key
 * selectors, type and string tests, a Base64 decode, an iterator, a video stop, a focus call,
 * three enter/exit pairs and one drawing routine. Most cases cast p0 first, so an argument of the
 * wrong type throws. Any id outside 0 to 19 falls to a safe cast that yields null for anything
 * else. Case 9 draws two rings of coloured 45-degree segments around a centre derived from p0.c().
 */
package app.dodo.dalnetro.home

import android.graphics.RectF
import android.util.Base64
import android.widget.VideoView
import app.dodo.dalnetro.home.layout.HexColors
import app.dodo.dalnetro.home.layout.LayoutColors
import app.dodo.dalnetro.settings.InstalledApp

class UiLambdaSwitch(
    val switchId: Int,
) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? {
        when (switchId) {
            0 -> { p0 as SubscriptionItem; return p0.servers }
            1 -> { p0 as VideoView; p0.stopPlayback(); return Unit }
            2 -> { p0 as k3.h_2; return p0.b() }
            3 -> { p0 as k3.h_2; return p0.b() }
            4 -> { p0 as KeyedRow; return p0.key }
            5 -> { p0 as HomeListItem; return p0.key() }
            // Returns the runtime class, so all items of one subtype give the same value, while
            // case 5 tells them apart by key().
            6 -> { p0 as HomeListItem; return p0::class }
            7 -> {
                // Cases 7, 8 and 10 build the same shape and differ only in the first ints given
                // to f_2.p: 240/200 here, 220/220 in case 8 and 250/200 in case 10.
                val enter = androidx.compose.animation.d0_2.b(
                    androidx.compose.animation.core.f_2.p(240, 0, null, 6),
                    2,
                )
                val exit = androidx.compose.animation.d0_2.c(
                    androidx.compose.animation.core.f_2.p(200, 0, null, 6),
                    2,
                )
                androidx.compose.animation.o_2.b
                return androidx.compose.animation.P_2(enter, exit)
            }
            8 -> {
                val enter = androidx.compose.animation.d0_2.b(
                    androidx.compose.animation.core.f_2.p(220, 0, null, 6),
                    2,
                )
                val exit = androidx.compose.animation.d0_2.c(
                    androidx.compose.animation.core.f_2.p(220, 0, null, 6),
                    2,
                )
                androidx.compose.animation.o_2.b
                return androidx.compose.animation.P_2(enter, exit)
            }
            9 -> {
                p0 as E.e_2
                LayoutColors.chartColors
                // Size and offsets are packed as two float bit patterns in one long.
                val scale = Math.min(
                    Float.fromBits((p0.c() shr 32).toInt()),
                    Float.fromBits((p0.c() and 0xffffffffL).toInt()),
                ) / 100.0f
                val width = Float.fromBits((p0.c() shr 32).toInt())
                val two = 2f
                val halfHeight = Float.fromBits((p0.c() and 0xffffffffL).toInt()) / two
                // The centre is half of each packed value, repacked the same way: 300 by 200 gives
                // 150 and 100.
                val centre = ((width / two).toRawBits().toLong() shl 32) or
                    (halfHeight.toRawBits().toLong() and 0xffffffffL)
                val outlineColor = androidx.compose.ui.graphics.A_2.d(4278848010L)
                // 49*scale exceeds the outer ring's 46*scale, and the later 15*scale and 16*scale
                // values sit inside the inner ring's 17*scale.
                E.e_2.Z(p0, outlineColor, 49 * scale, centre, null, 120)
                for ((outerRadius, innerRadius, angleOffset) in listOf(
                    Triple(46.0f, 31.0f, 0.0f),
                    Triple(29.0f, 17.0f, 22.5f),
                )) {
                    // Outer index 0 starts at -90 degrees, which Path arcs place at the top, and
                    // each further index adds 45. The inner ring is shifted by 22.5 degrees, so
                    // its segment edges fall midway between the outer ones.
                    LayoutColors.chartColors.forEachIndexed { index, hex ->
                        val startAngle = index * 45.0f + angleOffset - 90.0f
                        val path = androidx.compose.ui.graphics.k_2.a()
                        val centreXBits = (centre shr 32).toInt()
                        val outer = outerRadius * scale
                        val centreYBits = (centre and 0xffffffffL).toInt()
                        val androidPath = path.a
                        if (path.b == null) {
                            // One RectF is created lazily in path.b and reused for both arcs, with
                            // each set call overwriting it.
                            path.b = RectF()
                        }
                        path.b!!.set(
                            Float.fromBits(centreXBits) - outer,
                            Float.fromBits(centreYBits) - outer,
                            Float.fromBits(centreXBits) + outer,
                            Float.fromBits(centreYBits) + outer,
                        )
                        // forceMoveTo true starts a fresh segment at the outer arc. The inner arc
                        // is then traced backwards from startAngle + 45 with forceMoveTo false, so
                        // a straight edge joins the two arcs.
                        androidPath.arcTo(path.b!!, startAngle, 45.0f, true)
                        val inner = innerRadius * scale
                        if (path.b == null) {
                            path.b = RectF()
                        }
                        path.b!!.set(
                            Float.fromBits(centreXBits) - inner,
                            Float.fromBits(centreYBits) - inner,
                            Float.fromBits(centreXBits) + inner,
                            Float.fromBits(centreYBits) + inner,
                        )
                        androidPath.arcTo(path.b!!, startAngle + 45.0f, -45.0f, false)
                        path.c()
                        // Each entry is cast to String before HexColors.toColor, so a non-string
                        // entry throws. The next call repeats the path with outlineColor and an
                        // E.i_2 of scale*2.4, which is 4.8 when scale is 2.
                        E.e_2.O(p0, path, HexColors.toColor(hex as String, 1.0f), null, 60)
                        E.e_2.O(p0, path, outlineColor, E.i_2(scale * 2.4f, 0.0f, 0, 0, null, 30), 52)
                    }
                }
                E.e_2.Z(p0, androidx.compose.ui.graphics.t.c, 15 * scale, centre, null, 120)
                E.e_2.Z(p0, outlineColor, 16 * scale, centre, E.i_2(scale * 2.4f, 0.0f, 0, 0, null, 30), 104)
                return Unit
            }
            10 -> {
                val enter = androidx.compose.animation.d0_2.b(
                    androidx.compose.animation.core.f_2.p(250, 0, null, 6),
                    2,
                )
                val exit = androidx.compose.animation.d0_2.c(
                    androidx.compose.animation.core.f_2.p(200, 0, null, 6),
                    2,
                )
                androidx.compose.animation.o_2.b
                return androidx.compose.animation.P_2(enter, exit)
            }
            11 -> {
                p0 as T0.P_2?
                if (p0 != null) {
                    return Pair(p0.a, p0.b)
                } else return null
            }
            12 -> { p0 as InstalledApp; return p0.packageName }
            13 -> { p0 as androidx.compose.ui.focus.o_2; p0.c(false); return Unit }
            // Flag 0 is Base64.DEFAULT, and malformed input makes decode throw
            // IllegalArgumentException.
            14 -> { p0 as String; return Base64.decode(p0, 0) }
            // This is an exact, case-sensitive match, so "Proxy" yields false.
            15 -> { p0 as String; return p0 == "proxy" }
            16 -> { p0 as String; return p0.length > 0 }
            17 -> { p0 as j3.h_2; return p0.iterator() }
            18 -> return p0
            19 -> return p0 == null
            else -> return p0 as? kotlinx.coroutines.q
        }
    }
}
