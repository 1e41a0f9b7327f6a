/*
 * Orders InstalledApp entries by name, lowercasing both with Locale.ROOT so that case is ignored;
 * names differing only in case compare as 0.
 */
package app.dodo.dalnetro.settings

import java.util.Comparator
import java.util.Locale

class LanguageNameComparator : Comparator<InstalledApp> {
    override fun compare(
        first: InstalledApp,
        second: InstalledApp,
    ): Int {
        val comparableA =
            first.name.lowercase(Locale.ROOT)
        val comparableB =
            second.name.lowercase(Locale.ROOT)
        return compareValues(comparableA, comparableB)
    }
}
