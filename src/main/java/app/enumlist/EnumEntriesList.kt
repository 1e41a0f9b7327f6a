/*
 * Exposes an array of enum constants as a read-only serializable List whose lookups go by ordinal
 * instead of scanning.
 */
package app.enumlist

import java.io.Serializable

class EnumEntriesList(
    private val entries: Array<Enum<*>>
) : AbstractList<Enum<*>>(), Serializable {

    override val size: Int
        get() = entries.size

    override fun get(index: Int): Enum<*> {
        val length = entries.size
        if (index < 0) throw IndexOutOfBoundsException("index: $index, size: $length")
        if (index >= length) throw IndexOutOfBoundsException("index: $index, size: $length")
        return entries[index]
    }

    /**
     * Assumes entries[i].ordinal equals i. The identity check rejects a constant of another enum
     * that has the same ordinal.
     */
    override fun contains(element: Enum<*>): Boolean {
        val ordinal = element.ordinal
        val value = if (ordinal in entries.indices) entries[ordinal] else null
        return value === element
    }

    override fun indexOf(element: Enum<*>): Int {
        val ordinal = element.ordinal
        val value = if (ordinal in entries.indices) entries[ordinal] else null
        return if (value === element) ordinal else -1
    }

    /**
     * Constants are unique, so the first index is also the last.
     */
    override fun lastIndexOf(element: Enum<*>): Int = indexOf(element)

    /**
     * Serializes a compact form instead of the array.
     */
    private fun writeReplace(): Any = EnumEntriesSerialized(entries)
}
