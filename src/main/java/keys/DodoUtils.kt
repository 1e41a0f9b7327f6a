/*
 * Static helpers grouped in one companion object: packed float geometry, Compose semantics walks
 * and accessibility info, text style defaulting, ellipsis offsets, pointer samples, URI parsing,
 * share-link identity keys, scatter map multi-values, network switch plans and a lazy list
 * composable. Share links go from parseShareLink through Url parsing or vmess JSON decoding into a
 * ProviderProfile, whose fields pass through normalizeName, parseQueryParams, toKeyValueList and
 * unwrapJsonValue before five fingerprints are taken. parseUrl splits and validates a reference,
 * normalizing text with percentEncode, decodePercentTriplet, hexDigitValue, appendPercentEncoded
 * and removeDotSegments. The only shared mutable state touched is resolveTextStyle's locale cache,
 * plus the maps and trackers callers pass in.
 */
package keys

import app.crypto.config.CryptoConfig
import app.crypto.config.CryptoState
import app.crypto.digest.DigestBuffer
import app.crypto.keys.MacKey
import app.diagnostics.DiagnosticLogger
import app.json.JsonParser
import app.network.LinkHashing
import app.network.NetworkNames
import app.network.NetworkSwitchPlan
import app.network.NetworkType
import app.network.SwitchEntry
import app.network.SwitchTexts
import app.routing.ParsedUri
import app.routing.UriUtil
import app.subscription.SubscriptionProfiles
import app.subscription.UrlCodec
import app.subscription.XrayConfigConverter
import app.text.TextLambdas
import app.ui.accessibility.NodeInfoWrapper
import app.ui.checks.Checks
import app.ui.drawing.FillStyle
import app.ui.errors.Errors
import app.ui.format.FloatFormat
import app.ui.geometry.PackedOffset
import app.ui.input.KeyCodes
import app.ui.intl.TextLocale
import app.ui.intl.TextLocaleList
import app.ui.intl.TextLocales
import app.ui.sync.SyncLock
import app.ui.translation.TranslationHelper
import app.ui.unit.LayoutDirection
import app.ui.velocity.PointerVelocity
import ping2.ProviderProfile
import ping2.Url

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Build
import android.os.LocaleList
import android.os.Looper
import android.text.Layout
import android.util.LongSparseArray
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.ExtractedText
import android.view.translation.ViewTranslationResponse

import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet
import androidx.compose.foundation.T0_2
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.j0_2
import androidx.compose.foundation.layout.w0_2
import androidx.compose.foundation.lazy.J_2
import androidx.compose.foundation.lazy.layout.M0_2
import androidx.compose.runtime.M_2
import androidx.compose.runtime.f0_2
import androidx.compose.runtime.s0_2
import androidx.compose.runtime.v1_2
import androidx.compose.ui.graphics.vector.D_2
import androidx.compose.ui.node.K0_2
import androidx.compose.ui.node.L_2
import androidx.compose.ui.node.i_2
import androidx.compose.ui.node.q
import androidx.compose.ui.platform.J0_2
import androidx.compose.ui.platform.u1_2
import androidx.compose.ui.s
import androidx.compose.ui.semantics.j_2
import androidx.compose.ui.semantics.t
import androidx.compose.ui.text.H_2
import androidx.compose.ui.text.I_2
import androidx.compose.ui.text.Q_2
import androidx.compose.ui.text.font.r
import androidx.compose.ui.text.style.l_2
import androidx.compose.ui.text.y_2
import androidx.compose.ui.text.z_2

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Locale

import kotlin.addSuppressed as addSuppressedCompat
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.reflect.KProperty0

import org.json.JSONObject

abstract class CommonUtils {
  abstract fun describe(): String

