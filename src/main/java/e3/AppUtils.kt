/*
 * Static helpers for the app: strict checking of a diagnostics report map, parsing of stored
 * network and provider JSON, packing of layout constraints and float pairs into Long values,
 * 30-bit limb arithmetic for a modular inverse, text span and text-unit handling, Compose layout,
 * semantics and drawing helpers, and a SOCKS5 client handshake. Every helper sits in the companion
 * object and is exposed as a static through @JvmStatic. The companion's only own state is the pair
 * of reflection fields that isTraceEnabled fills lazily; getOrCreateTextLayout also reads and
 * writes a shared static slot on the layout class. The limb routines share one layout: IntArrays
 * whose lower limbs hold 30 unsigned bits and whose top limb holds a signed remainder, with
 * unpackTo30BitLimbs and packTo32BitWords converting at the edges. The abstract instance members
 * are left to subclasses and aren't called from the companion.
 */
package e3

import B.MathHelpers
import C1.FontLoader
import D.Bounds
import E.DrawScopeContext
import E.LayerCache
import F0.IllegalStateError
import G0.TraceChecks
import J.SharedUtils
import M0.JsonHelpers
import O0.DiagnosticsReport
import P0.IpPreference
import P0.NetworkSettings
import P0.SubscriptionRecord
import R0.ProfileEntry
import W.LocaleSet
import X.ConstraintsHelper
import X.DensityConverter
import X.DensityFontScale
import X.IntRect
import X.LayoutDirection
import X.TextUnit
import X.TextUnitType
import X.UnitCheck
import X0.PreferenceStore
import Y0.LinkInspector
import Y0.PingDirectives
import Y0.ProviderDirectives
import Y0.ProviderSnapshot
import Y0.TextUtils
import app.log.SizeConversions
import a0.CallbackEntry
import a0.FutureTarget
import a0.WaitNode
import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.os.LocaleList
import android.os.Trace
import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LocaleSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import androidx.collection.P_2
import androidx.compose.runtime.collection.e_2
import androidx.compose.runtime.m_2
import androidx.compose.runtime.n0_2
import androidx.compose.ui.autofill.o_2
import androidx.compose.ui.graphics.A_2
import androidx.compose.ui.graphics.E_2
import androidx.compose.ui.graphics.I_2
import androidx.compose.ui.graphics.J_2
import androidx.compose.ui.graphics.M_2
import androidx.compose.ui.platform.W_2
import androidx.compose.ui.semantics.j_2
import androidx.compose.ui.semantics.q
import androidx.compose.ui.semantics.t
import androidx.compose.ui.text.Q_2
import androidx.compose.ui.text.font.h_2
import app.dodo.dalnetro.geo.BatchOptions
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.ConnectException
import java.net.Socket
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Never instantiated by the helpers themselves; concrete subclasses must supply the abstract
 * members at the bottom, while the companion's functions are usable without any instance.
 */
