/*
 * Function object whose behaviour is fixed by the constructor that built it. One mode renders the
 * settings section for the stored items through a Composer and returns Unit. The other treats the
 * items as string tokens and reports where the next one occurs, as a position-and-length pair, or
 * null.
 */
package app.dodo.dalnetro.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class DelimitedSearchFn : (Any?, Any?) -> Any? {
    // 0: recomposes the settings section for the items, 1: finds the next delimiter in a sequence
    val mode: Int
    val items: List<*>

    constructor(tag: Int, items: List<*>) {
        mode = 0
        this.items = items
    }

    constructor(items: List<*>) {
        mode = 1
        this.items = items
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (mode == 0) {
            SettingsSection.render(items, p1 as Composer, updateChangedFlags(1))
            return Unit
        }
        val sequence = p1 as CharSequence
        val currentIndex = p2 as Int
        @Suppress("UNCHECKED_CAST")
        val tokens = items as List<String>
        val found: Pair<Int, String>? = run {
            if (tokens.size == 1) {
                val onlyToken = tokens.first()
                // With a single token the search is a plain case-sensitive indexOf starting at
                // currentIndex.
                val index = sequence.indexOf(onlyToken, currentIndex, ignoreCase = false)
                return@run if (index >= 0) {
                    index to onlyToken
                } else null
            }
            val endIndex = sequence.length
            // Scans every start up to and including the length, trying tokens in list order at
            // each, so for ["\r\n", "\n"] on "a\r\nb" from 0 the result is 1 to 2.
            for (start in currentIndex.coerceAtLeast(0)..endIndex) {
                val matchedToken = tokens.firstOrNull { sequence.regionMatches(start, it, 0, it.length, ignoreCase = false) }
                if (matchedToken != null) {
                    return@run start to matchedToken
                }
            }
            null
        }
        // Position of the delimiter and its length
        return found?.let { it.first to it.second.length }
    }
}