  companion object {
    /**
     * Returns a fresh copy, so later writes to either array, such as wipeBytes on the original,
     * leave the other untouched; null passes through as null.
     */
    @JvmStatic
    fun cloneBytes(bs: ByteArray?): ByteArray? {
      if (bs == null) {
        return null
      }
      return bs.clone()
    }

    @JvmStatic
    fun addSuppressedException(error: Throwable, exception: Throwable) {
      error.addSuppressedCompat(exception)
    }

    /**
     * Decides whether a run of nodes lies side by side rather than stacked. It sums the absolute x
     * and y gaps between each node and the next, reading the Long from e().b() as x in the high 32
     * bits and y in the low 32 bits, and answers true when the summed x gap beats the summed y
     * gap. Nodes at (0,0), (10,1) and (20,2) give the gap (10,1) twice, a total of (20,2), so the
     * result is true. Lists with fewer than two nodes return true.
     */
    @JvmStatic
    fun isAlignedHorizontally(list: ArrayList<androidx.compose.ui.semantics.q>): Boolean {
      if (list.size >= 2) {
        val deltas: List<PackedOffset>
        if (list.size <= 1) {
          deltas = emptyList()
        } else {
          val result = ArrayList<PackedOffset>()
          var previous = list[0]
          val lastIndex = list.lastIndex
          var index = 0
          while (index < lastIndex) {
            index++
            val current = list[index]
            val prev = previous
            val dx = Math.abs(java.lang.Float.intBitsToFloat((prev.e().b() shr 32).toInt()) -
              java.lang.Float.intBitsToFloat((current.e().b() shr 32).toInt()))
            val dy = Math.abs(java.lang.Float.intBitsToFloat((prev.e().b() and 0xffffffffL).toInt()) -
              java.lang.Float.intBitsToFloat((current.e().b() and 0xffffffffL).toInt()))
            // Packs dx into the high half and dy into the low half; dy is masked so that a
            // negative bit pattern cannot sign-extend over dx.
            val packed = (java.lang.Float.floatToRawIntBits(dx).toLong() shl 32) or
              (java.lang.Float.floatToRawIntBits(dy).toLong() and 0xffffffffL)
            result.add(PackedOffset(packed))
            previous = current
          }
          deltas = result
        }
        val total: Long
        // A single gap is used as it is; longer lists are folded from left to right with
        // PackedOffset.add.
        if (deltas.size == 1) {
          total = deltas.first().packedValue
        } else {
          if (deltas.isEmpty()) {
            Errors.fail("Empty collection can't be reduced.")
          }
          var sum = deltas.first()
          val lastIndex = deltas.lastIndex
          if (1 <= lastIndex) {
            var index = 1
            while (true) {
              val next = deltas[index].packedValue
              sum = PackedOffset(PackedOffset.add(sum.packedValue, next))
              if (index == lastIndex) break
              index++
            }
          }
          total = sum.packedValue
        }
        val totalX = java.lang.Float.intBitsToFloat((total shr 32).toInt())
        // The comparison is strict, so equal totals, as for nodes on an exact diagonal, return
        // false; a NaN total also fails the test and returns false.
        if (!(java.lang.Float.intBitsToFloat((0xffffffffL and total).toInt()) < totalX)) return false
      }
      return true
    }

    /**
     * Runs value through primaryCleanupPattern and then secondaryCleanupPattern, each with its own
     * TextLambdas replacer, and trims the result; the second pattern sees the output of the first,
     * so swapping them can change the outcome.
     */
    @JvmStatic
    fun decodeStringValue(value: String): String {
      val cleaned = DiagnosticLogger.primaryCleanupPattern.replace(value, TextLambdas(16))
      return SubscriptionProfiles.trimmed(DiagnosticLogger.secondaryCleanupPattern.replace(cleaned, TextLambdas(17)))
    }

    /**
     * Builds one entry for each NetworkType whose jsonKey() holds a non-empty string; optString
     * gives an empty string for a missing key, so missing and empty keys alike produce no entry.
     * The map follows the order of NetworkType.entries.
     */
    @JvmStatic
    fun parseTextMap(obj: JSONObject): Map<NetworkType, String> {
      val list = ArrayList<Pair<NetworkType, String>>()
      for (type in NetworkType.entries) {
        var text: String? = obj.optString(type.jsonKey())
        val length = text!!.length
        var pair: Pair<NetworkType, String>? = null
        if (length <= 0) text = null
        if (text != null) pair = Pair(type, text)
        if (pair != null) list.add(pair)
      }
      return list.toMap()
    }

    /**
     * Walks the semantics nodes of [layoutNode] and returns the first one that merges its descendants.
     */
    @JvmStatic
    fun findNearestOwnerNode(layoutNode: L_2): K0_2? {
      // The walk starts at layoutNode.J.e and follows the j links; it only begins when bit 8 is
      // set in the first element's h, and it stops at the first head whose h lacks that bit.
      val first: s = layoutNode.J.e
      var found: s? = null
      if ((first.h and 8) != 0) {
        var head: s? = first
        outer@ while (head != null) {
          // Inside a head with bit 8 in g_2 a depth-first search runs: a K0_2 ends the whole walk
          // as soon as its l0() holds, and a q with bit 8 has its bit-8 children visited.
          if ((head.g_2 and 8) != 0) {
            var node: s? = head
            var stack: androidx.compose.runtime.collection.e_2<s>? = null
            while (node != null) {
              if (node is K0_2) {
                if (node.l0()) {
                  found = node
                  break@outer
                }
              } else if ((node.g_2 and 8) != 0 && node is q) {
                var child: s? = node.t_2
                var count = 0
                while (child != null) {
                  if ((child.g_2 and 8) != 0) {
                    // The first qualifying child becomes the next node directly. Once a second one
                    // turns up, the pending node and every further child go onto a stack that
                    // starts with room for 16, so a chain of single children is followed without
                    // allocating.
                    count++
                    if (count == 1) {
                      node = child
                    } else {
                      if (stack == null) {
                        stack = androidx.compose.runtime.collection.e_2<s>(arrayOfNulls<s>(16))
                      }
                      if (node != null) {
                        stack.b(node)
                        node = null
                      }
                      stack.b(child)
                    }
                  }
                  child = child.j
                }
                if (count == 1) {
                  continue
                }
              }
              // When no single child was taken, the next node comes from i_2.f(stack); once that
              // yields null the search under this head ends and the walk moves on.
              node = i_2.f(stack)
            }
          }
          if ((head.h and 8) == 0) break
          head = head.j
        }
      }
      // The result is null when no K0_2 in the walked part passes l0().
      return found as K0_2?
    }

    /**
     * Fills every unspecified attribute of [style] with its default, resolving the text direction
     * from [layoutDirection].
     */
    @JvmStatic
    fun resolveTextStyle(style: Q_2, layoutDirection: LayoutDirection): Q_2 {
      val span = style.a
      val foreground = span.a
      // Each span attribute left unset is swapped for a fixed default; here a foreground equal to
      // n_2.a becomes I_2.d.
      val textForeground = if (foreground == androidx.compose.ui.text.style.n_2.a) I_2.d else foreground
      val fontSize = span.b
      // Font size counts as unset when bits 32 to 39 of the packed value are all zero, whatever
      // the low bits hold; the same test decides letter spacing and line height below.
      val resolvedFontSize = if ((fontSize and 0xff00000000L) == 0L) I_2.a else fontSize
      val fontWeight = span.c ?: androidx.compose.ui.text.font.v_2.i
      val fontStyle = r(span.d?.a ?: 0)
      val fontSynthesis = androidx.compose.ui.text.font.s(span.e?.a ?: 65535)
      val fontFamily = span.f ?: androidx.compose.ui.text.font.i_2.c
      val featureSettings = span.g ?: ""
      var letterSpacing = span.h
      if ((letterSpacing and 0xff00000000L) == 0L) letterSpacing = I_2.b
      val baselineShift = androidx.compose.ui.text.style.a_2(span.i?.a ?: 0.0f)
      val geometricTransform = span.j ?: androidx.compose.ui.text.style.r.c
      var localeList: TextLocaleList? = span.k
      // The default LocaleList is converted into a TextLocaleList only when the cache is empty or
      // holds a different LocaleList instance. The check is by identity, so an equal but newly
      // created platform list still rebuilds the cache. Reads and writes of key and value happen
      // together under cache.lock, so this method never pairs a key with another list's value.
      if (localeList == null) {
        val cache = TextLocales.delegate
        val platformLocales = LocaleList.getDefault()
        synchronized(cache.lock as SyncLock) {
          localeList = cache.value as TextLocaleList?
          if (localeList == null || platformLocales !== (cache.key as LocaleList?)) {
            val size = platformLocales.size()
            val locales = ArrayList<TextLocale>(size)
            for (index in 0 until size) {
              val locale = platformLocales.get(index)
              locales.add(TextLocale(locale))
            }
            localeList = TextLocaleList(locales)
            cache.key = platformLocales
            cache.value = localeList
          }
        }
      }
      val background = span.l
      val resolvedBackground = if (background == 16L) I_2.c else background
      val decoration = span.m ?: l_2.b
      val shadow = span.n ?: androidx.compose.ui.graphics.Q_2.d
      val platformStyle = span.o
      val drawStyle = span.p ?: FillStyle.instance
      val resolvedSpan = H_2(textForeground, resolvedFontSize, fontWeight, fontStyle, fontSynthesis, fontFamily,
        featureSettings, letterSpacing, baselineShift, geometricTransform, localeList, resolvedBackground, decoration,
        shadow, platformStyle, drawStyle)
      val paragraph = style.b
      var textAlign = paragraph.a
      // Text direction starts at 5 and may be replaced below; an unset text align (Int.MIN_VALUE)
      // also becomes 5.
      var textDirection = 5
      if (textAlign == Int.MIN_VALUE) textAlign = 5
      val direction = paragraph.b
      // Direction 3 depends on layoutDirection: ordinal 0 gives 4 and ordinal 1 keeps 5. An unset
      // direction gives 1 for ordinal 0 and 2 for ordinal 1. Any other value is kept as it is, so
      // a style with direction 2 stays 2 under either layout direction.
      if (direction == 3) {
        when (layoutDirection.ordinal) {
          0 -> textDirection = 4
          1 -> {}
          else -> throw NoWhenBranchMatchedException()
        }
      } else if (direction == Int.MIN_VALUE) {
        when (layoutDirection.ordinal) {
          0 -> textDirection = 1
          1 -> textDirection = 2
          else -> throw NoWhenBranchMatchedException()
        }
      } else {
        textDirection = direction
      }
      val lineHeight = paragraph.c
      val resolvedLineHeight = if ((lineHeight and 0xff00000000L) == 0L) z_2.a else lineHeight
      val indent = paragraph.d ?: androidx.compose.ui.text.style.s.c
      val platformParagraph = paragraph.e
      val lineHeightStyle = paragraph.f
      val lineBreak = paragraph.g
      // A line break of 0 and hyphens of Int.MIN_VALUE count as unset and become e_2.b and 1;
      // missing indent and motion take their defaults, while lineHeightStyle and both platform
      // styles are passed on even when null.
      val resolvedLineBreak = if (lineBreak == 0) androidx.compose.ui.text.style.e_2.b else lineBreak
      val hyphens = paragraph.h
      val resolvedHyphens = if (hyphens == Int.MIN_VALUE) 1 else hyphens
      val motion = paragraph.i ?: androidx.compose.ui.text.style.u.c
      val resolvedParagraph = y_2(textAlign, textDirection, resolvedLineHeight, indent, platformParagraph,
        lineHeightStyle, resolvedLineBreak, resolvedHyphens, motion)
      // style.c is carried over unchanged; only the span and paragraph parts are rebuilt.
      return Q_2(resolvedSpan, resolvedParagraph, style.c)
    }

    /**
     * Fits a polynomial of degree at most 2 to the points ([x], [y]) by QR decomposition and writes
     * its coefficients to [coefficients].
     */
    @JvmStatic
    fun solveLeastSquares(x: FloatArray, y: FloatArray, count: Int, coefficients: FloatArray) {
      // Failing on count 0 comes first because no basis could be built; x and y must hold at least
      // count values and coefficients at least degree + 1.
      if (count == 0) {
        Checks.fail("At least one point must be provided")
      }
      var degree = 2
      // The degree drops to count − 1 when points are few: one point fits a constant, two a line,
      // three or more a parabola.
      if (2 >= count) {
        degree = count - 1
      }
      val size = degree + 1
      // powers[p][i] holds x[i] raised to p, so each row is one column of the Vandermonde matrix.
      val powers = Array(size) { FloatArray(count) }
      for (point in 0 until count) {
        powers[0][point] = 1.0f
        for (power in 1 until size) {
          powers[power][point] = powers[power - 1][point] * x[point]
        }
      }
      val orthonormal = Array(size) { FloatArray(count) }
      val upper = Array(size) { FloatArray(size) }
      // Gram–Schmidt: each power row is made orthogonal to the rows already done by subtracting
      // its projection onto each, computed against the partly updated basis, and is then scaled to
      // unit length. upper collects the triangular factor, with upper[row][column] = basis ·
      // powers[column] for column >= row and zero below.
      for (row in 0 until size) {
        val basis = orthonormal[row]
        System.arraycopy(powers[row], 0, basis, 0, count)
        for (previous in 0 until row) {
          val other = orthonormal[previous]
          val dot = dotProduct(basis, other)
          for (point in 0 until count) {
            basis[point] -= other[point] * dot
          }
        }
        var norm = Math.sqrt(dotProduct(basis, basis).toDouble()).toFloat()
        // Repeated x values can make a row vanish; clamping the norm to 1e-6 keeps the scaling
        // from dividing by zero.
        if (norm < 1e-06f) {
          norm = 1e-06f
        }
        val scale = 1.0f / norm
        for (point in 0 until count) {
          basis[point] *= scale
        }
        val upperRow = upper[row]
        for (column in 0 until size) {
          upperRow[column] = if (column < row) 0.0f else dotProduct(basis, powers[column])
        }
      }
      // Back-substitution solves upper · c = Qᵀy from the highest coefficient down, each row using
      // the coefficients already found. With points (0,1) and (1,3) the degree is 1, upper is
      // [[√2, 1/√2], [0, 1/√2]] and Qᵀy is (4/√2, 2/√2), so c1 = 2 and c0 = (4/√2 − 2/√2)/√2 = 1,
      // the line y = 1 + 2x.
      for (row in degree downTo 0) {
        var value = dotProduct(orthonormal[row], y)
        val upperRow = upper[row]
        val next = row + 1
        if (next <= degree) {
          var column = degree
          while (true) {
            value -= upperRow[column] * coefficients[column]
            if (column == next) break
            column--
          }
        }
        coefficients[row] = value / upperRow[row]
      }
    }

    /**
     * Returns the last element of the progression from [start] to [end] with the given [step].
     */
    @JvmStatic
    fun roundToStep(start: Int, end: Int, step: Int): Int {
      // Both branches use floor modulo, adding the step back to a negative remainder, so negative
      // bounds work. With start 0, end 10 and step 3 the remainders are 0 and 1, giving 10 − 1 =
      // 9, the last of 0, 3, 6, 9; with start 1 the remainders match and 10 itself is returned.
      if (step > 0) {
        if (start < end) {
          val endMod = end % step
          val endRem = if (endMod < 0) endMod + step else endMod
          val startMod = start % step
          val diff = (endRem - (if (startMod < 0) startMod + step else startMod)) % step
          return end - (if (diff < 0) diff + step else diff)
        }
      } else {
        if (step >= 0) {
          throw IllegalArgumentException("Step is zero.")
        }
        // For a falling progression the result sits just above end: start 10, end 0 and step −3
        // give remainders 1 and 0, so 0 + 1 = 1, the last of 10, 7, 4, 1. A progression that is
        // empty or has start equal to end returns end unchanged.
        if (start > end) {
          val absStep = -step
          val startMod = start % absStep
          val startRem = if (startMod < 0) startMod + absStep else startMod
          val endMod = end % absStep
          val diff = (startRem - (if (endMod < 0) endMod + absStep else endMod)) % absStep
          return (if (diff < 0) diff + absStep else diff) + end
        }
      }
      return end
    }

    /**
     * Gives the node collection item info when its parent carries t.e, the parent's t.f is absent
     * or has non-negative a and b, and the node has t.G. Its index is the number of the parent's
     * t.G children whose c.v() is lower than its own; isAlignedHorizontally over those children
     * decides whether the index is a column or a row. Of three side-by-side children the second
     * gets row 0, column 1, each spanning one cell.
     */
    @JvmStatic
    fun setCollectionItemInfo(node: androidx.compose.ui.semantics.q, info: NodeInfoWrapper) {
      val collectionInfo = node.i().c.g(t.g)
      if (collectionInfo != null) {
        throw ClassCastException()
      }
      val parent = node.j()
      if (parent != null) {
        if (parent.i().c.g(t.e) != null) {
          val rangeInfo = parent.i().c.g(t.f) as androidx.compose.ui.semantics.b_2?
          if (rangeInfo == null || rangeInfo.a >= 0 && rangeInfo.b >= 0) {
            if (node.i().c.c(t.G)) {
              val siblings = ArrayList<androidx.compose.ui.semantics.q>()
              val children = androidx.compose.ui.semantics.q.h(4, parent)
              val size = children.size
              var position = 0
              for (index in 0 until size) {
                val child = children[index] as androidx.compose.ui.semantics.q
                if (child.i().c.c(t.G)) {
                  siblings.add(child)
                  if (child.c.v() < node.c.v()) position++
                }
              }
              if (!siblings.isEmpty()) {
                val horizontal = isAlignedHorizontally(siblings)
                val rowIndex = if (horizontal) 0 else position
                val columnIndex = if (horizontal) position else 0
                // The node's own t.G value is reported as the selected state, false when absent,
                // and the item is never marked as a heading.
                val selected = node.i().c.g(t.G) ?: false
                val itemInfo = AccessibilityNodeInfo.CollectionItemInfo
                  .obtain(rowIndex, 1, columnIndex, 1, false, selected as Boolean)
                info.info.setCollectionItemInfo(itemInfo)
              }
            }
          }
        }
      }
    }

    @JvmStatic
    fun areEqual(first: Long, second: Long): Boolean {
      return first == second
    }

    /**
     * Applies ten DiagnosticLogger patterns in a fixed order, each with its own TextLambdas
     * replacer; each pattern sees the output of the ones before it, so reordering them can turn
     * text produced by one step into input for another.
     */
    @JvmStatic
    fun unescapeEntities(value: String): String {
      var text = DiagnosticLogger.firstEntityPattern.replace(value, TextLambdas(15))
      text = DiagnosticLogger.secondEntityPattern.replace(text, TextLambdas(18))
      text = DiagnosticLogger.thirdEntityPattern.replace(text, TextLambdas(19))
      text = DiagnosticLogger.fourthEntityPattern.replace(text, TextLambdas(20))
      text = DiagnosticLogger.fifthEntityPattern.replace(text, TextLambdas(21))
      text = DiagnosticLogger.sixthEntityPattern.replace(text, TextLambdas(22))
      text = DiagnosticLogger.seventhEntityPattern.replace(text, TextLambdas(23))
      text = DiagnosticLogger.eighthEntityPattern.replace(text, TextLambdas(24))
      text = DiagnosticLogger.ninthEntityPattern.replace(text, TextLambdas(25))
      return DiagnosticLogger.tenthEntityPattern.replace(text, TextLambdas(26))
    }

    /**
     * Halves both floats of a packed size, width in the high 32 bits and height in the low ones:
     * 100 × 40 becomes 50 × 20. The height bits are masked before the OR so a negative value
     * cannot sign-extend into the width half.
     */
    @JvmStatic
    fun halveSize(packed: Long): Long {
      val width = java.lang.Float.intBitsToFloat((packed shr 32).toInt()) / 2.0f
      val height = java.lang.Float.intBitsToFloat((packed and 0xffffffffL).toInt()) / 2.0f
      val widthBits = java.lang.Float.floatToRawIntBits(width).toLong()
      return (java.lang.Float.floatToRawIntBits(height).toLong() and 0xffffffffL) or (widthBits shl 32)
    }

    /**
     * Unknown codes, 0 among them, map to "Invalid" instead of throwing.
     */
    @JvmStatic
    fun overflowName(overflow: Int): String {
      return when (overflow) {
        1 -> "Clip"
        2 -> "Ellipsis"
        5 -> "MiddleEllipsis"
        3 -> "Visible"
        4 -> "StartEllipsis"
        else -> "Invalid"
      }
    }

    /**
     * Chooses the circular form when the x and y radii compare equal as floats, so (4, 4) prints
     * one value and (4, 2) prints both; a NaN radius never equals itself and always takes the
     * elliptical form. Both forms use FloatFormat.format.
     */
    @JvmStatic
    fun cornerRadiusToString(packed: Long): String {
      val xBits = (packed shr 32).toInt()
      val radiusX = java.lang.Float.intBitsToFloat(xBits)
      val yBits = (packed and 0xffffffffL).toInt()
      if (radiusX == java.lang.Float.intBitsToFloat(yBits)) {
        return "CornerRadius.circular(" + FloatFormat.format(java.lang.Float.intBitsToFloat(xBits)) + ")"
      }
      return "CornerRadius.elliptical(" + FloatFormat.format(java.lang.Float.intBitsToFloat(xBits)) + ", " +
        FloatFormat.format(java.lang.Float.intBitsToFloat(yBits)) + ")"
    }

    /**
     * Runs the same walk as findNearestOwnerNode but stops at the first K0_2, without asking l0().
     * The result wraps that node's c, the merging flag, the layout node and layoutNode.w(), or a
     * fresh k_2 when that is null.
     */
    @JvmStatic
    fun findSemanticsNode(layoutNode: L_2, mergingEnabled: Boolean): androidx.compose.ui.semantics.q {
      val first: s = layoutNode.J.e
      var found: s? = null
      if ((first.h and 8) != 0) {
        var head: s? = first
        outer@ while (head != null) {
          if ((head.g_2 and 8) != 0) {
            var node: s? = head
            var stack: androidx.compose.runtime.collection.e_2<s>? = null
            while (node != null) {
              if (node is K0_2) {
                found = node
                break@outer
              }
              if ((node.g_2 and 8) != 0 && node is q) {
                var child: s? = node.t_2
                var count = 0
                while (child != null) {
                  if ((child.g_2 and 8) != 0) {
                    count++
                    if (count == 1) {
                      node = child
                    } else {
                      if (stack == null) {
                        stack = androidx.compose.runtime.collection.e_2<s>(arrayOfNulls<s>(16))
                      }
                      if (node != null) {
                        stack.b(node)
                        node = null
                      }
                      stack.b(child)
                    }
                  }
                  child = child.j
                }
                if (count == 1) {
                  continue
                }
              }
              node = i_2.f(stack)
            }
          }
          if ((head.h and 8) == 0) break
          head = head.j
        }
      }
      // The !! throws NullPointerException when the walk meets no K0_2, so callers must pass a
      // layout node that has one.
      val modifierNode = found!!.c
      val config = layoutNode.w() ?: androidx.compose.ui.semantics.k_2()
      return androidx.compose.ui.semantics.q(modifierNode, mergingEnabled, layoutNode, config)
    }

    /**
     * Sums over the length of first only; second must be at least as long, and any extra entries
     * in second are ignored.
     */
    @JvmStatic
    fun dotProduct(first: FloatArray, second: FloatArray): Float {
      val length = first.size
      var sum = 0.0f
      for (index in 0 until length) {
        sum += first[index] * second[index]
      }
      return sum
    }

    /**
     * Builds the identity keys of a share link, from the most specific to the most general.
     * Returns an empty list when the link cannot be parsed.
     */
    @JvmStatic
    fun parseShareLink(link: String): List<String> {
      // A blank link yields no profile and so an empty list; case folding uses Locale.ROOT, so
      // results do not depend on the device language.
      val trimmed = SubscriptionProfiles.trimmed(link)
      var profile: ProviderProfile? = null
      if (trimmed.length != 0) {
        val locale = Locale.ROOT
        val lower = SubscriptionProfiles.trimmed(trimmed).lowercase(locale)
        if (!lower.startsWith("wireguard://") && !lower.startsWith("") && !lower.startsWith("") &&
          !lower.startsWith("")) {
          val lowerLink = trimmed.lowercase(locale)
          // vmess links carry their fields in an encoded JSON object after the eight-character
          // scheme prefix; the payload is percent-decoded when that succeeds, keeping the raw text
          // on failure, and then handed to decodeBase64.
          if (lowerLink.startsWith("vmess://")) {
            val payload = trimmed.substring(8)
            var encoded = SubscriptionProfiles.trimmed(payload.split(*charArrayOf()).first())
            try {
              encoded = UrlCodec.percentDecode(encoded, false)
            } catch (exception: Exception) {
            }
            val json = XrayConfigConverter.decodeBase64(encoded)
            var map: Map<String, Any?>?
            if (json != null) {
              // Parsing is strict: anything but whitespace after the first value fails through
              // failTrailingData. Any failure, or a value that is not an object, leaves map null,
              // and such a link yields an empty list.
              try {
                val parser = JsonParser(json, 2)
                parser.skipWhitespace()
                val value = parser.readValue(0)
                parser.skipWhitespace()
                if (parser.position != json.length) {
                  JsonParser.failTrailingData()
                }
                map = if (value is Map<*, *>) XrayConfigConverter.toStringKeyMap(value) else null
              } catch (exception: Exception) {
                map = null
              }
            } else {
              map = null
            }
            if (map != null) {
              val hostRaw = XrayConfigConverter.stringOrNull(map["add"])
              val host = hostRaw?.lowercase(Locale.ROOT)
              val idRaw = XrayConfigConverter.stringOrNull(map[""])
              val id = idRaw?.lowercase(Locale.ROOT)
              val portValue = map["port"]
              // The port may arrive as a whole number, a double or text. Doubles are rounded half
              // away from zero, so 443.5 becomes 444 and −1.5 becomes −2; other values are trimmed
              // and handed to parseLong.
              val port: Long? = when (portValue) {
                is Long -> portValue
                is Int -> portValue.toLong()
                is Double -> if (portValue < 0.0) -(floor(-portValue + 0.5).toLong())
                  else floor(portValue + 0.5).toLong()
                else -> SubscriptionProfiles.parseLong(
                  if (portValue != null) SubscriptionProfiles.trimmed(SubscriptionProfiles.stringOf(portValue)) else "")
              }
              // Without host ("add"), user id and port there is no profile. The remaining fields,
              // with the identity fields taken out, form params; coreParams is the same list
              // without an "extra" key.
              if (host != null && id != null && port != null) {
                val rest = LinkedHashMap<String, Any?>(map)
                rest.remove("")
                rest.remove("")
                rest.remove("add")
                rest.remove("port")
                rest.remove("")
                val name = normalizeName(XrayConfigConverter.stringOrNull(map[""]))
                val params = toKeyValueList(rest, false)
                val coreParams = toKeyValueList(rest, true)
                profile = ProviderProfile("vmess", id, host, port, name, params, coreParams, 0)
              }
            }
          } else {
            // Other links go through Url.parser; an IllegalArgumentException from it, or an empty
            // host, leaves no profile, while other exceptions are not caught here.
            var url: Url? = null
            try {
              url = Url.parser.parse(trimmed)
            } catch (exception: IllegalArgumentException) {
            }
            if (url != null && url.host().length != 0) {
              var scheme = url.scheme.lowercase(locale)
              if (scheme == "hysteria2") {
                scheme = ""
              }
              if (setOf("vless", "trojan", "ss", "").contains(scheme)) {
                var user = url.user
                // Only vless lowercases the user part. For ss the user part is base64-decoded, and
                // the trimmed decoded text replaces it when it is non-blank; otherwise the raw
                // user part stays.
                if (scheme == "vless") {
                  user = user.lowercase(locale)
                }
                if (scheme == "ss") {
                  val decoded = XrayConfigConverter.decodeBase64(user)
                  if (decoded != null && SubscriptionProfiles.trimmed(decoded).length > 0) {
                    user = SubscriptionProfiles.trimmed(decoded)
                  }
                }
                val host = url.host().lowercase(locale)
                val portNumber = url.port
                // A missing port becomes 0, the fragment goes through normalizeName as the name,
                // and the query is parsed twice, once keeping and once dropping "extra".
                val port: Long = if (portNumber != null) portNumber.toLong() else 0L
                val fragment = url.fragment
                val name = normalizeName(fragment ?: "")
                val params = parseQueryParams(url, false)
                val coreParams = parseQueryParams(url, true)
                profile = ProviderProfile(scheme, user, host, port, name, params, coreParams, 0)
              }
            }
          }
        }
      }
      if (profile == null) {
        return emptyList()
      }
      val coreParams = profile.coreParams
      val params = profile.params
      val host = profile.host
      val name = profile.name
      val protocol = profile.protocol
      val port = profile.port
      // The five keys go from most to least specific by dropping fields: the endpoint keys include
      // the host, the addressless keys swap the host for the name, and the provider-profile key
      // keeps only protocol, user, port and name. Each "-enrichment" variant uses coreParams, so
      // links that differ only in "extra" share it. Every list starts with its own label, so keys
      // of different kinds are never built from the same input list.
      val endpointTransport = SubscriptionProfiles.fingerprint(
        listOf("endpoint-transport", protocol, profile.userId, host, port, params))
      val endpointTransportEnrichment = SubscriptionProfiles.fingerprint(
        listOf("endpoint-transport-enrichment", protocol, profile.userId, host, port, coreParams))
      val addressless = SubscriptionProfiles.fingerprint(
        listOf("addressless", protocol, profile.userId, port, name, params))
      val addresslessEnrichment = SubscriptionProfiles.fingerprint(
        listOf("addressless-enrichment", protocol, profile.userId, port, name, coreParams))
      val providerProfile = SubscriptionProfiles.fingerprint(
        listOf("provider-profile", protocol, profile.userId, port, name))
      return listOf(endpointTransport, endpointTransportEnrichment, addressless, addresslessEnrichment, providerProfile)
    }

    /**
     * Hashes the link behind the "dodo-link/v1\n" prefix, turns each digest byte into text with
     * TextLambdas(27) and keeps the first 32 characters; changing the prefix changes every
     * fingerprint, so values made before and after such a change never match.
     */
    @JvmStatic
    fun linkFingerprint(link: String): String {
      return LinkHashing.sha256("dodo-link/v1\n" + link).joinToString("", transform = TextLambdas(27)).take(32)
    }

    /**
     * Feeds one pointer change into tracker. When u.a(change) holds, both axes drop their samples
     * first. When u.c(change) is false, every historical point is added with its own time and then
     * the current position with change.b; positions are read as packed floats, x high and y low.
     */
    @JvmStatic
    fun addPointerEvent(tracker: PointerVelocity, change: androidx.compose.ui.input.pointer.v_2) {
      val changedToDown = androidx.compose.ui.input.pointer.u.a(change)
      val uptime = change.b
      if (changedToDown) {
        val xAxis = tracker.x
        val xSamples = xAxis.samples
        xSamples.fill(null, 0, xSamples.size)
        xAxis.index = 0
        val yAxis = tracker.y
        val ySamples = yAxis.samples
        ySamples.fill(null, 0, ySamples.size)
        yAxis.index = 0
        tracker.lastTime = 0L
      }
      if (!androidx.compose.ui.input.pointer.u.c(change)) {
        val history: List<*> = change.k ?: emptyList<Any>()
        val size = history.size
        for (index in 0 until size) {
          val historical = history[index] as androidx.compose.ui.input.pointer.c_2
          val time = historical.a
          val position = historical.c
          tracker.x.addDataPoint(java.lang.Float.intBitsToFloat((position shr 32).toInt()), time)
          tracker.y.addDataPoint(java.lang.Float.intBitsToFloat((position and 0xffffffffL).toInt()), time)
        }
        val position = change.l
        tracker.x.addDataPoint(java.lang.Float.intBitsToFloat((position shr 32).toInt()), uptime)
        tracker.y.addDataPoint(java.lang.Float.intBitsToFloat((position and 0xffffffffL).toInt()), uptime)
      }
      // A change for which u.c holds, arriving more than 40 uptime units after the previous one,
      // clears both axes too: a previous time of 100 and a new one of 150 leave a gap of 50 and
      // reset, while 130 keeps the samples. lastTime is set to the new uptime in every case, so
      // the 0 written by a reset never outlives the call.
      if (androidx.compose.ui.input.pointer.u.c(change) && uptime - tracker.lastTime > 40L) {
        val xAxis = tracker.x
        val xSamples = xAxis.samples
        xSamples.fill(null, 0, xSamples.size)
        xAxis.index = 0
        val yAxis = tracker.y
        val ySamples = yAxis.samples
        ySamples.fill(null, 0, ySamples.size)
        yAxis.index = 0
        tracker.lastTime = 0L
      }
      tracker.lastTime = uptime
    }

    /**
     * Writes each UTF-8 byte of the code point as %XX with upper-case hex: 'é' (U+00E9) becomes
     * %C3%A9, and a supplementary code point gives four escapes.
     */
    @JvmStatic
    fun appendPercentEncoded(codePoint: Int, builder: StringBuilder) {
      val chars = Character.toChars(codePoint)
      val bytes = String(chars).toByteArray(Charsets.UTF_8)
      for (byte in bytes) {
        builder.append('%')
        // Bytes are signed, so the high nibble is masked after the shift; without the mask a byte
        // such as 0xC3 would index the hex table with a negative value.
        builder.append("0123456789ABCDEF"[(byte.toInt() shr 4) and 0xf])
        builder.append("0123456789ABCDEF"[byte.toInt() and 0xf])
      }
    }

    /**
     * Overwrites every byte with zero in place; a null array is ignored.
     */
    @JvmStatic
    fun wipeBytes(bs: ByteArray?) {
      if (bs != null) {
        Arrays.fill(bs, 0.toByte())
      }
    }

    /**
     * Percent-encodes every character that is neither alphanumeric nor in [allowed]; valid escapes are kept.
     */
    @JvmStatic
    fun percentEncode(value: String, allowed: String): String {
      // The first scan returns value itself when every character passes isUnreservedChar; the
      // first failing character, '%' included, triggers one rebuild of the whole string, after
      // which the outer loop stops.
      var result = value
      var index = 0
      while (index < result.length) {
        val ch = result[index]
        if (isUnreservedChar(ch, allowed)) {
          index++
          continue
        }
        val builder = StringBuilder()
        var pos = 0
        while (pos < result.length) {
          val current = result[pos]
          // Escapes are resolved with decodePercentTriplet: one that stays encoded is copied as
          // its three characters, one for an unreserved character becomes that character, one with
          // lower-case hex is copied in upper case, and a '%' without two hex digits becomes "%25"
          // while what follows is handled on later passes. With allowed "-", "a b%41%zz" becomes
          // "a%20bA%25zz".
          if (current == '%') {
            val decoded = decodePercentTriplet(pos, result, false)
            if (decoded == null) {
              val end = pos + 3
              builder.append(result, pos, end)
              pos = end
              continue
            }
            if (decoded != "%") {
              builder.append(decoded)
              pos += 3
              continue
            }
            builder.append("%25")
          } else {
            if (!isUnreservedChar(current, allowed)) {
              // Characters outside the unreserved set are encoded by whole code point, so a
              // surrogate pair becomes one four-byte UTF-8 sequence instead of two broken halves.
              val codePoint = Character.codePointAt(result, pos)
              appendPercentEncoded(codePoint, builder)
              pos += Character.charCount(codePoint)
              continue
            }
            builder.append(current)
          }
          pos++
        }
        result = builder.toString()
        break
      }
      return result
    }

    /**
     * Copies in 8 KiB chunks until read returns −1; input is neither closed nor reset, and a read
     * of 0 bytes simply loops again.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: ByteArrayOutputStream) {
      val buffer = ByteArray(8192)
      var read = input.read(buffer)
      while (read >= 0) {
        output.write(buffer, 0, read)
        read = input.read(buffer)
      }
    }

    @JvmStatic
    fun keyCodeOf(event: KeyEvent): Long {
      return KeyCodes.fromNative(event.keyCode)
    }

    @JvmStatic
    fun populateVectorGroup(group: androidx.compose.ui.graphics.vector.c_2, source: D_2) {
      val size = source.f.size
      for (index in 0 until size) {
        val node = source.f[index] as androidx.compose.ui.graphics.vector.F_2
        if (node is androidx.compose.ui.graphics.vector.I_2) {
          val path = androidx.compose.ui.graphics.vector.h_2()
          path.c = node.c
          path.e = true
          path.c()
          path.h.a.setFillType(if (node.f == 1) Path.FillType.EVEN_ODD else Path.FillType.WINDING)
          path.c()
          path.c()
          path.b = node.g
          path.c()
          path.c()
          path.c()
          path.c()
          path.c()
          path.c()
          path.c()
          path.c()
          path.f = true
          path.c()
          path.d = 1.0f
          path.f = true
          path.c()
          path.f = true
          path.c()
          group.e(index, path)
        } else if (node is D_2) {
          val child = androidx.compose.ui.graphics.vector.c_2()
          child.k = ""
          child.c()
          child.n = true
          child.c()
          child.l = 1.0f
          child.n = true
          child.c()
          child.m = 1.0f
          child.n = true
          child.c()
          child.n = true
          child.c()
          child.n = true
          child.c()
          child.n = true
          child.c()
          child.n = true
          child.c()
          child.f = node.c
          child.g = true
          child.c()
          populateVectorGroup(child, node)
          group.e(index, child)
        }
      }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readAllBytes(input: InputStream): ByteArray {
      // available() only sizes the first buffer; the copy still reads to end of stream, so a low
      // estimate costs buffer growth, not data.
      val output = ByteArrayOutputStream(Math.max(8192, input.available()))
      copyStream(input, output)
      return output.toByteArray()
    }

    @JvmStatic
    fun isUtf8ContinuationByte(value: Byte): Boolean {
      return value > -65
    }

    /**
     * Only ASCII letters and digits count by themselves; accented letters and other non-ASCII
     * characters pass only when allowed contains them.
     */
    @JvmStatic
    fun isUnreservedChar(ch: Char, allowed: String): Boolean {
      return ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || allowed.contains(ch)
    }

    /**
     * Splits the query on '&', remembers the first '=' of each part and hands its start, that '='
     * index (−1 when absent) and its end to Url.collectQueryParam; the part after the last '&' is
     * handed over after the loop. Keys are then lowercased and their values sorted, so queries
     * grouping the same keys and values in another order give the same list; when two keys differ
     * only in case, the later group replaces the earlier.
     */
    @JvmStatic
    fun parseQueryParams(url: Url, excludeExtra: Boolean): ArrayList<List<Any?>> {
      val result = LinkedHashMap<String, List<String>>()
      val grouped = LinkedHashMap<String, MutableList<String>>()
      val query = url.query
      if (query != null) {
        val start = Ref.IntRef()
        val equalsAt = Ref.IntRef()
        equalsAt.element = -1
        val length = query.length
        for (index in 0 until length) {
          val ch = query[index]
          if (ch != '&') {
            if (ch == '=' && equalsAt.element < 0) {
              equalsAt.element = index
            }
          } else {
            Url.collectQueryParam(start, equalsAt, query, grouped, index)
            start.element = index + 1
            equalsAt.element = -1
          }
        }
        Url.collectQueryParam(start, equalsAt, query, grouped, query.length)
      }
      for ((key, values) in grouped) {
        // With excludeExtra, "extra" is skipped in any letter case.
        if (excludeExtra && key.lowercase(Locale.ROOT) == "extra") continue
        result[key.lowercase(Locale.ROOT)] = values.sorted()
      }
      return toKeyValueList(result, false)
    }

    /**
     * Turns maps into sorted key/value pairs, recursively, and parses strings that look like JSON.
     */
    @JvmStatic
    fun unwrapJsonValue(value: Any?): Any? {
      // Map keys pass through toStringKeyMap and are sorted, and each value is unwrapped in turn,
      // so a map of b = 1 and a = " x " gives [["a", "x"], ["b", 1]].
      if (value is Map<*, *>) {
        val map = XrayConfigConverter.toStringKeyMap(value)
        val keys = map.keys.sorted()
        val list = ArrayList<Any?>(keys.size)
        for (key in keys) {
          list.add(listOf(key, unwrapJsonValue(map[key])))
        }
        return list
      }
      if (value is List<*>) {
        val list = ArrayList<Any?>(value.size)
        for (item in value) {
          list.add(unwrapJsonValue(item))
        }
        return list
      }
      var result = value
      // Every string is trimmed; one that starts and ends with matching braces or brackets is
      // parsed with parseJson and unwrapped, and a failed parse keeps the trimmed text. Numbers,
      // booleans and null pass through as they are.
      if (value is String) {
        val trimmed = SubscriptionProfiles.trimmed(value)
        result = trimmed
        if (trimmed.startsWith("{") && trimmed.endsWith("}") || trimmed.startsWith("[") && trimmed.endsWith("]")) {
          try {
            result = unwrapJsonValue(SubscriptionProfiles.parseJson(trimmed))
          } catch (exception: Exception) {
          }
        }
      }
      return result
    }

    /**
     * Lowercases keys, drops "extra" when asked, unwraps each value and lists [key, value] pairs
     * in sorted key order, so insertion order does not change the result. Keys equal after
     * lowercasing collapse into one: "Host" followed by "host" leaves only the value of "host".
     */
    @JvmStatic
    fun toKeyValueList(map: LinkedHashMap<String, *>, excludeExtra: Boolean): ArrayList<List<Any?>> {
      val normalized = LinkedHashMap<String, Any?>()
      for ((key, value) in map) {
        val lowerKey = key.lowercase(Locale.ROOT)
        if (excludeExtra && lowerKey == "extra") {
          continue
        }
        normalized[lowerKey] = unwrapJsonValue(value)
      }
      val keys = normalized.keys.sorted()
      val list = ArrayList<List<Any?>>(keys.size)
      for (key in keys) {
        list.add(listOf(key, normalized[key]))
      }
      return list
    }

    /**
     * Maps KeyEvent.ACTION_DOWN (0) to 2, ACTION_UP (1) to 1 and every other action to 0.
     */
    @JvmStatic
    fun keyActionType(event: KeyEvent): Int {
      val action = event.action
      if (action != 0) {
        if (action != 1) {
          return 0
        }
        return 1
      }
      return 2
    }

    /**
     * Subtracting 87 from a lower-case letter and 55 from an upper-case one maps both 'b' (98) and
     * 'B' (66) to 11; anything outside the three ranges yields −1, which callers test with >= 0.
     */
    @JvmStatic
    fun hexDigitValue(ch: Char): Int {
      if (ch in '0'..'9') return ch.code - 48
      if (ch in 'a'..'f') return ch.code - 87
      if (ch in 'A'..'F') return ch.code - 55
      return -1
    }

    /**
     * Loopers are compared by identity; a thread without a Looper has a null myLooper and fails as
     * well.
     */
    @JvmStatic
    fun requireMainThread() {
      if (Looper.getMainLooper() !== Looper.myLooper()) {
        throw IllegalStateException("Must be called from the main thread.")
      }
    }

    /**
     * Decodes the escape at [index]: returns the character when it is unreserved, the escape in upper
     * case when it used lower-case hex digits, null when it stays as it is, and "%" when it is no valid escape.
     */
    @JvmStatic
    fun decodePercentTriplet(index: Int, text: String, lowercase: Boolean): String? {
      // Two characters must follow index, so "%4" at the end of text yields "%", as does a non-hex
      // digit such as in "%g1". With lowercase set, an escape of an upper-case letter yields the
      // lower-case letter, so "%41" gives "a" and otherwise "A".
      val lastIndex = index + 2
      if (lastIndex < text.length) {
        val high = text[index + 1]
        val low = text[lastIndex]
        val highValue = hexDigitValue(high)
        val lowValue = hexDigitValue(low)
        // The byte value is high · 16 + low; '4' and '1' give 65.
        if (highValue >= 0 && lowValue >= 0) {
          val code = highValue * 16 + lowValue
          if (code in 97..122 || code in 65..90 || code in 48..57 || "".contains(code.toChar())) {
            return (if (lowercase && code in 65..90) code or 0x20 else code).toChar().toString()
          }
          if (high in 'a'..'z' || low in 'a'..'z') {
            return text.substring(index, index + 3).uppercase(Locale.ROOT)
          }
          return null
        }
      }
      return "%"
    }

    @JvmStatic
    fun requireNonNull(value: Any?, message: String?) {
      if (value == null) {
        throw NullPointerException(message)
      }
    }

    /**
     * OR-ing remaining, offset, length and remaining − length is negative exactly when one of them
     * is, so one test covers every case. A 10-byte buffer with offset 8 and length 4 leaves
     * remaining 2 and 2 − 4 = −2, so it throws; offset 10 with length 0 passes.
     */
    @JvmStatic
    fun checkBounds(buf: ByteArray?, offset: Int, length: Int) {
      if (buf == null) {
        throw NullPointerException("'buf' cannot be null")
      }
      val remaining = buf.size - offset
      if ((remaining or (offset or length) or (remaining - length)) < 0) {
        throw IndexOutOfBoundsException("buf.length: " + buf.size + ", off: " + offset + ", len: " + length)
      }
    }

    @JvmStatic
    fun createScatterMap(): MutableScatterMap<Any?, Any?> {
      return MutableScatterMap<Any?, Any?>()
    }

    /**
     * Applies synthetic bold (flag 1) and italic (flag 2) to a platform typeface when [font] lacks them.
     */
    @JvmStatic
    fun resolveTypeface(flags: Int, typeface: Any?, font: androidx.compose.ui.text.font.B_2,
      weight: androidx.compose.ui.text.font.v_2, style: Int): Any? {
      // Values that are not a Typeface are returned untouched.
      if (typeface !is Typeface) {
        return typeface
      }
      var mode = 0
      val boldThreshold = androidx.compose.ui.text.font.v_2.h
      // Weight is synthesized only when flag 1 is set, the font's weight differs from the one
      // asked for, the request passes the a() check against v_2.h, and the font's own c lies below
      // the threshold's c. Style is synthesized when flag 2 is set and style is non-zero.
      val synthesizeWeight = (flags and 1) != 0 && font.b != weight &&
        weight.a(boldThreshold) >= 0 && font.b.c < boldThreshold.c
      val synthesizeStyle = (flags and 2) != 0 && style != 0
      if (!synthesizeStyle && !synthesizeWeight) {
        return typeface
      }
      // Before API 28 the legacy Typeface styles are used: NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC
      // 3, with italic only for style 1. From API 28 the requested weight is used when
      // synthesizing weight and the font's own weight otherwise, and italic is again set only for
      // style 1.
      if (Build.VERSION.SDK_INT < 28) {
        val italic = synthesizeStyle && style == 1
        if (italic && synthesizeWeight) {
          mode = 3
        } else if (synthesizeWeight) {
          mode = 1
        } else if (italic) {
          mode = 2
        }
        return Typeface.create(typeface, mode)
      }
      val targetWeight = if (synthesizeWeight) weight.c else font.b.c
      if (synthesizeStyle) {
        if (style == 1) {
          mode = 1
        }
      }
      return Typeface.create(typeface, targetWeight, mode != 0)
    }

    /**
     * The whole text is reported every time: startOffset 0, partialStartOffset −1 and
     * partialEndOffset at the text length. flags is 1, ExtractedText.FLAG_SINGLE_LINE, when the
     * text holds no line break.
     */
    @JvmStatic
    fun toExtractedText(value: androidx.compose.ui.text.input.B_2): ExtractedText {
      val extractedText = ExtractedText()
      val text = value.a.f
      extractedText.text = text
      extractedText.startOffset = 0
      extractedText.partialEndOffset = text.length
      extractedText.partialStartOffset = -1
      val selection = value.b
      extractedText.selectionStart = androidx.compose.ui.text.P_2.e(selection)
      extractedText.selectionEnd = androidx.compose.ui.text.P_2.d(selection)
      extractedText.flags = if (!value.a.f.contains('\n')) 1 else 0
      return extractedText
    }

    /**
     * Requires a 32-byte key and at most 16384 bytes of data, throwing IllegalArgumentException
     * otherwise; the data goes through a new DigestBuffer, reset before writing and finished with
     * the key.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun computeMac(key: ByteArray, data: ByteArray): ByteArray {
      if (key.size != 32 || data.size > 16384) {
        throw IllegalArgumentException("Failed requirement.")
      }
      val digest = DigestBuffer()
      val macKey = MacKey(key)
      CryptoState.current.get() as CryptoConfig
      digest.reset()
      digest.write(data, 0, data.size)
      return digest.finish(macKey)
    }

    /**
     * Width goes into the high 32 bits and height into the low ones; the height bits are masked
     * because a negative float has a negative raw int whose sign extension would fill the high
     * half with ones. packPoint uses the same layout for x and y.
     */
    @JvmStatic
    fun packSize(width: Float, height: Float): Long {
      val widthBits = java.lang.Float.floatToRawIntBits(width).toLong()
      return (java.lang.Float.floatToRawIntBits(height).toLong() and 0xffffffffL) or (widthBits shl 32)
    }

    @JvmStatic
    fun packPoint(x: Float, y: Float): Long {
      val xBits = java.lang.Float.floatToRawIntBits(x).toLong()
      return (java.lang.Float.floatToRawIntBits(y).toLong() and 0xffffffffL) or (xBits shl 32)
    }

    /**
     * Each translated entry can be skipped at any step: no response, no text value, no text, no
     * node info, no node or no j_2.k action. When the action has a callback it is called with the
     * text wrapped in h_2; its Boolean result is ignored, so a rejected update is neither reported
     * nor retried.
     */
    @JvmStatic
    fun applyTranslations(manager: androidx.compose.ui.contentcapture.e_2, responses: LongSparseArray<*>) {
      val size = responses.size()
      for (index in 0 until size) {
        val key = responses.keyAt(index)
        val response = responses.get(key) as ViewTranslationResponse? ?: continue
        val value = TranslationHelper.textValue(response) ?: continue
        val text = value.text ?: continue
        val info = manager.g().b(key.toInt()) as u1_2? ?: continue
        val node = info.a ?: continue
        val action = node.d.c.g(j_2.k) as androidx.compose.ui.semantics.a_2? ?: continue
        val callback = action.b as Function1<Any?, Any?>?
        if (callback != null) {
          callback(androidx.compose.ui.text.h_2(text.toString())) as Boolean?
        }
      }
    }

    /**
     * Applies only to an ellipsized left-to-right line (paragraph direction 1) that starts left of
     * zero. Total width is the span from the line's left edge to the ellipsis start plus what
     * paint.measureText returns; the shift is the space left in the layout, halved when centered,
     * plus |lineLeft|. With width 200, total 150 and lineLeft −30, a centered line gives 25 + 30 =
     * 55 and any other alignment 50 + 30 = 80. Every other line gets 0.
     */
    @JvmStatic
    fun ellipsisOffsetLeft(layout: Layout, line: Int, paint: Paint): Float {
      val lineLeft = layout.getLineLeft(line)
      if (layout.getEllipsisCount(line) > 0 && layout.getParagraphDirection(line) == 1 && lineLeft < 0.0f) {
        val lineStart = layout.getLineStart(line)
        val visibleWidth = layout.getPrimaryHorizontal(layout.getEllipsisStart(line) + lineStart) - lineLeft
        val totalWidth = paint.measureText("") + visibleWidth
        val paragraphAlignment = layout.getParagraphAlignment(line)
        val shift: Float
        val offset: Float
        if (paragraphAlignment == Layout.Alignment.ALIGN_CENTER) {
          shift = Math.abs(lineLeft)
          offset = (layout.width - totalWidth) / 2.0f
        } else {
          shift = Math.abs(lineLeft)
          offset = layout.width - totalWidth
        }
        return offset + shift
      }
      return 0.0f
    }

    /**
     * Mirrors ellipsisOffsetLeft for an ellipsized right-to-left line (direction −1) whose right
     * edge passes the layout width. The total width runs from the ellipsis start to the line's
     * right edge plus the measured text, and the result is the overhang width − lineRight minus
     * the centered or full leftover space. With width 200, lineRight 230 and total 150, a centered
     * line gives −30 − 25 = −55 and others −30 − 50 = −80.
     */
    @JvmStatic
    fun ellipsisOffsetRight(layout: Layout, line: Int, paint: Paint): Float {
      if (layout.getEllipsisCount(line) > 0) {
        val paragraphDirection = layout.getParagraphDirection(line)
        if (paragraphDirection == -1 && layout.width < layout.getLineRight(line)) {
          val lineStart = layout.getLineStart(line)
          val primaryHorizontal = layout.getPrimaryHorizontal(layout.getEllipsisStart(line) + lineStart)
          val visibleWidth = layout.getLineRight(line) - primaryHorizontal
          val totalWidth = paint.measureText("") + visibleWidth
          val paragraphAlignment = layout.getParagraphAlignment(line)
          val overflow: Float
          val offset: Float
          if (paragraphAlignment == Layout.Alignment.ALIGN_CENTER) {
            overflow = layout.width - layout.getLineRight(line)
            offset = (layout.width - totalWidth) / 2.0f
          } else {
            overflow = layout.width - layout.getLineRight(line)
            offset = layout.width - totalWidth
          }
          return overflow - offset
        }
      }
      return 0.0f
    }

    /**
     * Null or blank input gives "". Otherwise the trimmed text is percent-decoded when that
     * succeeds, then whitespace runs are collapsed and the result is lowercased with Locale.ROOT;
     * decoding runs first, so spaces it produces are collapsed too. Names that differ only in
     * letter case or in the length of whitespace runs come out equal.
     */
    @JvmStatic
    fun normalizeName(value: String?): String {
      if (value != null && SubscriptionProfiles.trimmed(value).length != 0) {
        var text = SubscriptionProfiles.trimmed(value)
        try {
          text = UrlCodec.percentDecode(text, false)
        } catch (exception: Exception) {
        }
        val builder = StringBuilder()
        var inSpace = false
        for (ch in text) {
          if (SubscriptionProfiles.isSpace(ch)) {
            // runs of whitespace collapse into a single space
            if (!inSpace) {
              builder.append(' ')
            }
            inSpace = true
          } else {
            builder.append(ch)
            inSpace = false
          }
        }
        return builder.toString().lowercase(Locale.ROOT)
      }
      return ""
    }

    /**
     * Parses and normalizes a URI reference; throws IllegalArgumentException when it is malformed.
     */
    @JvmStatic
    fun parseUrl(input: String): ParsedUri {
      var rest = input
      val length = input.length
      var schemeEnd = 0
      // The scheme candidate ends at the first ':', '/', '?' or '#'; schemeEnd becomes −1 when
      // none appears, which also covers empty input.
      while (true) {
        if (schemeEnd >= length) {
          schemeEnd = -1
          break
        }
        val ch = input[schemeEnd]
        if (ch == ':' || ch == '/' || ch == '?' || ch == '#') {
          break
        }
        schemeEnd++
      }
      if (schemeEnd == 0 && input[0] == ':') {
        throw IllegalArgumentException("Invalid empty scheme")
      }
      var zoneSuffix = ""
      var scheme = ""
      // A scheme is taken only when ':' ends the candidate, it starts with a letter and holds only
      // letters, digits, '+', '-' and '.'; it is then lowercased. Otherwise the whole input stays
      // as the reference, so "1x:y" has no scheme.
      if (schemeEnd > 0 && input[schemeEnd] == ':') {
        val candidate = input.substring(0, schemeEnd)
        val first = candidate[0]
        if (first in 'a'..'z' || first in 'A'..'Z') {
          var valid = true
          for (ch in candidate) {
            if (ch !in 'a'..'z' && ch !in 'A'..'Z' && ch !in '0'..'9' && ch != '+' && ch != '-' && ch != '.') {
              valid = false
              break
            }
          }
          if (valid) {
            scheme = candidate.lowercase(Locale.ROOT)
            rest = input.substring(schemeEnd + 1)
          }
        }
      }
      // The fragment is cut at the first '#' before the query is looked for, so a '?' after '#'
      // stays in the fragment: "p?q#f?g" gives query "q" and fragment "f?g". Both are re-encoded
      // with percentEncode.
      val hashIndex = rest.indexOf('#')
      var fragment: String? = null
      if (hashIndex >= 0) {
        fragment = percentEncode(rest.substring(hashIndex + 1), "")
        rest = rest.substring(0, hashIndex)
      }
      val queryIndex = rest.indexOf('?')
      var query: String? = null
      if (queryIndex >= 0) {
        query = percentEncode(rest.substring(queryIndex + 1), "")
        rest = rest.substring(0, queryIndex)
      }
      val hasAuthority: Boolean
      val userInfo: String
      var host: String
      val port: Int?
      if (rest.startsWith("//")) {
        // The authority runs from after "//" to the next '/', and user info ends at the last '@',
        // so "//a@b@host/x" gives user info "a@b" before encoding, host "host" and path "/x".
        val afterSlashes = rest.substring(2)
        val slashIndex = afterSlashes.indexOf('/')
        var authority = if (slashIndex >= 0) afterSlashes.substring(0, slashIndex) else afterSlashes
        rest = if (slashIndex >= 0) afterSlashes.substring(slashIndex) else ""
        val atIndex = authority.lastIndexOf('@')
        userInfo = if (atIndex >= 0) percentEncode(authority.substring(0, atIndex), "") else ""
        if (atIndex >= 0) {
          authority = authority.substring(atIndex + 1)
        }
        val portText: String?
        if (authority.startsWith("[")) {
          // Bracketed hosts hold an IP literal; a ']' missing or at position 0 throws.
          val closeIndex = authority.indexOf(']')
          if (closeIndex <= 0) {
            throw IllegalArgumentException("Missing end `]`")
          }
          host = authority.substring(1, closeIndex)
          run validated@{
            if (host.startsWith("")) {
              run invalidFuture@{
                if (host.startsWith("")) {
                  val dotIndex = host.indexOf('.')
                  if (dotIndex > 1 && dotIndex != host.length - 1) {
                    val version = host.substring(1, dotIndex)
                    for (ch in version) {
                      if (UriUtil.hexValue(ch) < 0) {
                        return@invalidFuture
                      }
                    }
                    val address = host.substring(dotIndex + 1)
                    for (ch in address) {
                      if (ch !in 'a'..'z' && ch !in 'A'..'Z' && ch !in '0'..'9' && !"".contains(ch)) {
                        return@invalidFuture
                      }
                    }
                    return@validated
                  }
                }
              }
              throw IllegalArgumentException("Invalid IPvFuture")
            }
            // A zone id after '%' is split off before the address itself is checked.
            val zoneIndex = host.indexOf('%')
            val address = if (zoneIndex >= 0) host.substring(0, zoneIndex) else host
            val addressLength = address.length
            // IPv6 validation: at most 8 hex groups of up to 4 digits, one "::" and an optional IPv4 tail
            if (addressLength >= 2) {
              var pos: Int
              var groupStart: Int
              var digitsOnly: Boolean
              var groups: Int
              var compressAt: Int
              var startValid = true
              if (address[0] == ':') {
                if (address[1] != ':') {
                  startValid = false
                }
                compressAt = 0
                pos = 2
                groupStart = 2
                digitsOnly = true
                groups = 1
              } else {
                pos = 0
                groupStart = 0
                groups = 0
                digitsOnly = true
                compressAt = -1
              }
              // groupStart marks where the current group began, groups counts the groups closed so
              // far, compressAt records where "::" appeared (−1 for none) and digitsOnly tracks
              // whether the group held only decimal digits. A fifth hex digit in one group fails
              // the length check below, a ninth group fails, and a second "::" breaks out too.
              scan@ while (startValid) {
                val ch = if (pos >= addressLength) '\u0000' else address[pos]
                val lower = ch.code or 0x20
                val isDigit = ch in '0'..'9'
                if (!isDigit && (97 > lower || lower >= 103)) {
                  val count: Int
                  if (pos > groupStart) {
                    if (ch == '.') {
                      if (digitsOnly) {
                        if (groups > 6) {
                          break
                        }
                        val tail = address.substring(groupStart, addressLength)
                        val parts = tail.split(*charArrayOf())
                        if (parts.size != 4) {
                          break
                        }
                        if (!parts.isEmpty()) {
                          for (part in parts) {
                            if (part.length > 0) {
                              for (digit in part) {
                                if (digit !in '0'..'9') {
                                  break@scan
                                }
                              }
                              if ((part == "0" || part[0] != '0') && part.length <= 3 && part.toInt() <= 255) {
                                continue
                              }
                            }
                            break@scan
                          }
                        }
                        groups += 2
                        pos = addressLength
                      }
                      count = groups
                    } else {
                      count = groups + 1
                      if (ch == ':') {
                        if (count < 8) {
                          groupStart = pos + 1
                          groups = count
                          pos = groupStart
                          digitsOnly = true
                          continue
                        }
                        break
                      }
                    }
                  } else {
                    count = groups
                    if (ch == ':') {
                      if (compressAt < 0) {
                        groups = count + 1
                        groupStart = pos + 1
                        compressAt = count
                        pos = groupStart
                        continue
                      }
                      break
                    }
                    if (compressAt != count - 1) {
                      break
                    }
                  }
                  // The address is accepted at its end with eight groups or one "::". For
                  // "[FE80::1%25eth0]" the scan closes "FE80", records "::" at group 1 and ends
                  // after "1"; the "25" after '%' is skipped, "eth0" has no escapes, and the host
                  // becomes "fe80::1%25eth0". A zone written without "25" is stored with it, and
                  // every '%' left in the zone must start a two-hex-digit escape.
                  if (pos >= addressLength && (count >= 8 || compressAt >= 0)) {
                    if (zoneIndex >= 0) {
                      val afterPercent = zoneIndex + 1
                      val zone = host.substring(if (host.startsWith("25", afterPercent)) zoneIndex + 3 else afterPercent)
                      val percentPositions = ArrayList<Int>()
                      for (zonePos in 0..zone.length - 1) {
                        if (zone[zonePos] == '%') {
                          percentPositions.add(zonePos)
                        }
                      }
                      for (percentPos in percentPositions) {
                        val end = percentPos + 2
                        if (end < zone.length) {
                          if (hexDigitValue(zone[percentPos + 1]) >= 0 && hexDigitValue(zone[end]) >= 0) {
                            continue
                          }
                        }
                        throw IllegalArgumentException("Invalid zone")
                      }
                      zoneSuffix = "%25" + zone
                    }
                    if (zoneIndex >= 0) {
                      host = host.substring(0, zoneIndex)
                    }
                    host = host.lowercase(Locale.ROOT) + zoneSuffix
                    return@validated
                  }
                  break
                }
                if (!isDigit) {
                  digitsOnly = false
                }
                if (pos >= groupStart + 4) {
                  break
                }
                pos++
              }
            }
            throw IllegalArgumentException("Invalid IPv6")
          }
          // After ']' only nothing, or ':' and a port, may follow; "[::1]80" throws "Invalid
          // port".
          val afterBracket = authority.substring(closeIndex + 1)
          if (afterBracket.length > 0) {
            if (!afterBracket.startsWith(":")) {
              throw IllegalArgumentException("Invalid port")
            }
            portText = afterBracket.substring(1)
          } else {
            portText = null
          }
        } else {
          // Without brackets the last ':' separates the port, so "host:8080" gives port text
          // "8080" and a host without ':' has none.
          val colonIndex = authority.lastIndexOf(':')
          val hostText = if (colonIndex >= 0) authority.substring(0, colonIndex) else authority
          portText = if (colonIndex >= 0) authority.substring(colonIndex + 1) else null
          val builder = StringBuilder()
          var pos = 0
          while (pos < hostText.length) {
            val ch = hostText[pos]
            // Host escapes are decoded with lowercase set, plain unreserved characters are
            // lowercased and other characters are percent-encoded by code point, so "Ex%41MPLE"
            // becomes "example".
            if (ch == '%') {
              val decoded = decodePercentTriplet(pos, hostText, true)
              if (decoded == null) {
                val end = pos + 3
                builder.append(hostText, pos, end)
                pos = end
                continue
              }
              if (decoded != "%") {
                builder.append(decoded)
                pos += 3
                continue
              }
              builder.append("%25")
            } else {
              if (!isUnreservedChar(ch, "")) {
                if ("".contains(ch)) {
                  throw IllegalArgumentException("Invalid character")
                }
                val codePoint = Character.codePointAt(hostText, pos)
                appendPercentEncoded(codePoint, builder)
                pos += Character.charCount(codePoint)
                continue
              }
              builder.append(Character.toLowerCase(ch))
            }
            pos++
          }
          host = builder.toString()
        }
        // An empty port text, as in "host:", counts as no port while the authority still counts as
        // present. Otherwise only ASCII digits up to 65535 pass; a digit string too long for an
        // Int fails toIntOrNull and throws the same error.
        if (portText != null && portText.length != 0) {
          for (ch in portText) {
            if (ch !in '0'..'9') {
              throw IllegalArgumentException("Invalid port")
            }
          }
          val parsed = portText.toIntOrNull()?.takeIf { it <= 65535 } ?: throw IllegalArgumentException("Invalid port")
          // default ports are dropped
          port = if (scheme == "http" && parsed == 80 || scheme == "https" && parsed == 443) null else parsed
          hasAuthority = true
        } else {
          hasAuthority = true
          port = null
        }
      } else {
        hasAuthority = false
        userInfo = ""
        host = ""
        port = null
      }
      // Dot segments are removed only for references with a scheme, an authority or a leading '/';
      // a relative path keeps its dot segments.
      val encodedPath = percentEncode(rest, "")
      val path = if (scheme.length > 0 || hasAuthority || encodedPath.startsWith("/")) removeDotSegments(encodedPath)
        else encodedPath
      return ParsedUri(scheme, hasAuthority, userInfo, host, port, path, query, fragment)
    }

    /**
     * runCatching turns any exception from parseUrl, not only IllegalArgumentException, into null.
     */
    @JvmStatic
    fun parseUrlOrNull(text: String): ParsedUri? {
      return runCatching { parseUrl(text) }.getOrNull()
    }

    /**
     * Returns path as it is when no segment is "." or ".."; otherwise it is rebuilt once. Each
     * ".." drops the last kept segment, and when that empties the list "" is put back so a leading
     * '/' survives; "." is dropped. A trailing "." or ".." adds an empty segment so the result
     * ends with '/'. Segments "", "a", "b", "..", "c" give "/a/c", and "", "a", ".." give "/".
     */
    @JvmStatic
    fun removeDotSegments(path: String): String {
      val segments = path.split(*charArrayOf())
      if (!segments.isEmpty()) {
        for (segment in segments) {
          if (segment != "." && segment != "..") {
            continue
          }
          val output = ArrayList<String>()
          val iterator = path.split(*charArrayOf()).iterator()
          var endsWithDot = false
          while (iterator.hasNext()) {
            val part = iterator.next()
            if (part == "..") {
              if (!output.isEmpty()) {
                output.removeAt(output.size - 1)
                if (output.isEmpty()) {
                  output.add("")
                }
              }
              endsWithDot = true
            } else if (part != ".") {
              output.add(part)
              endsWithDot = false
            } else {
              endsWithDot = true
            }
          }
          if (endsWithDot) {
            output.add("")
          }
          return output.joinToString("/")
        }
      }
      return path
    }

    /**
     * Removes [value] from the entry of [key], which holds either one value or a set of values.
     */
    @JvmStatic
    fun removeMultiValue(map: MutableScatterMap<Any?, Any?>, key: Any?, value: Any?): Boolean {
      // A stored set is updated in place and its key removed once b() is true after a removal; a
      // single value is matched with ==, whereas removeScope matches with ===. The result is true
      // only when something was removed.
      val current = map.g(key) ?: return false
      if (current is MutableScatterSet<*>) {
        val set = current as MutableScatterSet<Any?>
        val removed = set.l(value)
        if (removed && set.b()) {
          map.j(key)
        }
        return removed
      }
      if (current == value) {
        map.j(key)
        return true
      }
      return false
    }

    /**
     * Removes [scope] from every entry of [map], dropping entries that become empty.
     */
    @JvmStatic
    fun removeScope(map: MutableScatterMap<Any?, Any?>, scope: Any?) {
      // Walks the raw slot arrays directly: metadata holds one byte per slot, eight to a Long, and
      // the code treats a byte below 128 as an occupied slot whose value sits at the same index in
      // c.
      val metadata = map.a
      val lastGroup = metadata.size - 2
      if (lastGroup >= 0) {
        var group = 0
        while (true) {
          var slots = metadata[group]
          // skip groups whose eight slots are all empty or deleted
          if (((slots.inv() shl 7) and slots and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
            // slotCount is 8 in every group but the last, where (group − lastGroup).inv() ushr 31
            // is 1, so only 7 slots are read there and the method returns right after.
            val slotCount = 8 - ((group - lastGroup).inv() ushr 31)
            for (slot in 0 until slotCount) {
              if ((slots and 0xffL) < 128L) {
                val index = (group shl 3) + slot
                val stored = map.c[index]
                val empty: Boolean
                if (stored is MutableScatterSet<*>) {
                  val set = stored as MutableScatterSet<Any?>
                  // Sets lose scope and their entry is cleared once b() is true; a single value is
                  // cleared only when it is the very same object. Entries are cleared with
                  // k(index) while the walk continues over the same arrays.
                  set.l(scope)
                  empty = set.b()
                } else {
                  empty = stored === scope
                }
                if (empty) {
                  map.k(index)
                }
              }
              slots = slots shr 8
            }
            if (slotCount != 8) {
              return
            }
          }
          if (group == lastGroup) {
            return
          }
          group++
        }
      }
    }

    /**
     * Adds [value] to the entry of [key], turning a single value into a set when needed.
     */
    @JvmStatic
    fun addMultiValue(map: MutableScatterMap<Any?, Any?>, key: Any?, value: Any?) {
      // A negative index from f(key) is treated as absent, and its inverse is the slot where key
      // and value are written. Adding the same object twice keeps one value; a second, different
      // value turns the entry into a MutableScatterSet holding both, and later values go into that
      // set.
      val index = map.f(key)
      val absent = index < 0
      val existing: Any? = if (absent) null else map.c[index]
      var stored = value
      if (existing != null) {
        if (existing is MutableScatterSet<*>) {
          (existing as MutableScatterSet<Any?>).d(value)
          stored = existing
        } else if (existing !== value) {
          val set = MutableScatterSet<Any?>()
          set.d(existing)
          set.d(value)
          stored = set
        } else {
          stored = existing
        }
      }
      if (absent) {
        val slot = index.inv()
        map.b[slot] = key
        map.c[slot] = stored
        return
      }
      map.c[index] = stored
    }

    @JvmStatic
    fun parseSwitchPlan(json: String): NetworkSwitchPlan? {
      // Input over 262144 characters is rejected before parsing. The plan must then carry schema
      // 1, a mode parseMode accepts and delayMinutes from 0 to 20; a missing delay reads as −1 and
      // fails.
      if (json.length <= 262144) {
        var parsed: NetworkSwitchPlan?
        try {
          val root = JSONObject(json)
          if (root.optInt("schema") != 1) {
            return null
          }
          val mode = NetworkNames.parseMode(root.optString("mode")) ?: return null
          val delayMinutes = root.optInt("delayMinutes", -1)
          if (delayMinutes < 0 || delayMinutes >= 21) {
            return null
          }
          val entriesJson = root.getJSONArray("entries")
          // map is inline, so the return inside it leaves parseSwitchPlan itself: one entry whose
          // linkKey does not match linkKeyPattern discards the whole plan. A missing or malformed
          // entry field throws and ends in null through the catch below.
          val entries = (0 until entriesJson.length()).map { index ->
            val entryJson = entriesJson.getJSONObject(index)
            val linkKey = entryJson.getString("linkKey")
            if (!NetworkSwitchPlan.linkKeyPattern.matches(linkKey)) {
              return null
            }
            val name = entryJson.getString("name")
            val kind = NetworkNames.parseType(entryJson.optString("kind"))
            SwitchEntry(linkKey, name, kind)
          }
          val targetsJson = root.getJSONObject("targets")
          val targets = LinkedHashMap<NetworkType, String>()
          // Targets are optional per network type; a value that does not match linkKeyPattern is
          // dropped instead of failing the plan.
          for (type in NetworkType.entries) {
            var target: String? = targetsJson.optString(type.jsonKey())
            if (!NetworkSwitchPlan.linkKeyPattern.matches(target!!)) {
              target = null
            }
            if (target != null) {
              targets[type] = target
            }
          }
          // title, askAction and both text maps are required, since getString and getJSONObject
          // throw when they are missing; askLater is optional.
          val textsJson = root.getJSONObject("texts")
          val title = textsJson.getString("title")
          val switchedTexts = parseTextMap(textsJson.getJSONObject("switched"))
          val otherTexts = parseTextMap(textsJson.getJSONObject(""))
          val askAction = textsJson.getString("askAction")
          val askLater = textsJson.optString("askLater")
          val texts = SwitchTexts(title, switchedTexts, otherTexts, askAction, askLater)
          val current = root.getString("current")
          val createdAt = root.optLong("createdAt")
          val plan = NetworkSwitchPlan(mode, delayMinutes, current, entries, targets, texts, createdAt)
          parsed = plan
          // current must name one of the entries, or the result is null. The Throwable catch turns
          // every other failure in the block, JSONException included, into null, so callers get
          // null instead of an exception.
          if (plan.findEntry(current) == null) {
            parsed = null
          }
        } catch (exception: Throwable) {
          parsed = null
        }
        return parsed
      }
      return null
    }

    /**
     * Lazy list layout: keeps the item provider, semantics state and measure policy remembered in
     * [composer] and lays the items out. The dirty flags follow the Compose calling convention.
     */
    @JvmStatic
    fun lazyList(modifier: androidx.compose.ui.t, state: J_2, contentPadding: w0_2, reverseLayout: Boolean,
      isVertical: Boolean, flingBehavior: j0_2, userScrollEnabled: Boolean, overscrollEffect: T0_2,
      beyondBoundsItemCount: Int, horizontalAlignment: androidx.compose.ui.d_2?,
      verticalArrangement: androidx.compose.foundation.layout.h_2?, verticalAlignment: androidx.compose.ui.e_2?,
      horizontalArrangement: androidx.compose.foundation.layout.f_2?, content: Function1<*, *>,
      composer: androidx.compose.runtime.m_2, changed: Int, changed1: Int, defaults: Int) {
      var itemCount = beyondBoundsItemCount
      val composer1 = composer as androidx.compose.runtime.t
      composer1.X(924924659)
      var dirty: Int
      // Each parameter owns a three-bit slot, modifier in 0xe and state in 0x70 of dirty and so
      // on, with the last four parameters in dirty1. A set defaults bit fills the slot with 6; a
      // slot the caller left at zero becomes 4 or 2 from the composer1 check for that value; a
      // non-zero slot is kept.
      if ((defaults and 1) != 0) {
        dirty = changed or 6
      } else if ((changed and 6) == 0) {
        dirty = (if (composer1.g(modifier)) 4 else 2) or changed
      } else {
        dirty = changed
      }
      if ((defaults and 2) != 0) {
        dirty = dirty or 0x30
      } else if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer1.g(state)) 32 else 16)
      }
      if ((defaults and 4) != 0) {
        dirty = dirty or 0x180
      } else if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer1.g(contentPadding)) 256 else 128)
      }
      if ((defaults and 8) != 0) {
        dirty = dirty or 0xc00
      } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer1.h(reverseLayout)) 2048 else 1024)
      }
      if ((defaults and 0x10) != 0) {
        dirty = dirty or 0x6000
      } else if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer1.h(isVertical)) 16384 else 8192)
      }
      if ((defaults and 0x20) != 0) {
        dirty = dirty or 0x30000
      } else if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (composer1.g(flingBehavior)) 131072 else 65536)
      }
      if ((defaults and 0x40) != 0) {
        dirty = dirty or 0x180000
      } else if ((changed and 0x180000) == 0) {
        dirty = dirty or (if (composer1.h(userScrollEnabled)) 1048576 else 524288)
      }
      if ((defaults and 0x80) != 0) {
        dirty = dirty or 0xc00000
      } else if ((changed and 0xc00000) == 0) {
        dirty = dirty or (if (composer1.g(overscrollEffect)) 8388608 else 4194304)
      }
      val itemCountDefault = defaults and 0x100
      if (itemCountDefault != 0) {
        dirty = dirty or 0x6000000
      } else if ((changed and 0x6000000) == 0) {
        dirty = dirty or (if (composer1.e(itemCount)) 67108864 else 33554432)
      }
      val horizontalAlignmentDefault = defaults and 0x200
      if (horizontalAlignmentDefault != 0) {
        dirty = dirty or 0x30000000
      } else if ((changed and 0x30000000) == 0) {
        dirty = dirty or (if (composer1.g(horizontalAlignment)) 536870912 else 268435456)
      }
      val verticalArrangementDefault = defaults and 0x400
      var dirty1: Int
      if (verticalArrangementDefault != 0) {
        dirty1 = changed1 or 6
      } else if ((changed1 and 6) == 0) {
        dirty1 = changed1 or (if (composer1.g(verticalArrangement)) 4 else 2)
      } else {
        dirty1 = changed1
      }
      val verticalAlignmentDefault = defaults and 0x800
      if (verticalAlignmentDefault != 0) {
        dirty1 = dirty1 or 0x30
      } else if ((changed1 and 0x30) == 0) {
        dirty1 = dirty1 or (if (composer1.g(verticalAlignment)) 32 else 16)
      }
      val horizontalArrangementDefault = defaults and 0x1000
      if (horizontalArrangementDefault != 0) {
        dirty1 = dirty1 or 0x180
      } else if ((changed1 and 0x180) == 0) {
        dirty1 = dirty1 or (if (composer1.g(horizontalArrangement)) 256 else 128)
      }
      if ((defaults and 0x2000) != 0) {
        dirty1 = dirty1 or 0xc00
      } else if ((changed1 and 0xc00) == 0) {
        dirty1 = dirty1 or (if (composer1.i(content)) 2048 else 1024)
      }
      val verticalArrangement1: androidx.compose.foundation.layout.h_2?
      val horizontalArrangement1: androidx.compose.foundation.layout.f_2?
      val horizontalAlignment1: androidx.compose.ui.d_2?
      val verticalAlignment1: androidx.compose.ui.e_2?
      if (composer1.O(dirty and 1, (dirty and 0x12492493) != 306783378 || (dirty1 and 0x493) != 1170)) {
        // This body runs unless O says otherwise; its second argument is false only when bit 0 of
        // dirty is clear and every checked slot in both words has its lowest bit set, that is
        // reads 2 or 6, since 0x12492492 (306783378) and 0x492 (1170) hold exactly those bits.
        if (itemCountDefault != 0) {
          itemCount = 0
        }
        // Alignments and arrangements left to their defaults become null, and itemCount just above
        // becomes 0, before any holder is built.
        horizontalAlignment1 = if (horizontalAlignmentDefault != 0) null else horizontalAlignment
        verticalArrangement1 = if (verticalArrangementDefault != 0) null else verticalArrangement
        verticalAlignment1 = if (verticalAlignmentDefault != 0) null else verticalAlignment
        horizontalArrangement1 = if (horizontalArrangementDefault != 0) null else horizontalArrangement
        val stateFlags = dirty shr 3 and 0xe
        val providerFlags = stateFlags or (dirty1 shr 6 and 0x70)
        val latestContent = androidx.compose.runtime.b_2.v(content, composer1)
        // The remember checks share one pattern. After masking a slot, xor with its 6 pattern
        // exceeds the 4 pattern only for a slot of 0, which then asks composer1 again, while a
        // slot of 4 counts as changed outright; 2 and 6 count as unchanged. A state slot of 0 xors
        // to 6 > 4 and is rechecked; a slot of 2 xors to 4 and is skipped.
        val providerChanged = ((providerFlags and 0xe) xor 6) > 4 && composer1.g(state) || (providerFlags and 6) == 4
        // Remembered values are read from composer1.L() in a fixed order: provider, semantics,
        // coroutine scope, measure policy and, when scrolling is enabled, the beyond-bounds
        // holder. A value identical to l_2.a means nothing is stored yet, so one is built and
        // stored with g0.
        var providerHolder = composer1.L()
        val empty = androidx.compose.runtime.l_2.a
        if (providerChanged || providerHolder === empty) {
          val intervals = androidx.compose.foundation.lazy.b_2()
          intervals.a = s0_2(Int.MAX_VALUE)
          intervals.b = s0_2(Int.MAX_VALUE)
          val policy = f0_2.h
          val contentScope = androidx.compose.foundation.lazy.l_2(latestContent)
          val contentState = M_2(contentScope, policy)
          val provider = androidx.compose.foundation.lazy.m_2(contentState, state, intervals)
          val providerState = M_2(provider, policy)
          providerHolder = androidx.compose.foundation.lazy.k_2(0, 0, v1_2::class.java, providerState, "value",
            "getValue()Ljava/lang/Object;")
          composer1.g0(providerHolder)
        }
        val itemProvider = providerHolder as KProperty0<*>
        val shifted = dirty shr 9
        val semanticsFlags = stateFlags or (shifted and 0x70)
        val semanticsStateChanged = ((semanticsFlags and 0xe) xor 6) > 4 && composer1.g(state) ||
          (semanticsFlags and 6) == 4
        val semanticsChanged = (((semanticsFlags and 0x70) xor 0x30) > 32 && composer1.h(isVertical) ||
          (semanticsFlags and 0x30) == 32) or semanticsStateChanged
        var semanticsHolder = composer1.L()
        if (semanticsChanged || semanticsHolder === empty) {
          semanticsHolder = androidx.compose.foundation.lazy.c_2(state, isVertical)
          composer1.g0(semanticsHolder)
        }
        val semanticState = semanticsHolder as androidx.compose.foundation.lazy.c_2
        var scopeHolder = composer1.L()
        if (scopeHolder === empty) {
          scopeHolder = androidx.compose.runtime.b_2.k(composer1)
          composer1.g0(scopeHolder)
        }
        val coroutineScope = scopeHolder as kotlinx.coroutines.u
        val graphicsContext = composer1.k(J0_2.g) as androidx.compose.ui.graphics.z_2
        val stickyHeaders: androidx.compose.foundation.lazy.layout.h_2? =
          if (!(composer1.k(J0_2.v) as Boolean)) M0_2.a else null
        // policyFlags moves slots to where the policy checks read them: state, contentPadding,
        // reverseLayout and isVertical keep theirs, itemCount lands in 0x70000,
        // horizontalAlignment in 0x380000, verticalAlignment in 0x1c00000, horizontalArrangement
        // in 0xe000000 and verticalArrangement in 0x70000000.
        val shiftedArrangement = dirty1 shl 18
        val policyFlags = (dirty and 0xfff0) or (shifted and 0x70000) or (shifted and 0x380000) or
          (shiftedArrangement and 0x1c00000) or (shiftedArrangement and 0xe000000) or (dirty1 shl 27 and 0x70000000)
        val inputsChanged = (((policyFlags and 0x70) xor 0x30) > 32 && composer1.g(state) ||
          (policyFlags and 0x30) == 32) or
          (((policyFlags and 0x380) xor 0x180) > 256 && composer1.g(contentPadding) ||
            (policyFlags and 0x180) == 256) or
          (((policyFlags and 0x1c00) xor 0xc00) > 2048 && composer1.h(reverseLayout) ||
            (policyFlags and 0xc00) == 2048) or
          (((policyFlags and 0xe000) xor 0x6000) > 16384 && composer1.h(isVertical) ||
            (policyFlags and 0x6000) == 16384)
        val policyChanged = (((policyFlags and 0x380000) xor 0x180000) > 1048576 &&
          composer1.g(horizontalAlignment1) || (policyFlags and 0x380000) == 1048576) or inputsChanged or
          (((policyFlags and 0x1c00000) xor 0xc00000) > 8388608 && composer1.g(verticalAlignment1) ||
            (policyFlags and 0xc00000) == 8388608) or
          (((policyFlags and 0xe000000) xor 0x6000000) > 67108864 && composer1.g(horizontalArrangement1) ||
            (policyFlags and 0x6000000) == 67108864) or
          (((policyFlags and 0x70000000) xor 0x30000000) > 536870912 && composer1.g(verticalArrangement1) ||
            (policyFlags and 0x30000000) == 536870912) or
          composer1.g(graphicsContext) or composer1.g(stickyHeaders)
        var policyHolder = composer1.L()
        if (policyChanged || policyHolder === empty) {
          policyHolder = androidx.compose.foundation.lazy.q(state, isVertical, contentPadding, reverseLayout,
            itemProvider, verticalArrangement1, horizontalArrangement1, itemCount, coroutineScope, graphicsContext,
            stickyHeaders, horizontalAlignment1, verticalAlignment1)
          composer1.g0(policyHolder)
        }
        val measurePolicy = policyHolder as Function2<*, *, *>
        val orientation = if (isVertical) Orientation.Vertical else Orientation.Horizontal
        val scrollModifier: androidx.compose.ui.t
        if (userScrollEnabled) {
          composer1.W(-1513147781)
          // The beyond-bounds holder depends on state and itemCount; the shift by 21 moves
          // itemCount's slot from 0xe000000 down to 0x70.
          val beyondFlags = stateFlags or (dirty shr 21 and 0x70)
          val beyondStateChanged = ((beyondFlags and 0xe) xor 6) > 4 && composer1.g(state) || (beyondFlags and 6) == 4
          val beyondCountChanged = ((beyondFlags and 0x70) xor 0x30) > 32 && composer1.e(itemCount) ||
            (beyondFlags and 0x30) == 32
          var beyondHolder = composer1.L()
          if ((beyondStateChanged or beyondCountChanged) || beyondHolder === empty) {
            beyondHolder = androidx.compose.foundation.lazy.d_2(state, itemCount)
            composer1.g0(beyondHolder)
          }
          scrollModifier = androidx.compose.foundation.lazy.layout.m_2.g(
            beyondHolder as androidx.compose.foundation.lazy.d_2, state.n_3, reverseLayout, orientation)
          composer1.p(false)
        } else {
          composer1.W(-1512720880)
          composer1.p(false)
          scrollModifier = androidx.compose.ui.q.a
        }
        androidx.compose.foundation.lazy.layout.m_2.a(itemProvider,
          androidx.compose.foundation.s.u(androidx.compose.foundation.lazy.layout.m_2.h(
            modifier.c(state.k).c(state.l), itemProvider, semanticState, orientation, userScrollEnabled, reverseLayout)
            .c(scrollModifier).c(state.m.k), state, orientation, userScrollEnabled, reverseLayout, flingBehavior,
            state.f, false, overscrollEffect), state.o, measurePolicy, composer1, 0, 0)
      } else {
        // When the body is skipped the arguments are kept as passed, so the restart value below
        // receives them unchanged.
        composer1.R()
        horizontalAlignment1 = horizontalAlignment
        verticalArrangement1 = verticalArrangement
        verticalAlignment1 = verticalAlignment
        horizontalArrangement1 = horizontalArrangement
      }
      // When a scope is present, its d receives an n_2 built from every resolved argument together
      // with the original changed, changed1 and defaults words.
      val scope = composer1.t()
      if (scope != null) {
        scope.d = androidx.compose.foundation.lazy.n_2(modifier, state, contentPadding, reverseLayout, isVertical,
          flingBehavior, userScrollEnabled, overscrollEffect, itemCount, horizontalAlignment1, verticalArrangement1,
          verticalAlignment1, horizontalArrangement1, content, changed, changed1, defaults)
      }
    }
  }
}
