/*
 * Packs many unrelated one-argument operations into one callable type and picks one by the id
 * fixed at construction. Each call casts its argument to the type that branch expects and returns
 * that branch's result, or Unit or null for branches that only cause side effects. Several ids
 * share the same body, such as address lookup, byte formatting and reading a source's url. An
 * argument of the wrong type throws ClassCastException from the cast.
 */
package app.subscription

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.dodo.dalnetro.home.HomeItemState
import app.dodo.dalnetro.home.ServerItem
import app.dodo.dalnetro.home.SubscriptionItem
import app.dodo.fcm.FcmMessageHelper
import prefs.DataStoreKeys
import app.storage.PrefsEditor
import java.net.InetAddress
import java.net.Socket
import java.util.Random

/**
 * id selects the invoke branch for the life of the instance; ids outside 0..28 fall to the final
 * branch.
 */
class ProxyFunction(@JvmField val id: Int) : (Any?) -> Any? {

    /**
     * Builds the instance with id 10, the branch that prunes dated set entries in a
     * MutablePreferences.
     */
    constructor(keys: DataStoreKeys) : this(10)

    override fun invoke(o: Any?): Any? {
        return when (id) {
            // Unreserved URL characters: letters, digits, '-', '.', '_' and '~'
            0 -> {
                // For example 45 ('-') gives true, while 32 (space) falls in no range and gives
                // false.
                val intValue = o as Int
                (65 <= intValue && intValue < 91) || (97 <= intValue && intValue < 123) ||
                    (48 <= intValue && intValue < 58) || intValue == 45 || intValue == 46 ||
                    intValue == 95 || intValue == 126
            }
            // Resolves a host name to every address the system returns; an unknown host makes
            // getAllByName throw UnknownHostException.
            1 -> InetAddress.getAllByName(o as String).toList()
            2 -> (o as ConfigSource).url
            3 -> SubscriptionProfiles.trimJsonWhitespace(o as String)
            4 -> (o as String).length > 0
            5 -> (o as ConfigSource).url
            // The byte is masked with 0xff before formatting, so negative bytes become 0..255; -1
            // becomes 255.
            6 -> String.format("", (o as Byte).toInt() and 0xff)
            7 -> SubscriptionFetcher2(o as HttpFetcher2)
            // Unescapes a percent-escaped letter or digit, upper-cases any other escape
            8 -> {
                val match = o as MatchResult
                // Group 1 is read as hex, so "4a" gives 0x4A, which is 'J' and is returned
                // unescaped; a group that is not hex throws NumberFormatException.
                val decoded = match.groupValues[1].toInt(16).toChar()
                if ((Character.isLetterOrDigit(decoded) && decoded < '\u0080') || "".contains(decoded)) {
                    decoded.toString()
                } else {
                    "%".plus(match.groupValues[1].uppercase())
                }
            }
            // nextInt throws IllegalArgumentException for a bound of zero or less; otherwise the
            // result lies in 0 until the bound.
            9 -> Random().nextInt(o as Int)
            // Keeps only today's value in every set entry and stores how many were kept
            10 -> {
                val mutablePreferences = o as MutablePreferences
                val datesKey = DataStoreKeys.datesKey
                var j = 0L
                // Only set-valued entries are changed; preferences of other types keep their
                // values.
                for (item in mutablePreferences.asMap().entries) {
                    if (item.value is Set<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val key = item.key as Preferences.Key<Set<String>>
                        val list = item.value as Set<*>
                        val today = DataStoreKeys.dateString(System.currentTimeMillis())
                        if (list.contains(today)) {
                            mutablePreferences[key] = setOf(today)
                            j += 1L
                        } else {
                            mutablePreferences.remove(key)
                        }
                    }
                }

                // When no set was kept, the count key is removed instead of being stored as zero.
                if (j == 0L) {
                    mutablePreferences.remove(datesKey)
                } else {
                    mutablePreferences[datesKey] = j
                }

                null
            }
            11 -> String.format("", (o as Byte).toInt() and 0xff)
            // For example 3 gives "sample-app-tunnel-proxy-3".
            12 -> "sample-app-tunnel-proxy-" + (o as Int)
            13 -> {
                // Ids 13, 16 and 21 only check the argument's type and return Unit.
                o as Boolean
                Unit
            }
            14 -> {
                val url = o as String
                // Any Throwable from the fetch yields false; a fetch that completes normally
                // yields true.
                runCatching { FcmMessageHelper(20).fetchUrl(5, url) }.isSuccess
            }
            15 -> (o as ServerItem).link.trim()
            16 -> {
                o as Long
                Unit
            }
            17 -> InetAddress.getAllByName(o as String).toList()
            18 -> String.format("", (o as Byte).toInt() and 0xff)
            19 -> {
                val prefsEditor = o as PrefsEditor
                // Clears both stored geodata entries through the editor and returns Unit.
                prefsEditor.remove("dodo.android.geodata.state.v1")
                prefsEditor.remove("dodo.android.geodata.auto.v1")
                Unit
            }
            20 -> String.format("", (o as Byte).toInt() and 0xff)
            21 -> {
                o as Socket
                Unit
            }
            22 -> InetAddress.getAllByName(o as String).toList()
            23 -> String.format("", (o as Byte).toInt() and 0xff)
            24 -> String.format("", (o as Byte).toInt() and 0xff)
            // Sets a semantics property on the receiver
            25 -> {
                androidx.compose.ui.semantics.t.j.a(
                    o as androidx.compose.ui.semantics.y_2,
                    androidx.compose.ui.semantics.f_2(0)
                )
                Unit
            }
            26 -> Unit
            27 -> (o as HomeItemState).label
            28 -> (o as HomeItemState)::class
            else -> (o as SubscriptionItem).servers
        }
    }
}