abstract class AppUtils {
    companion object {
        /**
         * Tag value read by reflection from Trace.TRACE_TAG_APP on API levels below 29; it is only
         * meaningful once isTagEnabledMethod is non-null, because isTraceEnabled assigns this
         * field first.
         */
        @JvmField
        var traceTagApp: Long = 0L

        /**
         * Cached reflective handle to Trace.isTagEnabled(long); null means the lookup hasn't
         * succeeded yet, so isTraceEnabled retries it on the next call.
         */
        @JvmField
        var isTagEnabledMethod: Method? = null

        /**
         * Accepts only Long or Int values, so a Double such as 5.0 or a numeric String fails even
         * when numerically in range; the bounds are inclusive, e.g. 22 passes for the range 0..22
         * and 23 does not.
         */
        @JvmStatic
        fun isLongInRange(v: Any?, lo: Long, hi: Long): Boolean {
            val n = toLongOrNull(v)
            return n != null && n in lo..hi
        }

        /**
         * Because map keys are unique, equal sizes plus every key being in the set means the key
         * set equals s exactly; an extra, missing or renamed key fails, e.g. keys {a, b} against
         * {a, c}.
         */
        @JvmStatic
        fun hasExactKeys(m: Map<*, *>, s: Set<*>): Boolean = m.size == s.size && m.keys.all { it in s }

        /**
         * Only Long and Int convert; every other type, including Short, Byte and Double, yields
         * null.
         */
        @JvmStatic
        fun toLongOrNull(v: Any?): Long? = when (v) {
            is Long -> v
            is Int -> v.toLong()
            else -> null
        }

        /**
         * Returns a normalised copy only when every check passes and null otherwise, never
         * throwing for bad shapes. The return null inside the map lambda leaves the whole
         * function, because map is inline.
         */
        @JvmStatic
        fun parseMetricsReport(v: Any?): DiagnosticsReport? {
            val root = v as? Map<*, *> ?: return null
            // schemaVersion is accepted as Long 1 or any Number equal to 1.0, so Int 1 and Double
            // 1.0 both pass; the rebuilt report always stores it as Long 1.
            val schemaVersion = root["schemaVersion"]
            val schemaMatches = when (schemaVersion) {
                is Long -> schemaVersion == 1L
                is Number -> schemaVersion.toDouble() == 1.0
                else -> false
            }
            // Each field is checked against its allowed set or range: attemptCount 0..22, optional
            // totalMs 0..300000. attempts must be a List, and the top-level key set must match
            // exactly, so an unknown field rejects the report.
            if (!hasExactKeys(root, DiagnosticsReport.TOP_LEVEL_KEYS) ||
                !schemaMatches ||
                root["operation"] !in DiagnosticsReport.OPERATIONS ||
                root["reason"] !in DiagnosticsReport.REASONS ||
                root["fallback"] !in DiagnosticsReport.FALLBACKS ||
                !isLongInRange(root["attemptCount"], 0, 22) ||
                (root["totalMs"] != null && !isLongInRange(root["totalMs"], 0, 300000)) ||
                root["attempts"] !is List<*>
            ) return null
            // Re-reading attemptCount as Long gives the upper bound used to check each attempt's
            // number below.
            val attemptCount = toLongOrNull(root["attemptCount"]) ?: return null
            val rawAttempts = root["attempts"] as List<*>
            // Only up to four attempt entries are kept, even though attemptCount may declare up to
            // 22.
            if (rawAttempts.size > 4) return null
            val typed = rawAttempts.map { rawAttempt ->
                val a = rawAttempt as? Map<*, *> ?: return null
                // An attempt needs exactly the expected keys, a number within 0..attemptCount,
                // listed source, format and outcome values, and optional httpStatus in 100..599
                // and elapsedMs in 0..300000; transportCode must be null.
                if (!hasExactKeys(a, DiagnosticsReport.ATTEMPT_KEYS) ||
                    !isLongInRange(a["number"], 0, attemptCount) ||
                    a["source"] !in DiagnosticsReport.SOURCES ||
                    a["format"] !in DiagnosticsReport.FORMATS ||
                    a["outcome"] !in DiagnosticsReport.OUTCOMES ||
                    (a["httpStatus"] != null && !isLongInRange(a["httpStatus"], 100, 599)) ||
                    a["transportCode"] != null ||
                    (a["elapsedMs"] != null && !isLongInRange(a["elapsedMs"], 0, 300000))
                ) return null
                // Copies the attempt, widening Int values to Long.
                val copy = LinkedHashMap<String, Any?>()
                // The cast to String can't fail here, because the exact-key check above has
                // already limited the keys to ATTEMPT_KEYS.
                for ((key, value) in a) {
                    copy[key as String] = if (value is Int) value.toLong() else value
                }
                copy
            }
            // The report is rebuilt with a fixed key order and with Int values widened, so equal
            // inputs serialise to identical JSON whatever order or integer width they arrived in.
            val report = linkedMapOf<String, Any?>(
                "schemaVersion" to 1L,
                "operation" to root["operation"],
                "reason" to root["reason"],
                "attemptCount" to attemptCount,
                "fallback" to root["fallback"],
                "totalMs" to toLongOrNull(root["totalMs"]),
                "attempts" to typed,
            )
            // The serialised report is limited to 1024 bytes as counted by TextUtils.byteLength; a
            // longer report is dropped rather than truncated.
            if (TextUtils.byteLength(TextUtils.toJson(report)) > 1024L) return null
            return DiagnosticsReport(report)
        }

        /**
         * A missing preference, malformed JSON or any exception while parsing falls back to
         * default NetworkSettings(), so callers always receive a value.
         */
        @JvmStatic
        fun loadNetworkSettings(p: PreferenceStore): NetworkSettings = runCatching {
            p.getString("dodo.android.network.settings.v1")?.let { parseSettingsJson(JSONObject(it)) }
        }.getOrNull() ?: NetworkSettings()

        @JvmStatic
        fun parseSettingsJson(o: JSONObject): NetworkSettings {
            // The tuning value counts only when it is an Int or Long inside 1280..1500; a Double,
            // a String or an out-of-range number such as 1501 gives a null mtu instead of failing.
            val optTune = o.opt("")
            val mtu = when (optTune) {
                is Int -> optTune.takeIf { isValidMtu(it) }
                is Long -> optTune.takeIf { it in 1280L until 1501L }?.toInt()
                else -> null
            }
            // Only the exact lowercase strings ipv4 and ipv6 select a family; a missing value,
            // another type or different casing such as IPv4 all fall back to
            // IpPreference.CONFIGURATION.
            val pref = when (o.opt("ipPreference")) {
                "ipv4" -> IpPreference.IPV4
                "ipv6" -> IpPreference.IPV6
                else -> IpPreference.CONFIGURATION
            }
            return NetworkSettings(mtu, pref)
        }

        /**
         * Gives null for a null object, a missing key, a non-String value, or text that is blank
         * after trimming; otherwise it returns the trimmed text, e.g. "  a " becomes "a".
         */
        @JvmStatic
        fun optTrimmedString(o: JSONObject?, key: String): String? = ((o?.opt(key) as? String)?.trim())?.takeIf { it.isNotEmpty() }

        /**
         * Keeps the insertion order of the JSON array, so the result iterates in the same order as
         * the input.
         */
        @JvmStatic
        fun parseProviderList(text: String?): LinkedHashMap<String, SubscriptionRecord> {
            val out = linkedMapOf<String, SubscriptionRecord>()
            // Text over 1,048,576 characters and text that isn't a JSON array both yield an empty
            // map rather than an exception.
            if (text == null || text.length > 1_048_576) return out
            val raw = runCatching { JSONArray(text) }.getOrNull() ?: return out
            // At most the first 16 array entries are examined; entries that aren't objects, or
            // that lack any required field or hold a wrong type for it, are skipped individually.
            for (i in 0 until minOf(raw.length(), 16)) {
                val o = raw.optJSONObject(i) ?: continue
                val r = runCatching {
                    SubscriptionRecord(o.getString("subscriptionID"), o.getString("source"), o.getString("providerId"), o.getString("host"), o.getInt("revision"), o.getString("data"))
                }.getOrNull()
                if (r != null) {
                    // putIfAbsent makes the first record for a subscriptionId win, so later
                    // duplicates are ignored.
                    out.putIfAbsent(r.subscriptionId, r)
                }
            }
            return out
        }

        /**
         * Height decides how much width can be packed: both heights are capped at 262142, and the
         * effective height is maxHeight unless that is Int.MAX_VALUE, in which case minHeight
         * counts. For example, minHeight 10000 with an unbounded maxHeight gives effective height
         * 10000, so widths are capped at 65534.
         */
        @JvmStatic
        fun packBoundedConstraints(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int): Long {
            var maxBoundary = 262142
            val sanitizedMinHeight = minOf(minHeight, 262142)
            val sanitizedMaxHeight = if (maxHeight == Int.MAX_VALUE) {
                Int.MAX_VALUE
            } else {
                minOf(maxHeight, 262142)
            }
            val effectiveHeight = if (sanitizedMaxHeight == Int.MAX_VALUE) {
                sanitizedMinHeight
            } else {
                sanitizedMaxHeight
            }
            // Larger heights leave fewer bits for width: under 8191 the width cap stays 262142,
            // under 32767 it is 65534, under 65535 it is 32766, and from 65535 upward it is 8190,
            // e.g. height 70000 caps width at 8190.
            if (effectiveHeight >= 8191) {
                maxBoundary = when {
                    effectiveHeight < 32767 -> 65534
                    effectiveHeight < 65535 -> 32766
                    effectiveHeight >= 262143 -> {
                        ConstraintsHelper.failTooLarge(effectiveHeight)
                        throw IllegalStateError()
                    }
                    else -> 8190
                }
            }
            // Int.MAX_VALUE is kept as the unbounded marker for maxWidth instead of being clamped;
            // minWidth is always clamped to the chosen cap.
            val sanitizedMaxWidth = if (maxWidth != Int.MAX_VALUE) minOf(maxBoundary, maxWidth) else Int.MAX_VALUE
            return ConstraintsHelper.createConstraints(
                minOf(maxBoundary, minWidth),
                sanitizedMaxWidth,
                sanitizedMinHeight,
                sanitizedMaxHeight,
            )
        }

        /**
         * Mirror of packBoundedConstraints with the axes exchanged: width is capped at 262142 and
         * selects the cap applied to the heights, e.g. maxWidth 40000 limits heights to 32766.
         */
        @JvmStatic
        fun packConstraintsSwapped(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int): Long {
            var maxBoundary = 262142
            val sanitizedMinWidth = minOf(minWidth, 262142)
            val sanitizedMaxWidth = if (maxWidth == Int.MAX_VALUE) {
                Int.MAX_VALUE
            } else {
                minOf(maxWidth, 262142)
            }
            val effectiveWidth = if (sanitizedMaxWidth == Int.MAX_VALUE) {
                sanitizedMinWidth
            } else {
                sanitizedMaxWidth
            }
            if (effectiveWidth >= 8191) {
                maxBoundary = when {
                    effectiveWidth < 32767 -> 65534
                    effectiveWidth < 65535 -> 32766
                    effectiveWidth >= 262143 -> {
                        ConstraintsHelper.failTooLarge(effectiveWidth)
                        throw IllegalStateError()
                    }
                    else -> 8190
                }
            }
            // As with width in the other variant, an unbounded Int.MAX_VALUE maxHeight passes
            // through unchanged while minHeight is clamped.
            val sanitizedMaxHeight = if (maxHeight != Int.MAX_VALUE) minOf(maxBoundary, maxHeight) else Int.MAX_VALUE
            return ConstraintsHelper.createConstraints(
                sanitizedMinWidth,
                sanitizedMaxWidth,
                minOf(maxBoundary, minHeight),
                sanitizedMaxHeight,
            )
        }

        /**
         * Inclusive range 1280..1500, since until excludes 1501.
         */
        @JvmStatic
        fun isValidMtu(value: Int): Boolean = value in 1280 until 1501

        /**
         * The float's raw IEEE bits fill the low 32 bits, and packedMask supplies the high half,
         * e.g. 1.0f with mask 0x1_0000_0000 gives 0x1_3F80_0000.
         */
        @JvmStatic
        fun packFloatBits(value: Float, packedMask: Long): Long = packedMask or (value.toRawBits().toLong() and 0xffffffffL)

        /**
         * The Int is converted to Float first, so values beyond 2^24 in magnitude can lose
         * precision before packing.
         */
        @JvmStatic
        fun packIntToLong(value: Int): Long = packFloatBits(value.toFloat(), packedMask = 0x1_0000_0000L)

        /**
         * Narrowing to Float keeps only single precision of the Double before packing with the
         * same high-word mask as packIntToLong.
         */
        @JvmStatic
        fun packDoubleToLong(value: Double): Long = packFloatBits(value.toFloat(), packedMask = 0x1_0000_0000L)

        /**
         * NaN is rejected with IllegalArgumentException; otherwise Kotlin rounds ties toward
         * positive infinity, so 2.5f gives 3 and -2.5f gives -2, and out-of-range values clamp to
         * the Int bounds.
         */
        @JvmStatic
        fun roundFloatToInt(value: Float): Int {
            require(!value.isNaN()) { "Cannot round NaN value." }
            return value.roundToInt()
        }

        /**
         * Same NaN rule as roundFloatToInt, with ties rounded toward positive infinity and
         * out-of-range values clamped to the Long bounds.
         */
        @JvmStatic
        fun roundDoubleToLong(value: Double): Long {
            require(!value.isNaN()) { "Cannot round NaN value." }
            return value.roundToLong()
        }

        /**
         * True for the seven Unicode punctuation categories only; symbols such as '$' or '+' and
         * all letters, digits and spaces give false.
         */
        @JvmStatic
        fun isPunctuationCategory(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
            CharCategory.CONNECTOR_PUNCTUATION.value,
            CharCategory.DASH_PUNCTUATION.value,
            CharCategory.END_PUNCTUATION.value,
            CharCategory.FINAL_QUOTE_PUNCTUATION.value,
            CharCategory.INITIAL_QUOTE_PUNCTUATION.value,
            CharCategory.OTHER_PUNCTUATION.value,
            CharCategory.START_PUNCTUATION.value,
            -> true

            else -> false
        }

        // Newton iteration for the inverse of an odd value modulo 2^32.
        @JvmStatic
        fun inverse32(value: Int): Int {
            // Starting from value itself works because an odd value squared is 1 modulo 8, so the
            // guess is right in 3 bits; each step doubles that to 6, 12, 24 and 48 bits, covering
            // all 32. An even value has no inverse and gives a meaningless result.
            val first = (2 - value * value) * value
            val second = (2 - value * first) * first
            val third = (2 - value * second) * second
            return (2 - value * third) * third
        }

        @JvmStatic
        fun isTraceEnabled(): Boolean {
            // From API 29 the check is delegated to TraceChecks, so the reflection path runs only
            // on older platforms.
            if (Build.VERSION.SDK_INT >= 29) {
                return TraceChecks.isEnabled()
            }
            try {
                // The tag and method are looked up once and kept in the companion fields; the tag
                // is stored first, so a non-null method guarantees the tag was read.
                if (isTagEnabledMethod == null) {
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                return isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // A failure raised inside isTagEnabled itself is unwrapped: a RuntimeException
                // cause is rethrown as it is, and any other cause is wrapped in a
                // RuntimeException. Lookup failures are logged at verbose level and reported as
                // tracing off.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                return false
            }
        }

        @JvmStatic
        fun beginTraceSection(label: String) {
            // Android's Trace.beginSection rejects names longer than 127 characters, so longer
            // labels are cut to their first 127.
            Trace.beginSection(if (label.length > 127) label.substring(0, 127) else label)
        }

        // Negates a number stored as 30-bit limbs in place and returns the final carry.
        @JvmStatic
        fun subtractWords(word: IntArray, length: Int): Int {
            // Computes 0 minus the number: each lower limb keeps 30 bits, and the arithmetic shift
            // carries the borrow, as -1, into the next limb. For example [1, 0] with length 2
            // becomes [0x3fffffff, -1] and returns -1.
            val last = length - 1
            var carry = 0
            for (i in 0 until last) {
                val diff = carry - word[i]
                word[i] = diff and 0x3fffffff
                carry = diff shr 30
            }
            // The top limb isn't masked, so it holds the signed result, and the returned shr 30
            // exposes its sign or overflow.
            word[last] = carry - word[last]
            return word[last] shr 30
        }

        // Adds the 30-bit limbs of other into word and returns the final carry.
        @JvmStatic
        fun addLimbs(length: Int, word: IntArray, other: IntArray): Int {
            // Lower limbs are masked to 30 bits with the carry moved up, and the top limb absorbs
            // the rest unmasked, so the return value is that limb shifted right by 30, e.g. 0 for
            // a small non-negative result.
            val last = length - 1
            var carry = 0
            for (i in 0 until last) {
                val sum = word[i] + other[i] + carry
                word[i] = sum and 0x3fffffff
                carry = sum shr 30
            }
            word[last] = word[last] + other[last] + carry
            return word[last] shr 30
        }

        // Applies the transition matrix to d and e, adding multiples of the modulus so the low limb drops out.
        @JvmStatic
        fun updateWithModulus(length: Int, d: IntArray, e: IntArray, matrix: IntArray, inverse: Int, modulus: IntArray) {
            val u = matrix[0]
            val v = matrix[1]
            val q = matrix[2]
            val r = matrix[3]
            val last = length - 1
            // Arithmetic shift of the top limb yields -1 for a negative number and 0 otherwise, so
            // the masks below add matrix entries only for the inputs that are negative.
            val signD = d[last] shr 31
            val signE = e[last] shr 31
            val baseD = (u and signD) + (v and signE)
            val baseE = (signD and q) + (signE and r)
            val modulusLow = modulus[0].toLong()
            val d0 = d[0].toLong()
            val e0 = e[0].toLong()
            val firstD = v.toLong() * e0 + u.toLong() * d0
            val firstE = r.toLong() * e0 + d0 * q.toLong()
            // The factor is derived from inverse so that modulusLow * factor + first has zero low
            // 30 bits, letting the shift by 30 remove exactly one limb, which divides by 2^30,
            // without losing information.
            val factorD = (baseD - ((firstD.toInt() * inverse + baseD) and 0x3fffffff)).toLong()
            val factorE = (baseE - ((firstE.toInt() * inverse + baseE) and 0x3fffffff)).toLong()
            var carryD = (modulusLow * factorD + firstD) shr 30
            var carryE = (modulusLow * factorE + firstE) shr 30
            // Each later limb combines the matrix products, the modulus limb times the factor and
            // the running carry through MathHelpers.mulAdd, and is written one position lower,
            // which carries out the division by 2^30.
            for (i in 1 until length) {
                val di = d[i].toLong()
                val ei = e[i].toLong()
                val mi = modulus[i].toLong()
                val nextD = MathHelpers.mulAdd(mi, factorD, v.toLong() * ei + u.toLong() * di, carryD)
                val nextE = MathHelpers.mulAdd(mi, factorE, ei * r.toLong() + q.toLong() * di, carryE)
                d[i - 1] = nextD.toInt() and 0x3fffffff
                carryD = nextD shr 30
                e[i - 1] = nextE.toInt() and 0x3fffffff
                carryE = nextE shr 30
            }
            // The top limbs take the whole final carries unmasked, keeping d and e signed in the
            // same limb layout as the other routines.
            d[last] = carryD.toInt()
            e[last] = carryE.toInt()
        }

        // Applies the transition matrix to f and g, shifting the result down by one limb.
        @JvmStatic
        fun updateLimbs(length: Int, f: IntArray, g: IntArray, matrix: IntArray) {
            val u = matrix[0].toLong()
            val v = matrix[1].toLong()
            val q = matrix[2].toLong()
            val r = matrix[3].toLong()
            val f0 = f[0].toLong()
            val g0 = g[0].toLong()
            // Only the carries from the low limbs are kept, because their 30 low bits are
            // discarded by the shift down one limb; the transition matrix is expected to make
            // those bits zero.
            var carryG = (g0 * r + f0 * q) shr 30
            var carryF = (v * g0 + u * f0) shr 30
            // As in updateWithModulus, each combined limb is stored one index lower, masked to 30
            // bits, with the remainder carried forward.
            for (i in 1 until length) {
                val fi = f[i].toLong()
                val gi = g[i].toLong()
                val nextF = MathHelpers.mulAdd(v, gi, u * fi, carryF)
                val nextG = MathHelpers.mulAdd(r, gi, q * fi, carryG)
                f[i - 1] = nextF.toInt() and 0x3fffffff
                carryF = nextF shr 30
                g[i - 1] = nextG.toInt() and 0x3fffffff
                carryG = nextG shr 30
            }
            // The top limbs receive the final signed carries.
            f[length - 1] = carryF.toInt()
            g[length - 1] = carryG.toInt()
        }

        // Repacks 30-bit limbs into 32-bit words.
        @JvmStatic
        fun packTo32BitWords(bitLength: Int, limbs: IntArray, words: IntArray) {
            // Limbs must already hold non-negative 30-bit values in their lower positions, since
            // each is ORed in at its bit offset. For bitLength 64: limbs 0 and 1 fill 60 bits,
            // word 0 takes the low 32 and 28 remain, limb 2 is added at offset 28, and word 1 is
            // written.
            var remaining = bitLength
            var filled = 0
            var accumulator = 0L
            var source = 0
            var target = 0
            while (remaining > 0) {
                // Enough limbs are appended until the buffer holds at least 32 bits, or the
                // remaining bits for the last word; the accumulator peaks at 61 bits, so the Long
                // can't overflow.
                while (filled < minOf(32, remaining)) {
                    accumulator = accumulator or (limbs[source].toLong() shl filled)
                    filled += 30
                    source++
                }
                words[target] = accumulator.toInt()
                accumulator = accumulator ushr 32
                filled -= 32
                remaining -= 32
                target++
            }
        }

        // Splits 32-bit words into 30-bit limbs.
        @JvmStatic
        fun unpackTo30BitLimbs(bitLength: Int, words: IntArray, limbs: IntArray) {
            // One limb is produced per step, reading a new word only when fewer than min(30,
            // remaining) bits are buffered. For bitLength 64: word 0 gives limb 0, with 2 bits
            // left; word 1 is added at offset 2 for limb 1, leaving 4 bits, which form limb 2
            // without a further read.
            var remaining = bitLength
            var filled = 0
            var accumulator = 0L
            var source = 0
            var target = 0
            while (remaining > 0) {
                if (filled < minOf(30, remaining)) {
                    // Masking with 0xffffffff treats each word as unsigned, so a negative Int
                    // doesn't sign-extend into the higher buffered bits.
                    accumulator = accumulator or ((words[source].toLong() and 0xffffffffL) shl filled)
                    filled += 32
                    source++
                }
                limbs[target] = accumulator.toInt() and 0x3fffffff
                target++
                accumulator = accumulator ushr 30
                filled -= 30
                remaining -= 30
            }
        }

        @JvmStatic
        fun isSingleWordEqual(length: Int, value: Int, limbs: IntArray): Boolean {
            // True only when limb 0 equals value and every higher limb is zero; a mismatch in limb
            // 0 returns false without scanning the rest.
            var diff = value xor limbs[0]
            if (diff == 0) {
                for (i in 1 until length) {
                    diff = diff or limbs[i]
                }
                if (diff == 0) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun createFontFamilyResolver(context: Context): androidx.compose.ui.text.font.l_2 {
            val loader = FontLoader(context, 1)
            // Below API level 31 (Build.VERSION_CODES.S) the adjustment passed on is 0.
            val weightAdjustment = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                androidx.compose.ui.text.font.w_2.a.a(context)
            } else {
                0
            }
            val typefaceAdjustment = androidx.compose.ui.text.font.a_2(weightAdjustment)
            return androidx.compose.ui.text.font.l_2(loader, typefaceAdjustment)
        }

        @JvmStatic
        fun buildProviderRecord(json: JSONObject?, snapshot: ProviderSnapshot?, link: String): ProfileEntry {
            // The host part defaults to local when the looked-up value is missing or
            // JSONObject.NULL, and hostname falls back to the whole link when SharedUtils.hostsOf
            // throws or finds nothing; both feed the hashed id "host|hostname".
            val host = json?.opt("")?.takeUnless { it == JSONObject.NULL }?.toString() ?: "local"
            val hostname = runCatching { SharedUtils.hostsOf(link).firstOrNull() }.getOrNull() ?: link
            val hash = TextUtils.hashId("$host|$hostname")
            // The name comes from primaryNames first and then fallbackNames, and stays null
            // without a snapshot.
            val known = snapshot?.let { (it.primaryNames[link] ?: it.fallbackNames[link]) as String? }
            // A link counts as hidden when the snapshot flags it or LinkInspector matches it; an
            // exception from LinkInspector counts as not matching.
            val hidden = snapshot?.flaggedLinks?.contains(link) == true || runCatching { LinkInspector.matches(link) }.getOrDefault(false)
            // Directives become null when parsing yields an empty map or when none of ping type,
            // timeout or check URL is present. The ping type is lowercased and underscores become
            // dashes before aliasing, so HTTP_HEAD becomes http-head and then proxy_head; unknown
            // tokens become null.
            val directives = json?.opt("dodoProviderDirectivesV1")?.let { ProviderDirectives.parse(it) }
                ?.takeIf { it.isNotEmpty() }
                ?.let { map ->
                    val parsed = (map["ping-type"] as String?)
                        ?.lowercase()
                        ?.replace('_', '-')
                        ?.let { token ->
                            when (token) {
                                "dodo", "dodo-ping" -> "dodo"
                                "smart", "proxy" -> "smart"
                                "tcp" -> "tcp"
                                "icmp" -> "icmp"
                                "head", "http-head", "proxy-head" -> "proxy_head"
                                "get", "http-get", "proxy-get" -> "proxy_get"
                                else -> null
                            }
                        }
                    // A non-numeric timeout is dropped, and numeric ones are clamped into 1..10,
                    // e.g. 30 becomes 10 and 0 becomes 1.
                    val timeout = (map["proxy-ping-timeout"] as String?)
                        ?.toIntOrNull()
                        ?.coerceIn(1, 10)
                    val checkUrl = map["check-url-via-proxy"] as String?
                    PingDirectives(timeout, parsed, checkUrl)
                        .takeIf { parsed != null || checkUrl != null || timeout != null }
                }
            return ProfileEntry(hash, link, known, hidden, directives, false)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllText(reader: Reader): String {
            // Reads in 8192-character chunks until read returns -1; the reader isn't closed here.
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        @JvmStatic
        fun pairOf(a: Any?, b: Any?): Pair<Any?, Any?> = Pair(a, b)

        /**
         * Throws ClassCastException if type isn't an f_2 or its b field isn't a Collection.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun toAutofillTypes(type: o_2): Array<String> =
            ((type as androidx.compose.ui.autofill.f_2).b as Collection<String>).toTypedArray()

        @JvmStatic
        fun createAutofillType(type: String): androidx.compose.ui.autofill.f_2 = androidx.compose.ui.autofill.f_2(setOf(type))

        /**
         * For the unit type tagged 4294967296L, pixels come from density.toPx unless
         * density.fontScale exceeds 1.05, when the value is instead scaled by fontScale relative
         * to density.toSp(fontScale). The type tagged 8589934592L is simply multiplied by
         * fontScale, and any other type gives NaN.
         */
        @JvmStatic
        fun toPixelsFromTextUnit(unit: Long, fontScale: Float, density: DensityConverter): Float {
            val type = TextUnit.type(unit)
            return when {
                TextUnitType.isSame(type, 4294967296L) -> if (density.fontScale > 1.05) {
                    fontScale * (TextUnit.value(unit) / TextUnit.value(density.toSp(fontScale)))
                } else {
                    density.toPx(unit)
                }
                TextUnitType.isSame(type, 8589934592L) -> fontScale * TextUnit.value(unit)
                else -> Float.NaN
            }
        }

        @JvmStatic
        fun checkSpecified(unit: Long) {
            // Bits 32 to 39 hold the unit type, and zero there is what the message calls
            // Unspecified.
            if ((unit and 0xff00000000L) == 0L) {
                UnitCheck.fail("Cannot perform operation for Unspecified type.")
            }
        }

        @JvmStatic
        fun checkSameType(first: Long, second: Long) {
            // Both operands must first be specified; only then are their types compared, so the
            // mismatch message is built from two specified types.
            if ((first and 0xff00000000L) == 0L || (second and 0xff00000000L) == 0L) {
                UnitCheck.fail("Cannot perform operation for Unspecified type.")
            }
            if (!TextUnitType.isSame(TextUnit.type(first), TextUnit.type(second))) {
                UnitCheck.fail(
                    "Cannot perform operation for ${TextUnitType.describe(TextUnit.type(first))} and ${TextUnitType.describe(TextUnit.type(second))}",
                )
            }
        }

        @JvmStatic
        fun applyColorSpan(p: Spannable, color: Long, fontScale: Int, id: Int) {
            // A color equal to 16L adds no span; other colors apply over the range from fontScale
            // to id, excluding spans inserted at either edge later.
            if (color != 16L) {
                p.setSpan(ForegroundColorSpan(A_2.F(color)), fontScale, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        @JvmStatic
        fun applyFontSizeSpan(b: Spannable, l: Long, sample: DensityConverter, fontScale: Int, id: Int) {
            // The type tagged 4294967296L becomes an absolute pixel size through density.toPx and
            // roundFloatToInt, which throws on NaN; the type tagged 8589934592L becomes a relative
            // multiplier; any other type adds no span.
            val type = TextUnit.type(l)
            when {
                TextUnitType.isSame(type, 4294967296L) -> b.setSpan(AbsoluteSizeSpan(roundFloatToInt(sample.toPx(l)), false), fontScale, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                TextUnitType.isSame(type, 8589934592L) -> b.setSpan(RelativeSizeSpan(TextUnit.value(l)), fontScale, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        @JvmStatic
        fun applyLocaleSpan(p: Spannable, locales: LocaleSet?, fontScale: Int, id: Int) {
            // Null locales add no span; otherwise every locale in the set is kept in order in one
            // LocaleList.
            locales?.let { p.setSpan(LocaleSpan(LocaleList(*it.localeList.map { entry -> entry.locale }.toTypedArray())), fontScale, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }

        @JvmStatic
        fun getOrCreateTextLayout(
            current: androidx.compose.foundation.text.modifiers.b_2?,
            direction: LayoutDirection,
            style: Q_2,
            density: DensityConverter,
            cached: h_2,
        ): androidx.compose.foundation.text.modifiers.b_2 {
            // The given layout is reused when direction and the cached value are the same
            // instances, the resolved style is equal and the density value matches; fontScale
            // isn't part of the comparison.
            if (current != null &&
                direction === current.a &&
                SharedUtils.resolveStyle(style, direction) == current.b &&
                density.density == current.c.density &&
                cached === current.d
            ) return current
            // The shared static slot is checked with the same test, and a newly created layout
            // replaces it, so consecutive calls with matching inputs share one object.
            val hit = androidx.compose.foundation.text.modifiers.b_2.h
            if (hit != null &&
                direction === hit.a &&
                SharedUtils.resolveStyle(style, direction) == hit.b &&
                density.density == hit.c.density &&
                cached === hit.d
            ) return hit
            return androidx.compose.foundation.text.modifiers.b_2(
                direction,
                SharedUtils.resolveStyle(style, direction),
                DensityFontScale(density.density, density.fontScale),
                cached,
            ).also { androidx.compose.foundation.text.modifiers.b_2.h = it }
        }

        @JvmStatic
        fun collectInteractionState(
            source: androidx.compose.foundation.interaction.k_2,
            composer: m_2,
            changedFlags: Int,
        ): n0_2 {
            // The composer must be the concrete androidx.compose.runtime.t, or the cast throws.
            val impl = composer as androidx.compose.runtime.t
            var remembered = impl.L()
            val empty = androidx.compose.runtime.l_2.a
            // When the value read from impl.L() is identical to androidx.compose.runtime.l_2.a, a
            // new value from b_2.q(false) is created and handed to impl.g0, so later compositions
            // get the same stored state back.
            if (remembered === empty) {
                remembered = androidx.compose.runtime.b_2.q(false)
                impl.g0(remembered)
            }
            val state = remembered as n0_2
            // Traced by cases: changedFlags 4 gives true from the second test; 0 gives 6 after the
            // xor, so impl.g(source) decides; 2 gives 4 after the xor and 2 after masking, so
            // false.
            val sourceChanged = ((changedFlags and 0xe) xor 6) > 4 && impl.g(source) || (changedFlags and 6) == 4
            var effect = impl.L()
            // The effect is rebuilt when the source changed or when its slot still holds the empty
            // marker, then passed to b_2.e keyed by source.
            if (sourceChanged || effect === empty) {
                effect = androidx.compose.foundation.interaction.g(source, state, null)
                impl.g0(effect)
            }
            androidx.compose.runtime.b_2.e(impl, effect as Function2<*, *, *>, source)
            return state
        }

        // Walks the semantics tree and reports visible scrollable nodes with their depth.
        @JvmStatic
        fun collectScrollCandidates(node: q, depth: Int, collector: androidx.compose.ui.scrollcapture.k_2) {
            // Nodes are handled from a stack rather than by recursion, except that a reported
            // scrollable node is followed by a recursive call at depth + 1.
            val stack = e_2(arrayOfNulls<q>(16))
            var children = node.g(false, false)
            while (true) {
                stack.d(stack.g, children)
                while (true) {
                    val size = stack.g
                    if (size == 0) {
                        return
                    }
                    val child = stack.k(size - 1) as q
                    val isHidden = W_2.i(child)
                    val config = child.d
                    val properties = config.c
                    // Hidden nodes, nodes whose properties contain t.i, and nodes whose rounded
                    // bounds have no area are skipped together with their whole subtrees, because
                    // their children are never pushed. A node missing its coordinator throws.
                    if (!isHidden && !properties.c(t.i)) {
                        val coordinator = child.c()
                            ?: throw androidx.compose.runtime.u.a("Expected semantics node to have a coordinator.")
                        val bounds = androidx.compose.ui.layout.t.e(coordinator)
                        // Bounds are rounded to whole pixels before the area check, so left 0.4
                        // and right 0.6 become 0 and 1 and still count as non-empty.
                        val left = Math.round(bounds.left)
                        val top = Math.round(bounds.top)
                        val right = Math.round(bounds.right)
                        val bottom = Math.round(bounds.bottom)
                        val rect = IntRect(left, top, right, bottom)
                        if (left < right && top < bottom) {
                            // A node is reported only when it has both the scroll action and a
                            // scroll range whose value is above 0; its children are then explored
                            // by the recursive call instead of this stack.
                            val scrollAction = config.c.g(j_2.e) as Function2<*, *, *>?
                            val scrollRange = properties.g(t.t) as androidx.compose.ui.semantics.i_2?
                            if (scrollAction != null && scrollRange != null &&
                                ((scrollRange.b as Function0<*>).invoke() as Number).toFloat() > 0.0f
                            ) {
                                val childDepth = depth + 1
                                collector.h(androidx.compose.ui.scrollcapture.l_2(child, childDepth, rect, coordinator))
                                collectScrollCandidates(child, childDepth, collector)
                                continue
                            }
                            // For a visible node that isn't reported, the outer loop pushes its
                            // children before popping continues.
                            children = child.g(false, false)
                            break
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun drawLayerOnCanvas(p: DrawScopeContext, c: androidx.compose.ui.graphics.layer.c_2) {
            val p0 = p.drawContext().canvas()
            val parentLayer = p.drawContext().graphicsLayer as androidx.compose.ui.graphics.layer.c_2?
            val v = c.a_3
            // Returns before any drawing when c.s is set; a failure inside the c.a_3.r call is
            // ignored.
            if (c.s) return
            c.a()
            if (!v.n()) {
                runCatching { c.a_3.r(c.b, c.c, c, c.e) }
            }
            // Every canvas operation opened below is closed at the end in reverse order: the
            // legacy clip, then the group layer from p0.s and p0.o, then the native save or
            // saveLayer.
            val needsGroupLayer = v.H() > 0f
            if (needsGroupLayer) p0.s()
            val nativeCanvas = androidx.compose.ui.graphics.c_2.a(p0)
            val hardwareAccelerated = nativeCanvas.isHardwareAccelerated
            if (!hardwareAccelerated) {
                // c.t and c.u pack two Ints each, high 32 bits first, and serve as offset and
                // size: offset (10, 20) with size (100, 50) gives the rectangle 10, 20, 110, 70.
                val clipLeft = (c.t shr 32).toInt().toFloat()
                val clipTop = (c.t and 0xFFFFFFFFL).toInt().toFloat()
                val clipRight = (c.u shr 32).toInt() + clipLeft
                val clipBottom = (c.u and 0xFFFFFFFFL).toInt() + clipTop
                val opacity = v.a()
                val compositingMode = v.K()
                // A plain save suffices only when opacity is at least 1, the compositing mode is 3
                // and v.A() isn't 1; otherwise a layer with a paint reused from c.p applies
                // opacity and mode.
                if (!(opacity < 1f) && compositingMode == 3 && v.A() != 1) {
                    nativeCanvas.save()
                } else {
                    val paint = c.p ?: A_2.h().also { c.p = it }
                    paint.c(opacity)
                    paint.d(compositingMode)
                    paint.f(null)
                    nativeCanvas.saveLayer(clipLeft, clipTop, clipRight, clipBottom, paint.b as Paint)
                }
                nativeCanvas.translate(clipLeft, clipTop)
                nativeCanvas.concat(v.E())
            }
            // On software canvases with c.w set, the layer's outline is clipped explicitly, by a
            // rectangle, a rounded shape written into a cached path in c.m, or an arbitrary path.
            val useLegacyLayerClip = !hardwareAccelerated && c.w
            if (useLegacyLayerClip) {
                p0.m()
                when (val outline = c.d()) {
                    is I_2 -> androidx.compose.ui.graphics.r.e(p0, outline.a())
                    is J_2 -> {
                        val path = c.m?.also { it.a.rewind() }
                            ?: androidx.compose.ui.graphics.k_2.a().also { c.m = it }
                        M_2.a(path, outline.a)
                        p0.q(path)
                    }
                    is androidx.compose.ui.graphics.H_2 -> p0.q(outline.a)
                }
            }
            // When drawn inside a parent layer, this layer is recorded in the parent's observer:
            // the first one is kept in b, and a second moves both into a set stored in d.
            if (parentLayer != null) {
                val graphicsObserver = parentLayer.r
                if (!graphicsObserver.a) {
                    E_2.a("Only add dependencies during a tracking")
                }
                val dependencies = graphicsObserver.d as P_2?
                when {
                    dependencies != null -> dependencies.d(c)
                    graphicsObserver.b != null -> {
                        val dependencySet = P_2()
                        dependencySet.d(graphicsObserver.b as androidx.compose.ui.graphics.layer.c_2)
                        dependencySet.d(c)
                        graphicsObserver.d = dependencySet
                        graphicsObserver.b = null
                    }
                    else -> graphicsObserver.b = c
                }

                // c.q is incremented when the negated result of l(c) on the previous set is true,
                // or, without a set, when the single previous entry c isn't this layer; a matching
                // single entry is cleared instead.
                val previousDependencies = graphicsObserver.e as P_2?
                val needsInvalidation = when {
                    previousDependencies != null -> !previousDependencies.l(c)
                    graphicsObserver.c !== c -> true
                    else -> {
                        graphicsObserver.c = null
                        false
                    }
                }
                if (needsInvalidation) {
                    c.q++
                }
            }
            // Software drawing temporarily rebinds the cache's draw context to this layer's
            // density, direction, canvas, size and layer; the finally block restores every value
            // so a throwing draw doesn't leave the shared context pointing at this canvas.
            if (!androidx.compose.ui.graphics.c_2.a(p0).isHardwareAccelerated) {
                val cache = c.o ?: LayerCache().also { c.o = it }
                val drawContext = cache.drawContext
                val layerDensity = c.b
                val layerDirection = c.c
                val layerSize = SizeConversions.toSize(c.u)
                val params = (drawContext.owner as LayerCache).drawParams
                val previousDensity = params.density
                val previousDirection = params.layoutDirection
                val previousCanvas = drawContext.canvas()
                val previousSize = drawContext.size()
                val previousLayer = drawContext.graphicsLayer
                drawContext.setDensity(layerDensity)
                drawContext.setLayoutDirection(layerDirection)
                drawContext.setCanvas(p0)
                drawContext.setSize(layerSize)
                drawContext.graphicsLayer = c
                p0.m()
                try {
                    c.c(cache)
                } finally {
                    p0.k()
                    drawContext.setDensity(previousDensity)
                    drawContext.setLayoutDirection(previousDirection)
                    drawContext.setCanvas(previousCanvas)
                    drawContext.setSize(previousSize)
                    drawContext.graphicsLayer = previousLayer
                }
            } else {
                v.N(p0)
            }
            if (useLegacyLayerClip) p0.k()
            if (needsGroupLayer) p0.o()
            if (!hardwareAccelerated) {
                nativeCanvas.restore()
            }
        }

        // 32-bit FNV-1a hash, kept non-negative.
        @JvmStatic
        fun hashKeyFnv(key: String): Int {
            // Starts from the 32-bit offset basis, applies xor then the prime to each UTF-16 unit,
            // and masks to 32 bits each round; the top bit is cleared at the end, so "a"
            // (0xE40C292C) gives 0x640C292C, i.e. 1678518572.
            var hash = 2166136261L
            for (char in key) {
                hash = (hash xor char.code.toLong()) * 16777619L and 0xffffffffL
            }
            return (hash and 0x7fffffffL).toInt()
        }

        @JvmStatic
        fun createParagraph(text: String, style: Q_2, width: Long, density: DensityConverter, cached: h_2, limit: Int, flags: Int): androidx.compose.ui.text.b_2 =
            androidx.compose.ui.text.b_2(androidx.compose.ui.text.platform.d_2(text, style, emptyList<Any>(), emptyList<Any>(), cached, density), limit, 1, width)

        @JvmStatic
        @Throws(IOException::class)
        fun readFullyOrThrow(stream: InputStream, size: Int): ByteArray {
            // Loops until exactly size bytes have arrived, tolerating short reads; end of stream
            // first throws IOException. A size of 0 returns an empty array without reading.
            val buffer = ByteArray(size)
            var offset = 0
            while (offset < size) {
                val read = stream.read(buffer, offset, size - offset)
                if (read < 0) throw IOException("socks closed")
                offset += read
            }
            return buffer
        }

        @JvmStatic
        fun findJsonByLink(link: String?, items: ArrayList<Any?>): JSONObject? {
            // A null link, or one that normalises to empty, returns null at once; the target is
            // compared in its normalised form.
            val target = link?.let { TextUtils.normalizeLink(it) }?.takeIf { it.isNotEmpty() } ?: return null
            // Every item must be a JSONObject or the cast throws; items lacking a links array are
            // skipped, and the first item whose array holds an element equal to the target wins.
            return items.firstOrNull { item ->
                val array = (item as JSONObject).optJSONArray("links") ?: return@firstOrNull false
                (0 until array.length()).any { array.opt(it) == target }
            } as JSONObject?
        }

        /**
         * All four edges are inclusive, so a point exactly on the right or bottom edge counts as
         * inside.
         */
        @JvmStatic
        fun containsPoint(bounds: Bounds, x: Float, y: Float): Boolean =
            x <= bounds.right && bounds.left <= x && y <= bounds.bottom && bounds.top <= y

        /**
         * Each Long packs two Float bit patterns, x in the high 32 bits and y in the low; the
         * second one is a size added to the first, e.g. start (10, 20) and end (5, 5) give left
         * 10, top 20, right 15, bottom 25.
         */
        @JvmStatic
        fun rectFromOffsetAndSize(start: Long, end: Long): Bounds =
            Bounds(
                Float.fromBits((start shr 32).toInt()),
                Float.fromBits((start and 0xFFFFFFFFL).toInt()),
                Float.fromBits((end shr 32).toInt()) + Float.fromBits((start shr 32).toInt()),
                Float.fromBits((end and 0xFFFFFFFFL).toInt()) + Float.fromBits((start and 0xFFFFFFFFL).toInt()),
            )

        // Performs a SOCKS5 username/password handshake followed by a CONNECT request.
        @JvmStatic
        @Throws(IOException::class)
        fun performSocksHandshake(socket: Socket, user: String, password: String, host: String, port: Int) {
            val out = socket.getOutputStream()
            val input = socket.getInputStream()
            // Each of user, password and host must encode to 1..255 bytes, because a single length
            // byte precedes each in the messages below; port must be 1..65535.
            val userBytes = user.toByteArray()
            val passwordBytes = password.toByteArray()
            val hostBytes = host.toByteArray()
            if (userBytes.size !in 1..255 ||
                passwordBytes.size !in 1..255 ||
                hostBytes.size !in 1..255 ||
                port !in 1..65535
            ) {
                throw IOException("socks arguments")
            }

            out.write(byteArrayOf())
            out.flush()
            // The server must answer version 5 and method 2, username and password, or the
            // handshake stops with IOException.
            val method = readFullyOrThrow(input, 2)
            if (method[0] != 0x05.toByte() || method[1] != 0x02.toByte()) {
                throw IOException("socks method")
            }

            // The authentication request has version 1, then length-prefixed user and password; a
            // status byte other than 0 in the reply means rejection.
            out.write(
                ByteArrayOutputStream().apply {
                    write(0x01)
                    write(userBytes.size)
                    write(userBytes)
                    write(passwordBytes.size)
                    write(passwordBytes)
                }.toByteArray(),
            )
            out.flush()
            val authResponse = readFullyOrThrow(input, 2)
            if (authResponse[1] != 0x00.toByte()) {
                throw IOException("socks auth")
            }

            // The host goes as a length-prefixed name followed by the port in big-endian order,
            // e.g. 443 as 0x01 0xBB.
            out.write(
                ByteArrayOutputStream().apply {
                    write(byteArrayOf())
                    write(hostBytes.size)
                    write(hostBytes)
                    write((port shr 8) and 0xff)
                    write(port and 0xff)
                }.toByteArray(),
            )
            out.flush()
            // The reply must start with version 5 and status 0; a failure is raised as
            // ConnectException so callers can tell it from protocol errors.
            val connectHeader = readFullyOrThrow(input, 4)
            if (connectHeader[0] != 0x05.toByte() || connectHeader[1] != 0x00.toByte()) {
                throw ConnectException("socks connect")
            }
            // The bound address that follows is read and discarded according to its type byte: 4
            // bytes for IPv4, a length byte plus name for a domain, 16 for IPv6, then 2 port
            // bytes, leaving the stream positioned at the tunnelled data.
            val boundAddressLength = when (connectHeader[3].toInt()) {
                0x01 -> 4
                0x03 -> readFullyOrThrow(input, 1)[0].toInt() and 0xff
                0x04 -> 16
                else -> throw IOException("socks address")
            }
            readFullyOrThrow(input, boundAddressLength + 2)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parsePingSettings(json: JSONObject): BatchOptions {
            // Every key under counts must hold an integer value, and every unusable entry must be
            // a string, or JSONException propagates; duplicate unusable entries collapse in the
            // set.
            val counts = json.getJSONObject("counts").let { obj ->
                obj.keys().asSequence().associateWith { obj.getInt(it) }
            }
            val unusable = json.getJSONArray("unusable").let { arr ->
                (0 until arr.length()).map { arr.getString(it) }.toSet()
            }
            return BatchOptions(counts, unusable)
        }
    }

    /**
     * Abstract operations left to subclasses; none of the companion's helpers call them.
     */
    abstract fun setNext(node: WaitNode?, next: WaitNode?)

    abstract fun setThread(node: WaitNode?, thread: Thread?)

    abstract fun compareAndSetCallback(target: FutureTarget?, entry: CallbackEntry?): Boolean

    @Throws(IOException::class)
    abstract fun writeBytes(bytes: ByteArray?, offset: Int, length: Int)

    abstract fun compareAndSetValue(target: FutureTarget?, expected: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(target: FutureTarget?, expected: WaitNode?, update: WaitNode?): Boolean
}
