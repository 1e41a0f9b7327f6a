/*
 * Serialized form of EnumEntriesList that keeps only the enum class and rebuilds the list from its
 * constants when read back.
 */
package app.enumlist

import java.io.Serializable

class EnumEntriesSerialized(
    entries: Array<out Enum<*>>
) : Serializable {
    @Suppress("UNCHECKED_CAST")
    private val enumClass: Class<Enum<*>> = entries::class.java.componentType!! as Class<Enum<*>>

    private fun readResolve(): Any = EnumEntriesList(enumClass.enumConstants)

    companion object {
        private const val serialVersionUID: Long = 0
    }
}
