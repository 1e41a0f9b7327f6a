/*
 * Implements a two-argument function whose behaviour is fixed by an opcode chosen at construction,
 * so one class can serve as many different callbacks: list filters, string joins, comparators, a
 * network lookup, Compose content calls and accumulator steps for folds. Each branch casts both
 * arguments to the types it expects, so arguments of other types make the cast throw instead of
 * producing a result. Opcodes without a branch fall through to the final cast and return the first
 * argument unchanged. The only state is the immutable opcode and the body-size cap in the
 * companion.
 */
package app.json

import app.dodo.dalnetro.geo.AppUiHelpers
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.dalnetro.ui.ComposeComponents
import app.layout.InboxMessage
import app.layout.NotificationCard
import app.rescue.Launcher
import app.rescue.RescueChannelSet
import app.rescue.ShareLinkParser
import app.rescue.SourceKind
import app.directory.HttpFetcher
import app.subscription.LinkExtractor
import app.subscription.UrlUtils
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlinx.coroutines.ThreadContextElement
import o3.u
import org.json.JSONObject
import java.io.IOException

class BinaryOperation(@JvmField val opcode: Int) : (Any?, Any?) -> Any? {

    // The first argument is ignored; only the opcode is kept.
    constructor(ignored: Int, opcode: Int) : this(opcode)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(param1: Any?, param2: Any?): Any? {
        when (this.opcode) {
            0 -> {
                param1 as JSONObject
                param2 as List<JSONObject>

                val seen = HashSet<String>()
                val kept = ArrayList<JSONObject>()
                // The first mod of each kind wins; "xmc" counts as "sudoku".
                for (mod in param2) {
                    val type = mod.opt("type") as? String
                    // The output keeps input order. A missing or non-string type becomes the empty
                    // string, which is not in the allowed set, so that mod is dropped. Matching
                    // ignores case, so "XMC" lowercases to "xmc" and is then counted as "sudoku".
                    val s0 = type?.lowercase() ?: ""
                    val s = if (s0 == "xmc") "sudoku" else s0
                    if (s in setOf("fragment", "header-custom", "sudoku") && seen.add(s)) {
                        kept.add(mod)
                    }
                }
                return kept
            }
            2 -> {
                param1 as String
                param2 as U2.g

                // Builds a comma-separated list one element at a time: with an empty accumulator
                // and element g the result is g's text, and with "a" it is "a, " followed by g's
                // text.
                return if (param1.isEmpty()) {
                    param2.toString()
                } else {
                    "$param1, $param2"
                }
            }
            3 -> {
                param1 as U2.i_2
                param2 as U2.g

                // Calls o on param1 with param2's key, and if the result is U2.j_2.c, param2 is
                // returned as is. Otherwise the result of l with U2.e_2.c picks the shape. Without
                // it, param2 is paired with the result. With it, that value goes first, followed
                // by param2 paired with what o leaves for U2.e_2.c, unless that is again U2.j_2.c.
                val l = param1.o(param2.key)
                return if (l === U2.j_2.c) {
                    param2
                } else {
                    val cc2 = l.l(U2.e_2.c) as U2.f_2?

                    if (cc2 == null) {
                        U2.c_2(param2, l)
                    } else {
                        val l2 = l.o(U2.e_2.c)

                        if (l2 === U2.j_2.c) {
                            U2.c_2(cc2, param2)
                        } else {
                            U2.c_2(cc2, U2.c_2(param2, l2))
                        }
                    }
                }
            }
            1 -> {
                param1 as InboxMessage
                param2 as InboxMessage

                // Sorts by stamp descending, then id ascending. For stamps 5 and 9, param2's 9
                // compared to 5 is positive, so the message stamped 5 sorts after.
                val p = param2.stamp.value.compareTo(param1.stamp.value)
                return if (p == 0) param1.id.compareTo(param2.id) else p
            }
            4 -> {
                param1 as String
                param2 as Long
                val fetcher = HttpFetcher()
                // The body is capped and the timeout is clamped into the positive Int range.
                val r = try {
                    // A timeout of 0 becomes 1, and Long.MAX_VALUE becomes Int.MAX_VALUE.
                    fetcher.fetch(
                        SEED_BODY_CAP,
                        param2.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
                        param1,
                    )
                } catch (e: IOException) {
                    return null
                }
                // An IOException, a non-200 status or a body over the cap all yield null, and the
                // cap is checked again on the returned body.
                if (r.code != 200 || r.body.size > SEED_BODY_CAP) {
                    return null
                }
                val text = String(r.body, Charsets.UTF_8)

                // A parse failure gives an empty list and so a null result. Otherwise the first
                // extracted string that classifies as a link and converts to a config is returned,
                // in extraction order. Inside the lambda, param1 names each candidate string, not
                // the URL.
                return runCatching { LinkExtractor.parseBody(text).second as List<String> }
                    .getOrDefault(emptyList())
                    .firstNotNullOfOrNull { param1 ->
                        if (
                            ShareLinkParser.classify(param1) == SourceKind.LINK &&
                            ShareLinkParser.linkToConfig(param1) != null
                        ) {
                            param1
                        } else {
                            null
                        }
                    }
            }
            5 -> {
                param1 as List<Nothing>
                param2 as Launcher

                return RescueChannelSet(param1, param2)
            }
            6 -> {
                param1 as String
                param2 as String
                // Strings that normalize to themselves sort first.
                val normal1 = param1 == UrlUtils.normalize(param1)
                val normal2 = param2 == UrlUtils.normalize(param2)
                return when {
                    // If only param1 is already normalized the result is -1. When both or neither
                    // are, plain string order decides, so "a" precedes "b".
                    normal1 != normal2 -> if (normal1) -1 else 1
                    else -> param1.compareTo(param2)
                }
            }
            7 -> {
                param1 as SubscriptionItem
                param2 as NotificationCard
                // Beyond the type checks, nothing is done with either argument.
                return Unit
            }
            8 -> {
                param1 as Composer
                param2 as Int
                // The Int is cast but unused, and Content always receives updateChangedFlags(1)
                // along with the Composer.
                AppUiHelpers.Content(updateChangedFlags(1), param1)
                return Unit
            }
            9 -> {
                param1 as Composer
                param2 as Int
                // Same shape as the branch above, calling ComposeComponents instead.
                ComposeComponents.Content(updateChangedFlags(1), param1)
                return Unit
            }
            10 -> {
                param1 as U2.i_2
                param2 as U2.g
                // Returns whatever s gives for param1 and the element, exactly as the next opcode
                // does.
                return param1.s(param2)
            }
            11 -> {
                param1 as U2.i_2
                param2 as U2.g
                return param1.s(param2)
            }
            12 -> {
                param1 as Boolean
                param2 as U2.g
                // Returns the accumulator unchanged, whatever the element.
                return param1
            }
            13 -> {
                param1 as Int
                param2 as U2.g
                // Counts elements, so starting from 0, three elements give 3.
                return param1 + 1
            }
            14 -> {
                param2 as U2.g

                // An element that is not a ThreadContextElement leaves the accumulator unchanged.
                // For one that is, an accumulator of 0 is replaced by the element itself, a
                // non-Int accumulator (such as an element kept earlier) counts as 1, and an Int n
                // becomes n + 1. Starting from 0, one such element yields that element, two yield
                // 2 and three yield 3.
                val cVar = param2 as? ThreadContextElement<*>

                return if (cVar != null) {
                    val acc2 = param1 as? Int ?: 1
                    if (acc2 == 0) cVar else acc2 + 1
                } else {
                    param1
                }
            }
            15 -> {
                param1 as ThreadContextElement<*>?
                param2 as U2.g

                // Keeps the first ThreadContextElement found. Once the accumulator is non-null, it
                // is returned for every later element.
                if (param1 != null) return param1
                return param2 as? ThreadContextElement<*>
            }
        }
        // Opcodes outside 0 to 15 land here, where the first argument is returned unchanged after
        // the cast checks.
        param1 as u
        param2 as U2.g
        return param1
    }

    companion object {
        /**
         * Upper bound in bytes on the body fetched by opcode 4, passed to the fetcher and checked
         * again on the response.
         */
        private const val SEED_BODY_CAP = 2_000_000
    }
}
