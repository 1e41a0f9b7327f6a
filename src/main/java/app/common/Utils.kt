/*
 * Gathers unrelated static helpers: regex and lowercase comparisons, a parity rule table, hash
 * mixing, string building, thread creation, resource closing and short sequences of composer
 * calls. The StringBuilder helpers write into the caller's builder, so its earlier content stays
 * and appears in any returned string. The composer helpers only fix the order of calls on the
 * composer they are given. No helper keeps state between calls. (Two library bodies are taken
 * out: a draw scope's transform restore, clearAndSetPosition, and the key-code packing checkAll.)
 */
package app.common

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object Utils {

    @JvmStatic
    fun matches(a: String, b: String): Boolean =
        Regex(a).matches(b)

    /**
     * Lowercases base with the given locale and compares it exactly to b. For example, "TITLE"
     * with Locale.ROOT against "title" gives true, while under a Turkish locale "I" becomes a
     * dotless ı and the same pair fails.
     */
    @JvmStatic
    fun equalsLowercased(base: String, locale: Locale, a: String, b: String): Boolean =
        base.lowercase(locale) == b

    @JvmStatic
    fun concat(prefix: String, a: String): String =
        prefix + a

    /**
     * Picks one parity rule for cell x, y by key; 0, 8 and every other unlisted key use the last
     * rule. Key 5 at x 3, y 4 gives (1 + 1) % 2 == 0, true. Key 7 at x 2, y 2 gives 4 < 3, false.
     * Key 9 at x 1, y 1 gives (1 + 2) % 2 == 1, false. Negative operands keep their sign under %,
     * so key 7 with x * y = -1 gives -1 < 3, true.
     */
    @JvmStatic
    fun matchesPattern(key: Int, x: Int, y: Int): Boolean = when (key) {
        1 -> (x + y) % 2 == 0
        2 -> x % 2 == 0
        3 -> y % 3 == 0
        4 -> (x + y) % 3 == 0
        5 -> (x / 2 + y / 3) % 2 == 0
        6 -> x * y % 6 == 0
        7 -> x * y % 6 < 3
        else -> (x * y % 3 + (x + y)) % 2 == 0
    }

    /**
     * Adds a to the hash of p, then multiplies by mult, and overflow wraps silently.
     * combineIntHash(5, 3, 31) is (5 + 3) * 31 = 248 because an Int hashes to itself; a true
     * Boolean hashes to 1231 on the JVM.
     */
    @JvmStatic
    fun combineFloatHash(p: Float, a: Int, mult: Int): Int =
        (p.hashCode() + a) * mult

    @JvmStatic
    fun combineIntHash(p: Int, a: Int, mult: Int): Int =
        (p.hashCode() + a) * mult

    /**
     * A Long hash xors its high and low 32 bits, so p = 1L shl 32 hashes to 1.
     */
    @JvmStatic
    fun combineLongHash(a: Int, mult: Int, p: Long): Int =
        (p.hashCode() + a) * mult

    @JvmStatic
    fun combineStringHash(a: Int, mult: Int, p: String): Int =
        (p.hashCode() + a) * mult

    @JvmStatic
    fun combineBoolHash(a: Int, mult: Int, p: Boolean): Int =
        (p.hashCode() + a) * mult

    /**
     * Multiplies before adding and wraps on Long overflow; 3, 4, 5, 6 gives 12 + 5 + 6 = 23.
     */
    @JvmStatic
    fun multiplyAdd(p: Long, a: Long, b: Long, c: Long): Long =
        p * a + b + c

    @JvmStatic
    fun newInteractionSource(composer: Composer): MutableInteractionSource {
        val interactionSource = MutableInteractionSource()
        composer.updateRememberedValue(interactionSource)
        return interactionSource
    }

    @JvmStatic
    fun classCastFailure(a: Any): ClassCastException =
        ClassCastException()

    @JvmStatic
    fun applyAndGet(composer: Composer, flag: Boolean, p: Int): Any? {
        // The composer gets p with the flag, then W with the int, and L is read only after both
        // calls.
        if (flag) composer.endNode() else composer.endReplaceGroup()
        composer.startReplaceGroup(p)
        return composer.rememberedValue()
    }

    @JvmStatic
    fun substringFrom(offset: Int, offsetEnd: Int, x: String, y: String): String =
        x.substring(offset + offsetEnd)

    @JvmStatic
    fun concatMixed(p: String, a: Int, b: String, c: Int): String =
        StringBuilder(p).append(a).append(b).append(c).toString()

    @JvmStatic
    fun appendString(p: String, a: String): String =
        StringBuilder(p).append(a).toString()

    @JvmStatic
    fun concat3(prefix: String, mid: String, suffix: String): String =
        prefix + mid + suffix

    @JvmStatic
    fun appendFloatChar(sb: StringBuilder, a: Float, suffix: Char): String {
        // Appends into the caller's builder, which keeps the new text, and returns the builder's
        // whole content. A builder holding "w=" with 1.5f and 'f' returns "w=1.5f".
        sb.append(a)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun appendIntChar(sb: StringBuilder, a: Int, suffix: Char): String {
        sb.append(a)
        sb.append(suffix)
        return sb.toString()
    }

    @JvmStatic
    fun StringBuilder.appendTwo(a: String, b: String): String {
        append(a)
        append(b)
        return toString()
    }

    @JvmStatic
    fun buildFive(a: String, b: String, c: String, d: String, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)

    @JvmStatic
    fun newThread(block: Runnable, name: String, isDaemon: Boolean): Thread {
        // Sets the daemon flag while the thread is unstarted, since Thread accepts that change
        // only before start. The thread is returned unstarted.
        val thread = Thread(block, name)
        thread.isDaemon = isDaemon
        return thread
    }

    @JvmStatic
    fun insertNode(p: Int, composer: Composer, a: Int, node: (Any?, Int) -> Unit) {
        // g0 runs with p before c runs with a and node.
        composer.updateRememberedValue(p)
        composer.apply(a, node)
    }

    @JvmStatic
    fun applyAndSet(p: Int, block: Function2<Composer, Int, *>, composer: Composer, flag: Boolean) {
        // The block runs with the composer and p before the flag is passed to p.
        block.invoke(composer, p)
        if (flag) composer.endNode() else composer.endReplaceGroup()
    }

    @JvmStatic
    fun appendColor(a: Long, b: StringBuilder, c: String) {
        // Appends what t.i returns for a, then c, directly into b.
        b.append(Color(a.toULong()).toString() as Any?)
        b.append(c)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun disposeQuietly(a: AutoCloseable) {
        // The first branch closes a through close(), and any exception from close propagates as
        // the Throws declaration allows.
        when (a) {
            is AutoCloseable -> a.close()
            is ExecutorService -> {
                if (a === ForkJoinPool.commonPool()) return
                if (a.isTerminated) return
                a.shutdown()
                var interrupted = false
                while (true) {
                    try {
                        if (a.awaitTermination(1, TimeUnit.DAYS)) break
                    } catch (e: InterruptedException) {
                        if (!interrupted) {
                            a.shutdownNow()
                            interrupted = true
                        }
                    }
                }
                if (interrupted) Thread.currentThread().interrupt()
            }
            is TypedArray -> a.recycle()
            is MediaMetadataRetriever -> a.release()
            is MediaDrm -> a.release()
            else -> throw IllegalArgumentException()
        }
    }

    @JvmStatic
    fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String) {
        // Appends the four strings in order into sb and returns nothing, so the result is read
        // from sb.
        sb.append(a)
        sb.append(b)
        sb.append(c)
        sb.append(d)
    }
}
